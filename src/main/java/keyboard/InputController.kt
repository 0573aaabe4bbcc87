/*
 * Two calls: showKeyboard takes a nullable EditText and hideKeyboard takes none.
 */
package keyboard

import android.widget.EditText

interface InputController {
    fun showKeyboard(editText: EditText?)
    fun hideKeyboard()
}
