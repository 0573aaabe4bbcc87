/*
 * Shows the filter tabs above a user's wall plus a search button, highlights the active tab, and
 * reports taps to a weakly held UserWallTabListener. applyFilter decides which tabs are visible
 * and colors the tab that matches a filter string. onClick recolors the tapped tab itself before
 * notifying the listener, so the highlight changes even when no listener is alive.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import app.kontakt.extensions.getSelectedColor
import java.lang.ref.WeakReference

class UserWallTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    interface UserWallTabListener {
        fun onSearchClick()
        fun onPostponedClick()
        fun onAllClick()
        fun onOnlyUserClick()
        fun onOtherClick()
    }

    private val allTab: TextView
    private val onlyUserTab: TextView
    private val otherTab: TextView
    private val postponedTab: TextView
    private val searchButton: ImageView
    /**
     * Held weakly. If the referent is collected, taps still recolor the tabs but nothing is
     * reported.
     */
    var listener: WeakReference<UserWallTabListener>? = null

    init {
        View.inflate(context, R.layout.view_user_wall_tab, this)
        allTab = findViewById(R.id.all)
        onlyUserTab = findViewById(R.id.only_user)
        otherTab = findViewById(R.id.other)
        postponedTab = findViewById(R.id.postponed)
        searchButton = findViewById(R.id.search)
        // All four tabs and the search button share this view's onClick.
        for (v in arrayOf(allTab, onlyUserTab, otherTab, postponedTab, searchButton)) {
            v.setOnClickListener(this)
        }
    }

    fun applyFilter(user: User?, isOwner: Boolean, filter: String) {
        // Access is denied when the user is null or cannot see all posts, unless the viewer is the
        // owner. Example: a non-owner viewing a user with can_see_all_posts false sees only the
        // all tab and search, because the owner-only, others and postponed tabs are hidden.
        val noAccess =
            !(user?.can_see_all_posts ?: false) && !isOwner
        onlyUserTab.visibility = if (noAccess) View.GONE else View.VISIBLE
        otherTab.visibility = if (noAccess) View.GONE else View.VISIBLE
        postponedTab.visibility = if (isOwner) View.VISIBLE else View.GONE
        val colors = context.theme.obtainStyledAttributes(
            intArrayOf(
                R.attr.wallTabSelectedColor,
                R.attr.wallTabUnSelectedColor
            )
        )
        // The selected color comes from getSelectedColor. Only index 1 of the typed array is read,
        // with grey_400 as the fallback.
        val selected = context.getSelectedColor()
        val unSelected = colors.getColor(1, ContextCompat.getColor(context, R.color.grey_400))
        // Exactly one tab gets the selected color. Any string other than owner, others or
        // postponed selects the all tab.
        when (filter) {
            "owner" -> {
                onlyUserTab.setTextColor(selected)
                allTab.setTextColor(unSelected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(unSelected)
                // Each branch recycles the typed array itself, so it is released on every path.
                colors.recycle()
            }
            "others" -> {
                onlyUserTab.setTextColor(unSelected)
                allTab.setTextColor(unSelected)
                otherTab.setTextColor(selected)
                postponedTab.setTextColor(unSelected)
                colors.recycle()
            }
            "postponed" -> {
                onlyUserTab.setTextColor(unSelected)
                allTab.setTextColor(unSelected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(selected)
                colors.recycle()
            }
            else -> {
                allTab.setTextColor(selected)
                onlyUserTab.setTextColor(unSelected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(unSelected)
                colors.recycle()
            }
        }
    }

    override fun onClick(v: View?) {
        // The typed array is obtained afresh for every tap and recycled after the when, whichever
        // branch runs.
        val colors = context.theme.obtainStyledAttributes(
            intArrayOf(
                R.attr.wallTabSelectedColor,
                R.attr.wallTabUnSelectedColor
            )
        )
        val selected = context.getSelectedColor()
        val unSelected = colors.getColor(1, ContextCompat.getColor(context, R.color.grey_400))
        when (v) {
            // Recoloring happens before the listener call, so the new highlight is already applied
            // when the listener runs.
            allTab -> {
                allTab.setTextColor(selected)
                onlyUserTab.setTextColor(unSelected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(unSelected)
                listener?.get()?.onAllClick()
            }
            onlyUserTab -> {
                allTab.setTextColor(unSelected)
                onlyUserTab.setTextColor(selected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(unSelected)
                listener?.get()?.onOnlyUserClick()
            }
            otherTab -> {
                allTab.setTextColor(unSelected)
                onlyUserTab.setTextColor(unSelected)
                otherTab.setTextColor(selected)
                postponedTab.setTextColor(unSelected)
                listener?.get()?.onOtherClick()
            }
            postponedTab -> {
                allTab.setTextColor(unSelected)
                otherTab.setTextColor(unSelected)
                postponedTab.setTextColor(selected)
                onlyUserTab.setTextColor(unSelected)
                listener?.get()?.onPostponedClick()
            }
            // Search leaves the tab highlight unchanged and only notifies the listener.
            searchButton -> {
                listener?.get()?.onSearchClick()
            }
        }
        colors.recycle()
    }
}
