/*
 * Event type whose constructor takes an integer message id; it declares no members.
 */
package com.alsarex.kontakt.events

class MessageReadOutputEvent(messageId: Int)
