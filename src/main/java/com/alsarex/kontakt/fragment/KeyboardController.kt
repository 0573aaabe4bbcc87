/*
 * Shows and hides the soft keyboard for a BoardFragment through InputMethodManager.
 */
package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import keyboard.InputController

class KeyboardController(private val inputMethodManager: InputMethodManager, private val fragment: BoardFragment) : InputController {
    override fun showKeyboard(text: EditText?) {
        if (text == null) return
        inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }
    override fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(
                fragment.inputFragment?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}
