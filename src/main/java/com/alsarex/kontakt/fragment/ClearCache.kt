/*
 * Clears every entry in ContactCache.CommentCache.cache from its override of b.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.cache.ContactCache
import k.g.a.a

class ClearCache : a() {
    override fun b() {
        ContactCache.CommentCache.cache.clear()
    }
}
