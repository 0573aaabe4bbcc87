/*
 * Clears the comment cache held by ContactCache whenever this input callback is closed.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.cache.ContactCache
import lib.ui.input.InputCallback

class ClearImageCacheTask : InputCallback() {
    override fun onClose() {
        ContactCache.CommentCache.getCache().clear()
    }
}
