package com.alsarex.kontakt.fragment

import android.content.DialogInterface

/**
 * A shared, stateless listener that closes the dialog whichever button was pressed.
 */
internal object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
