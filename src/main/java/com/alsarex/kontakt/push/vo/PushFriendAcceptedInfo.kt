/*
 * Bundles a friend-accepted push payload with a User so both travel together.
 */
package com.alsarex.kontakt.push.vo

import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushVKFriendAccepted

data class PushFriendAcceptedInfo(val pushFriendAccepted: PushVKFriendAccepted, val user: User)
