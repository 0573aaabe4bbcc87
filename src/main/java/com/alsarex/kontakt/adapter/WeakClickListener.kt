/*
 * Passes a click to a View.OnClickListener held weakly, and drops it silently once the reference
 * is null or cleared.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import java.lang.ref.WeakReference

internal class WeakClickListener internal constructor(private val listenerReference: WeakReference<View.OnClickListener>?) : View.OnClickListener {

    override fun onClick(view: View) {
        val listener: View.OnClickListener? = listenerReference?.get()
        listener?.onClick(view)
    }
}
