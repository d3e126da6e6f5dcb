/*
 * Back-stack names as functions, so callers share one spelling; sheet screens use "sheet".
 */
package fragments

/** The names under which screens go on the back stack. */
object FragmentTags {
    fun sheet(): String = "sheet"
}
