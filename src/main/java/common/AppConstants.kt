/*
 * Holds the fixed value AppActivity sends as externalDb in update requests.
 */
package common

object AppConstants {
    /** The platform value sent to the app's server. */
    const val PLATFORM = "lessines"
}
