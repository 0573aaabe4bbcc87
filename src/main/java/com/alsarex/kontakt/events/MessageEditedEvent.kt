/*
 * Event object carrying a single non-null Message as its payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.Message

class MessageEditedEvent (val message: Message)
