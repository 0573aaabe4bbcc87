/*
 * A chat-bubble view for a voice message: it shows a play or pause icon, elapsed and total time,
 * and a waveform with a progress fill. bind sets everything up for one row. It picks a tint,
 * scales the waveform and attaches the click handler. If this row is the one playing, it also
 * registers a callback on the shared PlayingAudioMessage. That callback calls updateProgress,
 * which refreshes only the texts, the icon and the progress. Taps are passed to the
 * AttachmentListener through a weak reference.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PlayingAudioMessage
import java.lang.ref.WeakReference
import rm.com.audiowave.AudioWaveView
import ui.callback.AttachmentListener

class AudioMessageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val audioImageView: ImageView
    private val subtitleView: TextView
    private val durationView: TextView
    private val waveView: AudioWaveView

    var horizontalMargin = 0
    var layoutWidth = 0

    init {
        // Inflates the layout into this view itself, so the findViewById lookups below only work
        // after this call.
        View.inflate(context, R.layout.view_message_audio_msg, this)

        audioImageView = findViewById(R.id.audioImageView)
        subtitleView = findViewById(R.id.subtitle)
        durationView = findViewById(R.id.durationText)
        waveView = findViewById(R.id.wave)
    }

    fun bind(
            isDark: Boolean,
            parentMessage: Message,
            message: Message,
            audioMessage: AudioMessage,
            playing: PlayingAudioMessage?,
            listener: WeakReference<AttachmentListener>?,
    ) {
        // The subtitle shows elapsed playback time, or 0 when this message is not playing; the
        // duration view shows the total length from the message.
        subtitleView.text = AppUtils.formatDuration(rawMillis = playing?.time ?: 0)
        durationView.text = AppUtils.formatSeconds(seconds = audioMessage.duration)

        // Scale the waveform so that its highest sample maps to 127
        val waveform = audioMessage.waveform
        // maxOrNull returns null for an empty waveform, and in that case the wave view keeps its
        // previous data. Example: samples 0, 10, 20 give a ratio of 127/20 = 6.35 and bytes 0, 63,
        // 127.
        val maxHeight = waveform.maxOrNull()
        if (maxHeight != null) {
            val waveData = ByteArray(waveform.size)
            val maxRatio = 127.toDouble() / maxHeight
            for (i in waveform.indices) {
                waveData[i] = (waveform[i] * maxRatio).toInt().toByte()
            }

            waveView.setRawData(waveData)
        }
        // With expansion animation off, a recycled row shows its waveform at once instead of
        // animating in.
        waveView.setExpansionDuration(0)
        waveView.setExpansionAnimated(false)
        // On a dark bubble, the tint is black when the theme's text colour counts as dark, and
        // white otherwise; on a light bubble it is the user's selected colour.
        val color = when {
            isDark && isDarkTextColor(context) -> Color.BLACK
            isDark -> Color.WHITE
            else -> context.getSelectedColor()
        }
        // The row counts as playing only when its AudioMessage equals the one held by the player
        // state; a null playing value always means not playing.
        val isPlaying = audioMessage == playing?.audioMessage
        when {
            isPlaying -> {
                audioImageView.setImageResource(R.drawable.outline_pause_circle_outline_24)
                audioImageView.setColorFilter(color)

                // The position is compared with the duration in milliseconds. Example: a 30-second
                // message at position 15000 gives 15000*100/30000 = 50. The result is clamped to
                // 0..100, and a zero duration gives 0.
                val progress = if (audioMessage.duration > 0) {
                    playing!!.currentPosition * 100f / (audioMessage.duration * 1000f)
                } else 0f

                waveView.setProgress(if (progress < 0) {
                    0f
                } else if (progress > 100f) 100f else progress)
            }
            else -> {
                audioImageView.setImageResource(R.drawable.outline_play_circle_outline_24)
                audioImageView.setColorFilter(color)
                waveView.setProgress(0f)
            }
        }
        waveView.setWaveColor(color)

        subtitleView.setTextColor(color)
        durationView.setTextColor(color)

        audioImageView.setOnClickListener { v -> onPlayClick(listener, message, audioMessage, v) }
        // Only the playing row registers itself, replacing any earlier updateListener, so later
        // player ticks redraw this view.
        if (isPlaying && playing != null) {
            playing.updateListener = object : PlayingAudioMessage.ViewUpdateListener {
                override fun onUpdate() {
                    updateProgress(message, audioMessage, playing)
                }
            }
        }
    }

    /**
     * Refreshes the texts, the play/pause icon and the progress only; the tint and click listener
     * stay as bind left them, so bind must run first.
     */
    fun updateProgress(
            message: Message,
            audioMessage: AudioMessage,
            playing: PlayingAudioMessage?,
            listener: AttachmentListener? = null,
    ) {
        subtitleView.text = AppUtils.formatDuration(rawMillis = playing?.time ?: 0)
        durationView.text = AppUtils.formatSeconds(seconds = audioMessage.duration)
        val isPlaying = audioMessage == playing?.audioMessage
        when {
            isPlaying -> {
                audioImageView.setImageResource(R.drawable.outline_pause_circle_outline_24)

                val progress = if (audioMessage.duration > 0) {
                    playing!!.currentPosition * 100f / (audioMessage.duration * 1000f)
                } else 0f

                waveView.setProgress(if (progress < 0) {
                    0f
                } else if (progress > 100f) 100f else progress)
            }
            else -> {
                audioImageView.setImageResource(R.drawable.outline_play_circle_outline_24)
                waveView.setProgress(0f)
            }
        }
    }

    private fun onPlayClick(
            reference: WeakReference<AttachmentListener>?,
            message: Message,
            audioMessage: AudioMessage,
            v: View,
    ) {
        // Nothing happens if no reference was given or its listener has already been collected.
        reference?.get()?.onAudioMessageClick(v, message, audioMessage)
    }

}
