/*
 * A toolbar with an edit mode: while editing, the title shows the editing string and a close
 * button appears, and leaving the mode puts back the last title given to setText. Tapping close
 * first notifies the listener, then leaves edit mode.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.alsarex.kontakt.R

class ToolbarEditView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Toolbar(context, attrs, defStyleAttr) {

    /**
     * Last title from setText, kept so exitEditMode can put it back after editing. If setText was
     * never called it stays null, so the title view shows no text.
     */
    private var title: String? = null
    private var editMode = false
    var listener: EditListener? = null

    private val toolbar: Toolbar
    private val editContainer: ConstraintLayout
    private val titleView: TextView
    private val closeButton: AppCompatImageView

    var counter: Int = 0

    /**
     * Returning false lets the framework draw this view with alpha without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        View.inflate(context, R.layout.toolbar_edit, this)
        toolbar = findViewById(R.id.toolbar)
        editContainer = findViewById(R.id.edit_container)
        titleView = findViewById(R.id.title)
        closeButton = findViewById(R.id.close_edit)

        // The listener is notified before the mode is reset, so inside onClose isEditMode() still
        // returns true.
        closeButton.setOnClickListener {
            listener?.onClose()
            exitEditMode()
        }
    }

    fun setText(title: String) {
        this.title = title
        titleView.text = title
    }

    fun isEditMode(): Boolean = editMode

    /**
     * Only flips the flag; the title and close button stay as they are, unlike enterEditMode and
     * exitEditMode.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun exitEditMode() {
        editMode = false
        titleView.text = title
        closeButton.setVisibility(View.GONE)
    }

    fun enterEditMode() {
        editMode = true
        titleView.setText(R.string.editing)
        closeButton.setVisibility(View.VISIBLE)
    }

    interface EditListener {
        fun onClose()
    }
}
