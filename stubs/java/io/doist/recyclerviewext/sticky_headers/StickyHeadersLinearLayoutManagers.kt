// Part of the stand-in for io.doist.recyclerviewext.sticky_headers (Doist RecyclerViewExtensions):
// lets a caller that names no adapter type write StickyHeadersLinearLayoutManager(activity).
@file:JvmName("StickyHeadersLinearLayoutManagers")

package io.doist.recyclerviewext.sticky_headers

import androidx.fragment.app.FragmentActivity

fun StickyHeadersLinearLayoutManager(activity: FragmentActivity?): StickyHeadersLinearLayoutManager<Any?> =
    StickyHeadersLinearLayoutManager<Any?>(activity)
