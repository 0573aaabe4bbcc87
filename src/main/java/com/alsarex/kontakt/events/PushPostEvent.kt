/*
 * Wraps a single PushVkPost value in a plain read-only holder class.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkPost

class PushPostEvent(val pushPostEvent: PushVkPost)
