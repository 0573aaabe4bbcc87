/*
 * Bundles a birthday push payload with a User so both travel together.
 */
package com.alsarex.kontakt.push.vo

import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushVkBirthday

data class PushBirthdayInfo(val pushBirthday: PushVkBirthday, val user: User)
