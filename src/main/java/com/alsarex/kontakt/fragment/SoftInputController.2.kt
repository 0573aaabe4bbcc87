package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import k.g.a.t.b

/**
 * Controller for showing/hiding the soft keyboard.
 */
class SoftInputController(
    private val imm: InputMethodManager,
    private val fragment: TreeCommentsFragment
) : b {
    override fun a(v: EditText?) {
        // A null field is ignored; otherwise the keyboard is requested implicitly.
        v ?: return
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun a() {
        // The window token comes from the input fragment's view, which may be absent.
        imm.hideSoftInputFromWindow(fragment.inputFragment?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
