/*
 * Passes a row click, with the Audio captured for that row, to the listener; a null listener
 * ignores the click.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Audio

internal class AudioClickHandler(private val listener: AudioAdapter.AudioClickListener?, private val audio: Audio) : View.OnClickListener {
    override fun onClick(view: View) {
        listener?.onAudioClick(view, audio)
    }
}
