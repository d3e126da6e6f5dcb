/*
 * Defines the screen states a view model publishes: loading, with optional percent progress, or an
 * error.
 */
package state

sealed class ViewState {
    data class Loading(val message: String, val progress: Int? = null) : ViewState()
    data class Error(val exception: Exception, val title: String, val message: String) : ViewState()
}
