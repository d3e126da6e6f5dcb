/*
 * Holds the splash screen's current ViewState as LiveData. It accepts updates from any thread and
 * cancels the given job when the model is cleared.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import state.ViewState

/**
 * The splash screen's state. The job is the splash's, so cancelling it stops the work of both.
 */
class PreferencesViewModel(private val job: Job) : ViewModel() {
    private val viewState = MutableLiveData<ViewState>()

    fun getViewState(): LiveData<ViewState> = viewState

    /** Callable from any thread. */
    fun setViewState(state: ViewState) {
        // postValue hands the value to the main thread. If several values are posted before that
        // thread runs, observers see only the last one.
        viewState.postValue(state)
    }

    override fun onCleared() {
        // onCleared runs once, when the owner of this model is finished for good, so the job stops
        // with it.
        job.cancel()
    }
}
