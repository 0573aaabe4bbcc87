/*
 * Wraps a single LongPollUpdate value in a plain read-only holder class.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.LongPollUpdate

class RecordingAudioMessageEvent(val update: LongPollUpdate)
