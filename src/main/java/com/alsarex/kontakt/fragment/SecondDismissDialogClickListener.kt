/*
 * Dismisses the dialog that delivered the click, whichever button was pressed.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface

internal object SecondDismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
