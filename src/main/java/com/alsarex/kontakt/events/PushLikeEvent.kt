/*
 * Event carrying a PushVkLike object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkLike

class PushLikeEvent (val pushLikeEvent: PushVkLike)
