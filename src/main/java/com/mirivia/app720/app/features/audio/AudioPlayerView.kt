/*
 * Builds its layout in code and talks to the player only through the state and the action callback
 * given to observe. It registers no observer, so its owner must pass each new state to update.
 * setupAudio sets the track this view stands for. Every comparison with the shared state goes by
 * url, so many views can share one state and only the matching one reflects it.
 */
package com.mirivia.app720.app.features.audio

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioItem
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState

/** A sheet's audio player: play/pause, title, position bar and time. */
class AudioPlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val button = ImageButton(context)
    private val title = TextView(context)
    private val seekBar = SeekBar(context)
    private val time = TextView(context)
    private var item: AudioItem? = null
    /**
     * Read only for its current value when the user acts.
     */
    private var state: LiveData<AudioState>? = null
    private var onAction: ((AudioAction) -> Unit)? = null

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(title)
        column.addView(seekBar)
        column.addView(time)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button)
            addView(column, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        })
        button.setOnClickListener {
            val current = item ?: return@setOnClickListener
            // Pauses only when this view's track is the one playing; otherwise asks to play it,
            // which starts or resumes it.
            onAction?.invoke(if (isCurrent(state?.value) && state?.value?.isPlaying == true) AudioAction.Pause else AudioAction.Play(current))
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {
                // Seeks only when this track is the loaded one; otherwise nothing is sent, and the
                // next update puts the bar back at 0.
                if (isCurrent(state?.value)) onAction?.invoke(AudioAction.SeekTo(bar.progress))
            }
        })
    }

    fun observe(state: LiveData<AudioState>, onAction: (AudioAction) -> Unit) {
        this.state = state
        this.onAction = onAction
    }

    fun setupAudio(item: AudioItem) {
        this.item = item
        title.text = item.subtitle
        seekBar.max = item.audioInfo.durationInMillis
    }

    /** Shows the state when it is this view's track; another track playing leaves this one stopped. */
    fun update(state: AudioState) {
        val current = isCurrent(state)
        val playing = current && state.isPlaying
        button.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        button.contentDescription = if (playing) "pause" else "play"
        // Disabled only while this track loads; another track loading leaves it enabled.
        button.isEnabled = !(current && state.isLoading)
        val position = if (current) state.positionMs else 0
        // The player's duration wins once known; before that the sheet's stored one, else 0.
        val duration = if (current && state.durationMs > 0) state.durationMs else item?.audioInfo?.durationInMillis ?: 0
        seekBar.max = duration
        seekBar.progress = position
        time.text = "${format(position)} / ${format(duration)}"
    }

    private fun isCurrent(state: AudioState?) = state?.item != null && state.item.url == item?.url

    /**
     * Minutes are not capped at 60: 3,725,000 ms gives 62:05.
     */
    private fun format(ms: Int) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
}
