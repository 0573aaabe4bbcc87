package com.alsarex.kontakt.fragment

import android.content.DialogInterface

object DismissClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Throws if the dialog is null; otherwise any button just dismisses.
        dialog!!.dismiss()
    }
}
