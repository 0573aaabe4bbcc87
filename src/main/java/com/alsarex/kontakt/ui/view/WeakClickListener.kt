/*
 * Forwards clicks to a weakly referenced listener; a null or cleared reference turns the click
 * into a no-op.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import java.lang.ref.WeakReference

internal class WeakClickListener(
        private var reference : WeakReference<View.OnClickListener>?
): View.OnClickListener {
    override fun onClick(v: View?) {
        reference?.get()?.onClick(v)
    }
}
