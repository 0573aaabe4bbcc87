/*
 * Shared dialog button listener that only dismisses the dialog it belongs to.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
