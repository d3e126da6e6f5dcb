package fragments

/** The tags under which screens are added, to find them again. */
object FragmentTags {
    fun sheet(): String = "sheet"
}
