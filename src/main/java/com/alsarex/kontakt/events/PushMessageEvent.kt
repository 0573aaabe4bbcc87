/*
 * Wraps a single PushVkMsg value in a plain read-only holder class.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkMsg

class PushMessageEvent(val pushVkMessage: PushVkMsg)
