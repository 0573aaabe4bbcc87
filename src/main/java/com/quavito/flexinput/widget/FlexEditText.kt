/*
 * On each new input connection it advertises image MIME types to the keyboard and wraps the
 * connection, so committed content reaches the handler. With no handler set, the wrapper returns
 * false and the keyboard is told the content was not taken.
 */
package com.quavito.flexinput.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/**
 * Edit text that passes content committed by the keyboard (images, GIFs) to [inputContentHandler].
 */
class FlexEditText : AppCompatEditText {

    var inputContentHandler: ((InputContentInfoCompat) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ ->
            val handler = inputContentHandler ?: return@createWrapper false
            // On API 25 and later, a commit carrying the read-grant flag needs requestPermission
            // before the URI can be read. If that call throws, the content is refused instead of
            // passed on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                try {
                    info.requestPermission()
                } catch (e: Exception) {
                    return@createWrapper false
                }
            }
            handler(info)
            // Returning true tells the keyboard that the content was consumed.
            true
        }
    }
}
