/*
 * Owns one MediaPlayerManager and copies each state it publishes into the LiveData that screens
 * observe; actions go straight through to it.
 */
package com.mirivia.app720.app.features.audio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState

/** The audio of the screens: it keeps playing across their views while the activity lives. */
class AudioPlayerViewModel : ViewModel() {
    private val mutableState = MutableLiveData(AudioState())
    val state: LiveData<AudioState> = mutableState
    private val manager = MediaPlayerManager { mutableState.value = it }

    fun performAudioAction(a: AudioAction) = manager.perform(a)

    /**
     * Frees the MediaPlayer and stops progress polling when the ViewModel is cleared.
     */
    override fun onCleared() = manager.release()
}
