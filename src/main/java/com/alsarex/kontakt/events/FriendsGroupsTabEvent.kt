package com.alsarex.kontakt.events

/**
 * Only payload is the integer i, passed through unchanged.
 */
class FriendsGroupsTabEvent (val i: Int)
