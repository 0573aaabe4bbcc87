/*
 * A single stateless click handler that only dismisses the dialog it is attached to.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
