/*
 * Holds one MediaPlayer, whether it is prepared, and the last state published; every change goes
 * through publish, so later copies build on the latest state. Play starts, resumes or replaces the
 * player, while Pause and SeekTo act only once the stream is prepared. The owner must call release
 * when done, which frees the player and stops polling.
 */
package com.mirivia.app720.app.features.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * Plays one audio track at a time with a MediaPlayer streamed from its address, and reports its
 * state (every half second while it plays).
 */
class MediaPlayerManager(private val onState: (AudioState) -> Unit) {
    sealed class AudioAction {
        data class Play(val item: AudioItem) : AudioAction()
        object Pause : AudioAction()
        data class SeekTo(val positionMs: Int) : AudioAction()
    }

    /** item is null before anything was played; isLoading while the stream is prepared. */
    data class AudioState(
        val item: AudioItem? = null,
        val isPlaying: Boolean = false,
        val isLoading: Boolean = false,
        val positionMs: Int = 0,
        val durationMs: Int = 0
    )

    data class AudioItem(val title: Source, val subtitle: String, val player: MediaPlayer?, val audioInfo: AudioInfo) {
        sealed class Source {
            /** The track's address. */
            data class AudioTitle(val title: String) : Source()
        }

        /**
         * The cast holds because AudioTitle is the only Source subtype.
         */
        val url: String get() = (title as Source.AudioTitle).title
    }

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var prepared = false
    private var state = AudioState()
    private val progress = object : Runnable {
        override fun run() {
            val p = player ?: return
            publish(state.copy(positionMs = p.currentPosition))
            // Reschedules only while playing, so after a pause, completion or error the loop
            // stops.
            if (state.isPlaying) handler.postDelayed(this, 500)
        }
    }

    fun perform(action: AudioAction) {
        when (action) {
            is AudioAction.Play -> play(action.item)
            AudioAction.Pause -> if (prepared && state.isPlaying) {
                player?.pause()
                publish(state.copy(isPlaying = false, positionMs = player!!.currentPosition))
            }
            is AudioAction.SeekTo -> if (prepared) {
                player?.seekTo(action.positionMs)
                publish(state.copy(positionMs = action.positionMs))
            }
        }
    }

    private fun play(item: AudioItem) {
        // The same url with a live player only resumes, and only when prepared and paused; a Play
        // while loading does nothing.
        if (item.url == state.item?.url && player != null) {
            if (prepared && !state.isPlaying) startPlayback()
            return
        }
        release()
        val duration = item.audioInfo.durationInMillis
        // A fresh state, not a copy, so the previous track's position and playing flag are
        // dropped.
        publish(AudioState(item = item, isLoading = true, durationMs = duration))
        // An item's own MediaPlayer is used when given, and release frees it too.
        player = (item.player ?: MediaPlayer()).apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            setOnPreparedListener {
                prepared = true
                // A player duration of 0 or less falls back to the sheet's stored one.
                publish(state.copy(isLoading = false, durationMs = it.duration.takeIf { d -> d > 0 } ?: duration))
                startPlayback()
            }
            // The player stays prepared, so a later Play of the same track restarts it from the
            // beginning.
            setOnCompletionListener { publish(state.copy(isPlaying = false, positionMs = 0)) }
            setOnErrorListener { _, _, _ ->
                release()
                publish(state.copy(isPlaying = false, isLoading = false))
                true
            }
            setDataSource(item.url)
            prepareAsync()
        }
    }

    private fun startPlayback() {
        player?.start()
        publish(state.copy(isPlaying = true))
        handler.removeCallbacks(progress)
        handler.post(progress)
    }

    fun release() {
        handler.removeCallbacks(progress)
        player?.release()
        player = null
        prepared = false
    }

    private fun publish(s: AudioState) {
        state = s
        onState(s)
    }
}
