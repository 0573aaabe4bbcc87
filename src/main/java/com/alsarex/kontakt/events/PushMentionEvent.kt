/*
 * Wraps a single PushVkMention value in a plain read-only holder class.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkMention

class PushMentionEvent(val pushMentionEvent: PushVkMention)
