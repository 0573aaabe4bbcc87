/*
 * Event carrying a PushVkComment object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkComment

class PushCommentEvent (val pushCommentEvent: PushVkComment)
