package listeners

interface OnCategorySelectedListener {
    fun onCategorySelected(categoryId: String)
}
