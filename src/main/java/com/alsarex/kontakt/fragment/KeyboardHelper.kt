/*
 * Shows and hides the soft keyboard for the post screen through InputMethodManager.
 */
package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.post.ui.PostFragment
import keyboard.InputController as KeyboardCallback

class KeyboardHelper(private val manager: InputMethodManager, private val fragment: PostFragment) : KeyboardCallback {
    override fun showKeyboard(text: EditText?) {
        // A null field means no keyboard is requested.
        text ?: return
        manager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun hideKeyboard() {
        // The window token comes from the input fragment's view; if either is missing, null is
        // passed.
        manager.hideSoftInputFromWindow(fragment.inputFragment?.view?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
