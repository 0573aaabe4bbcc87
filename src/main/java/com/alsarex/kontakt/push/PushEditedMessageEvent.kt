/*
 * An event class wrapping a single edited push message payload.
 */
package com.alsarex.kontakt.push

class PushEditedMessageEvent(val pushVkMessage: PushVkMsg)
