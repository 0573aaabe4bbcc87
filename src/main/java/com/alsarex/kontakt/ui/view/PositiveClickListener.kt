/*
 * Passes a click to the listener's onFirstClick, and only if a listener exists.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import dialogs.DialogHelper

internal class PositiveClickListener(private val listener: DialogHelper.ViewClickListener?) :
    View.OnClickListener {

    override fun onClick(v: View) {
        listener?.onFirstClick(v)
    }

}
