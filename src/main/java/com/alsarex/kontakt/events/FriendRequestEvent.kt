/*
 * Event carrying a PushVkFriend object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkFriend

class FriendRequestEvent (val pushVkFriend: PushVkFriend)
