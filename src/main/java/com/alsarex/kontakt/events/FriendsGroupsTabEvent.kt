package com.alsarex.kontakt.events

/**
 * Only payload is the integer tabIndex, passed through unchanged.
 */
class FriendsGroupsTabEvent (val tabIndex: Int)
