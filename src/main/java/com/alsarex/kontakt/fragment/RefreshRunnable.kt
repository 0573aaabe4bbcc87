/*
 * Lets a call to e() on the given adapter run as a Runnable.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.ProfileHeadingFeedPostAdapter

internal class RefreshRunnable(private val adapter: ProfileHeadingFeedPostAdapter) : Runnable {
    override fun run() {
        adapter.e()
    }
}
