/*
 * Refreshes every row of the aliased GroupHeadingFeedPostAdapter through notifyDataSetChanged.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter as GroupHeadingAdapter

fun GroupHeadingAdapter.notifyAdapterChanged() {
    this.notifyDataSetChanged()
}
