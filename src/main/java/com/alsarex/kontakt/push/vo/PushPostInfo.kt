/*
 * Pairs a post push payload with an optional User and an optional Group, each null by default.
 */
package com.alsarex.kontakt.push.vo

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushVkPost

data class PushPostInfo(val pushPost: PushVkPost, val user: User? = null, val group: Group? = null)
