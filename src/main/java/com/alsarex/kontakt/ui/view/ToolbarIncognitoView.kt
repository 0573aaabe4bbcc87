/*
 * A toolbar that inflates its own layout and only lets callers show or hide the menu button and
 * set what happens when it is tapped.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.alsarex.kontakt.R

/**
 * attrs has no default and is non-null, so code must pass an AttributeSet, as layout inflation
 * does.
 */
class ToolbarIncognitoView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : Toolbar(context, attrs, defStyleAttr) {

    private val container: ConstraintLayout
    private val titleView: TextView
    private val menuButton: ImageView

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        // The returned view is this toolbar, since inflate attaches to it, so the lookups below
        // search this view's children.
        val view = View.inflate(context, R.layout.toolbar_incognito, this)
        container = view.findViewById(R.id.container)
        menuButton = view.findViewById(R.id.menu_button)
        titleView = view.findViewById(R.id.incognito_title)
    }

    fun setMenuButtonVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        menuButton.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setOnMenuClickListener(onClickListener: View.OnClickListener) {
        menuButton.setOnClickListener(onClickListener)
    }

}
