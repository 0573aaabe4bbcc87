/*
 * Marks an item as a sticky header when it is a GlideRecyclerAdapter.HeaderInfo; positions past
 * the item list, such as footers, never stick.
 */
package app.adapter

import com.alsarex.kontakt.adapter.GlideRecyclerAdapter
import com.bumptech.glide.RequestManager
import io.doist.recyclerviewext.sticky_headers.StickyHeaders

open class StickyHeaderAdapter(glide: RequestManager) : GlideRecyclerAdapter(glide), StickyHeaders {
    override fun isStickyHeader(position: Int): Boolean {
        if (position >= items.size)
            return false
        return items[position] is GlideRecyclerAdapter.HeaderInfo
    }
}
