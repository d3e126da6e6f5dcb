package provider

import divider.Divider

/** Which divider goes on each side of the item at a position; none by default. */
interface DividerProvider {
    fun getTopDivider(position: Int): Divider? = null
    fun getBottomDivider(position: Int): Divider? = null
}
