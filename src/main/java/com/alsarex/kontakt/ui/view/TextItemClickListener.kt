/*
 * Relays clicks to a listener kept only weakly, dropping them once it is gone or was never given.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import java.lang.ref.WeakReference

internal class TextItemClickListener(private val reference: WeakReference<View.OnClickListener>?) : View.OnClickListener {

    override fun onClick(view: View) {
        reference?.get()?.onClick(view)
    }
}
