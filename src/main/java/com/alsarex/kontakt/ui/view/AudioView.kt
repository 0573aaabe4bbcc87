/*
 * Shows one audio track as a row of title, artist and formatted duration. init inflates the row
 * layout and caches its three text views. bind fills them and makes a tap on the row open a dialog
 * with the track's title and artist, so taps do nothing until bind has run.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import dialogs.DialogHelper
import app.kontakt.extensions.formatDuration
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Audio

class AudioView @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    private val artistView: TextView
    private val titleView: TextView
    private val durationView: TextView

    init {
        inflate(context, R.layout.view_audio, this)

        artistView = findViewById(R.id.subtitle)
        titleView = findViewById(R.id.title)
        durationView = findViewById(R.id.durationText)

        // The top and bottom padding both come from the top_edge_margin dimension, and the left
        // and right padding are zero.
        setPadding(0,
                resources.getDimensionPixelSize(R.dimen.top_edge_margin),
                0,
                resources.getDimensionPixelSize(R.dimen.top_edge_margin))
    }

    fun bind(audio: Audio) {
        titleView.text = audio.title
        artistView.text = audio.artist
        durationView.text = formatDuration(audio.duration)

        // Each bind replaces the previous listener, so a reused row always opens the dialog for
        // the track bound last.
        setOnClickListener { onAudioClicked(this@AudioView, audio, it) }
    }

    private fun onAudioClicked(audioView: AudioView, audio: Audio, view: View) {
        DialogHelper.showAudioTrackDialog(audioView.context,
                audio.title,
                audio.artist)
    }

}
