/*
 * Shows one voice message: duration, play time, a scaled waveform, a play or pause icon and
 * progress. bind sets everything, including colors and the click handler. bindPlayback refreshes
 * only text, icon and progress and relies on an earlier bind for the rest. Both choose the playing
 * or idle state by comparing the attachment with the one currently playing.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import ui.callback.AttachmentListener as AttachmentClickListener
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.DateUtils
import java.lang.ref.WeakReference
import rm.com.audiowave.AudioWaveView

internal class AudioMessageView : ConstraintLayout {

    @BindView(R.id.textMessageDuration)
    lateinit var mDurationText: TextView
    @BindView(R.id.audio_waveView)
    lateinit var mWaveView: AudioWaveView
    @BindView(R.id.audio_image)
    lateinit var mAudioImageView: ImageView
    @BindView(R.id.audio_subtitle)
    lateinit var mSubtitle: TextView

    var layoutWidth: Int = 0
    var horizontalMargin: Int = 0

    constructor(context: Context) : super(context) {
        inflateLayout(context, null, 0)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.view_message_audio_msg, this)
        // Must run after inflate, since ButterKnife looks up the annotated ids among the inflated
        // children.
        ButterKnife.bind(this)
    }

    fun bind(
        isOwn: Boolean,
        parentMessage: Message,
        message: Message,
        audioMessage: AudioMessage,
        playingAudioMessage: PlayingAudioMessage?,
        mLinkListener: WeakReference<AttachmentClickListener>?
    ) {

        mSubtitle.text = DateUtils.formatTime(playingAudioMessage?.time ?: 0L)

        mDurationText.text = DateUtils.formatDuration(audioMessage.duration)

        val oldByte = audioMessage.waveform
        // An empty waveform gives null and skips scaling, so the wave view keeps whatever raw data
        // it already held.
        val max = oldByte.maxOrNull()

        if (null != max) {
            // Scale the waveform so that its peak maps to the byte maximum
            val newByte = ByteArray(oldByte.size)
            // Example: [0, 32, 64] has max 64 and coefficient 1.984375, giving [0, 63, 127]; toInt
            // truncates 63.5 down to 63.
            val coefficient = 127.0 / max

            for (i in oldByte.indices)
                newByte[i] = (oldByte[i].toDouble() * coefficient).toInt().toByte()

            mWaveView.setRawData(newByte)
        }

        val animated = false
        val animationDuration: Long = 0
        mWaveView.setExpansionDuration(animationDuration)
        mWaveView.setExpansionAnimated(animated)

        // Own messages use black on the dark theme and white otherwise; other messages use the
        // theme's text color. The chosen color is applied below to the icon, wave, subtitle and
        // duration.
        val color = if (isOwn)
            if (ThemeUtils.isDarkTheme(context)) Color.BLACK else Color.WHITE
        else
            ThemeUtils.getTextColor(context)

        // audioMessage is non-null, so this equality holds only when playingAudioMessage is
        // non-null, which the !! below relies on.
        if (audioMessage == playingAudioMessage?.audioMessage) {
            mAudioImageView.setImageResource(com.alsarex.kontakt.R.drawable.outline_pause_circle_outline_24)
            mAudioImageView.setColorFilter(color)
            // Position is divided by 1000 times the duration, then scaled to a percent: position
            // 15000 with duration 30 gives 50. A zero duration yields 0 rather than dividing by
            // zero.
            var currentValue = if (audioMessage.duration > 0) playingAudioMessage!!.currentPosition * 100f / ((1000f) * audioMessage.duration) else 0f
            // Clamps to 0..100 for setProgress; for example, a position past the end gives 100.
            if (currentValue < 0) {
                currentValue = 0f
            } else if (currentValue > 100) {
                currentValue = 100f
            }
            mWaveView.setProgress(currentValue)
        } else {
            mAudioImageView.setImageResource(com.alsarex.kontakt.R.drawable.outline_play_circle_outline_24)
            mAudioImageView.setColorFilter(color)
            mWaveView.setProgress(0f)
        }
        mWaveView.setWaveColor(color)
        mSubtitle.setTextColor(color)
        mDurationText.setTextColor(color)

        // A new listener replaces the old one on every bind, so a click reports the message
        // currently bound.
        mAudioImageView.setOnClickListener(
            AudioMessageClickListener(
                mLinkListener,
                message,
                audioMessage
            )
        )
    }

    fun bindPlayback(
        message: Message,
        audioMessage: AudioMessage,
        playingAudioMessage: PlayingAudioMessage?,
        mLinkListener: AttachmentClickListener?
    ) {

        mSubtitle.text =
            DateUtils.formatTime(playingAudioMessage?.time ?: 0L)

        mDurationText.text =
            DateUtils.formatDuration(audioMessage.duration)

        if (audioMessage == playingAudioMessage?.audioMessage) {
            mAudioImageView.setImageResource(com.alsarex.kontakt.R.drawable.outline_pause_circle_outline_24)
            var currentValue = if (audioMessage.duration > 0) playingAudioMessage!!.currentPosition * 100f / ((1000f) * audioMessage.duration) else 0f
            if (currentValue < 0) {
                currentValue = 0f
            } else if (currentValue > 100) {
                currentValue = 100f
            }
            mWaveView.setProgress(currentValue)
        } else {
            mAudioImageView.setImageResource(com.alsarex.kontakt.R.drawable.outline_play_circle_outline_24)
            mWaveView.setProgress(0f)
        }
    }
}
