/*
 * Shows the soft keyboard for a given EditText and hides it using the window token of the
 * fragment's input view.
 */
package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import widget.compose.input.keyboard.KeyboardCallback

/**
 * This keyboard controller handles showing and hiding the keyboard for EditText views
 */
class SoftKeyboardController(
        private val manager: InputMethodManager,
        private val fragment: NewPostFragment
) : KeyboardCallback {
    override fun showKeyboard(view: EditText?) {
        if (view == null) return
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun hideKeyboard() {
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open; the token comes
        // from inputFragment's view.
        manager.hideSoftInputFromWindow(fragment.inputFragment?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
