package com.alsarex.kontakt.fragment

import android.content.DialogInterface

/**
 * Listener that closes the dialog it belongs to and does nothing else.
 */
internal object NestedDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        dialog.dismiss()
    }
}
