package provider

import divider.Divider

/** Which divider goes on each side of the item at a position; none by default. */
interface DividerProvider {
    fun getTopDivider(position: Int): Divider? = null
    fun getBottomDivider(position: Int): Divider? = null
    fun getLeftDivider(position: Int): Divider? = null
    fun getRightDivider(position: Int): Divider? = null

    /** For an item of another variation (view type); the same as the plain ones by default. */
    fun getTopDividerForVariation(variation: Int, position: Int): Divider? = getTopDivider(position)
    fun getBottomDividerForVariation(variation: Int, position: Int): Divider? = getBottomDivider(position)
}
