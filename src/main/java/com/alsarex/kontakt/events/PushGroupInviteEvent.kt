/*
 * Event carrying a PushVkGroupInvite object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkGroupInvite

class PushGroupInviteEvent (val pushGroupInviteEvent: PushVkGroupInvite)
