/*
 * Event carrying a PushVkEraseMessage object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkEraseMessage

class PushEraseMessageEvent (val event: PushVkEraseMessage)
