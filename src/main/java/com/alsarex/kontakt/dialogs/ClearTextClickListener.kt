/*
 * Listener that empties the given EditText whenever the view it is attached to is clicked.
 */
package com.alsarex.kontakt.dialogs

import android.view.View
import android.widget.EditText

internal class ClearTextClickListener(private val text: EditText) : View.OnClickListener {

    override fun onClick(view: View) {
        text.setText("")
    }
}
