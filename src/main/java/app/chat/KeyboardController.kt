/*
 * Adapts the input method manager to the keyboard controller interface for a chat fragment.
 * Showing targets the given field, and hiding uses the window token of the fragment's input
 * fragment view.
 */
package app.chat

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import keyboard.InputController

class KeyboardController(
    private val inputManager: InputMethodManager,
    private val chatFragment: ChatFragment
) : InputController{

    override fun showKeyboard(editText: EditText?) {
        if (editText == null) return
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun hideKeyboard() {
        // Hide keyboard
        inputManager.hideSoftInputFromWindow(chatFragment.inputFragment()?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
