/*
 * Listener that ignores audio clicks, used as AudioAdapter's default.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Audio

class NoOpAudioClickListener : AudioAdapter.AudioClickListener {
    override fun onAudioClick(v: View, audio: Audio) {
    }
}
