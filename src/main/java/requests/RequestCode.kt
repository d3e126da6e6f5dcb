/*
 * Gives each kind of request a fixed integer code.
 */
package requests

/** The request codes of the app's permission requests and activity results. */
enum class RequestCode(val code: Int) {
    /**
     * Has the same value as ActivityUtils.permissionsRequestCode.
     */
    LOCATION_PERMISSION(1)
}
