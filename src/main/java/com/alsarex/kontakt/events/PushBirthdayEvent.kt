/*
 * Event that holds one PushVkBirthday, exposed as a public read-only property for receivers.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkBirthday

class PushBirthdayEvent(public val pushVkBirthday: PushVkBirthday)
