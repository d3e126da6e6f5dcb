/*
 * AppActivity reads getTitle when the back stack changes, for the screen then showing.
 */
package app.ui

/** A screen of AppActivity that gives the title bar its title. */
interface TitledFragment {
    fun isBackEnabled(): Boolean
    fun getTitle(): String
}
