/*
 * Shows a chat's avatar and an editable title, and reports each edit to a caller-supplied
 * listener. bind fills the title from the chat and attaches a text watcher. It then tints the
 * field's underline from a focus-dependent colour list built by getColorStateListForEditText.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.getColor
import androidx.core.view.ViewCompat
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.ui.view.ColoredImageTextView

class ChatInfoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {
    private val photoView: ColoredImageTextView
    private val titleEdit: EditText

    init {
        View.inflate(context, R.layout.chat_info_item_view, this)
        photoView = this.findViewById(R.id.photo)
        titleEdit = this.findViewById(R.id.title)
    }

    fun bind(chat: Chat, listener: TitleListener) {
        val users = chat.usersObjects
        val title = chat.title
        photoView.setColorFromText(title)
        // When the chat has no title, the field shows the users' string forms joined by a comma
        // and a space.
        if (chat.title.isNullOrEmpty()) {
            titleEdit.setText(users.joinToString(", "))
        } else {
            titleEdit.setText(chat.title)
        }
        // Both onTextChanged and afterTextChanged pass the trimmed text, so the listener can
        // receive the same value twice per edit. The trim drops leading and trailing characters up
        // to the space character, so "  Team\n" arrives as "Team".
        titleEdit.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                listener.onTextChange(titleEdit.text.toString().trim { it <= ' ' })
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                listener.onTextChange(titleEdit.text.toString().trim { it <= ' ' })
            }
        })
        val colorList = getColorStateListForEditText()
        ViewCompat.setBackgroundTintList(titleEdit, colorList)
    }

    interface TitleListener {
        fun onTextChange(text: String)
    }

    private fun getColorStateListForEditText(): ColorStateList {
        context?.let {
            val a = it.theme.obtainStyledAttributes(intArrayOf(R.attr.subTextColor))
            // The focused state set comes first because the empty set matches every state; if the
            // order were reversed, the focused colour would never be chosen.
            val colorStates = arrayOf(intArrayOf(+android.R.attr.state_focused), intArrayOf())
            val color = it.getSelectedColor()
            val colors = intArrayOf(color, a.getColor(0, getColor(it, R.color.grey_700)))
            val colorList = ColorStateList(colorStates, colors)
            a.recycle()
            return colorList
        }
        // Reached only when context is null; the returned list has no state sets.
        return ColorStateList(emptyArray(), IntArray(0))
    }
}
