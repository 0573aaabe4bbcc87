/*
 * Holds one read-only Int count, set once through the constructor.
 */
package com.alsarex.kontakt.events

class UpdateUnreadFriendsCounterEvent(val count: Int)
