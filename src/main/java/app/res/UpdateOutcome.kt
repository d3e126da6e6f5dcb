/*
 * Four results an update can end with: downloaded, updated, canceled or failed.
 */
package app.res

enum class UpdateOutcome {
    SUCCESS_DOWNLOAD,
    SUCCESS_UPDATE,
    CANCELED,
    FAILED,
}
