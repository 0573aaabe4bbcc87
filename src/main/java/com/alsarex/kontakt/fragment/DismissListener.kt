/*
 * Dismisses the dialog whichever button was clicked; a single shared instance serves every dialog.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
