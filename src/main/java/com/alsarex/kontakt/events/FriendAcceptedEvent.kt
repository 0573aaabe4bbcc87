/*
 * Event carrying a PushVKFriendAccepted object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVKFriendAccepted

class FriendAcceptedEvent (val pushVKFriendAccepted: PushVKFriendAccepted)
