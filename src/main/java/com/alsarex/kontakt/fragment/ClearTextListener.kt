/*
 * Empties the given EditText whenever the view this listener is attached to gets clicked.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import android.widget.EditText

internal class ClearTextListener(private val editText: EditText) : View.OnClickListener {

    override fun onClick(view: View) {
        editText.setText("")
    }
}
