package com.alsarex.kontakt.fragment

import android.content.DialogInterface

/**
 * One shared listener that closes the dialog whichever button index is clicked.
 */
object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
