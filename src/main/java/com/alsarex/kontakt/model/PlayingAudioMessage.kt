/*
 * Holds the playback state of one audio message and an optional listener that can be told to
 * refresh its view.
 */
package com.alsarex.kontakt.model

class PlayingAudioMessage(
    var audioMessage: AudioMessage? = null,
    var message: Message? = null,
    var duration: Int = 0,
    var currentPosition: Int = 0,
    var time: Long = 0
) {
    var updateListener: ViewUpdateListener? = null

    interface ViewUpdateListener {
        fun onUpdate()
    }
}
