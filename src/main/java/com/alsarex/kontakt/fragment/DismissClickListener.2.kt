package com.alsarex.kontakt.fragment

import android.content.DialogInterface

/**
 * Stateless, so the single shared instance serves every dialog. The private constructor keeps it
 * single.
 */
internal class DismissClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissClickListener()
    }
}
