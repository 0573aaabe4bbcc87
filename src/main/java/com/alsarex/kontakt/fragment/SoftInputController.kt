/*
 * Shows and hides the soft keyboard through InputMethodManager, taking the window token for hiding
 * from the board's input fragment.
 */
package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import keyboard.InputController

class SoftInputController(private val manager: InputMethodManager, private val fragment: BoardFragment) : InputController {

    override fun showKeyboard(editText: EditText?) {
        // A null field is ignored instead of being passed to the manager.
        if (editText == null) return
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun hideKeyboard() {
        // If the input fragment or its view is missing, a null token is passed.
        val chatInputView = fragment.inputFragment?.view
        manager.hideSoftInputFromWindow(chatInputView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
