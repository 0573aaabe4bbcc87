package com.alsarex.kontakt.fragment

import app.adapter.GroupHeadingAdapter

fun GroupHeadingAdapter.notifyAdapterChanged() {
    // Rebinds every row at once rather than reporting individual item changes.
    this.notifyDataSetChanged()
}
