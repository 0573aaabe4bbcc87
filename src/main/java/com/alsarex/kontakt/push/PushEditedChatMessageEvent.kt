/*
 * Two event classes wrapping a single edited push chat payload.
 */
package com.alsarex.kontakt.push

class PushEditedChatMessageEvent(val pushVkChat: PushVkChat)
