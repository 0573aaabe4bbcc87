/*
 * Bundles a comment push payload with a User so both travel together.
 */
package com.alsarex.kontakt.push.vo

import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushVkComment

data class PushCommentInfo(val pushComment: PushVkComment, val user: User)
