package com.alsarex.kontakt.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import k.g.a.t.b

class SoftInputController(private val manager: InputMethodManager, private val fragment: BoardFragment) : b {

    override fun a(editText: EditText?) {
        // A null edit text is ignored.
        if (editText == null) return
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun a() {
        // A missing flex input view gives a null token, which is passed on unchanged.
        val chatInputView = fragment.getFlexInputFragment()?.view
        manager.hideSoftInputFromWindow(chatInputView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
