/*
 * Empties the shared comment cache in ContactCache.CommentCache when b() runs.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.storage.ContactCache

class ClearCommentCacheTask: k.g.a.a() {
    override fun b() {
        ContactCache.CommentCache.comments.clear()
    }

}
