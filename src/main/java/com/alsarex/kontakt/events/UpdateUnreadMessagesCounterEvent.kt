/*
 * Holds one read-only Int number, set once through the constructor.
 */
package com.alsarex.kontakt.events

class UpdateUnreadMessagesCounterEvent(val number: Int)
