/*
 * A group wall filter bar with five text tabs (all, owner only, others, suggests, postponed) and a
 * search icon. applyFilter decides which tabs are visible from the group's permission fields and
 * highlights the tab named by a filter string. onClick highlights the tapped tab and then reports
 * it to a weakly held WallTabListener. The current selection is kept only in the tabs' text
 * colours, so the two methods update it independently. Neither method calls the other.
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
import com.alsarex.kontakt.model.Group
import app.kontakt.extensions.getSelectedColor
import java.lang.ref.WeakReference

class GroupWallTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Held weakly. When it is null or collected, a tap still changes the highlight but no callback
     * is made.
     */
    var listener: WeakReference<WallTabListener>? = null

    private val allTab: TextView
    private val postponedTab: TextView
    private val suggestsTab: TextView
    private val onlyUserTab: TextView
    private val otherTab: TextView
    private val searchView: ImageView

    init {
        View.inflate(context, R.layout.view_group_wall_tab, this)
        allTab = findViewById(R.id.all)
        postponedTab = findViewById(R.id.postponed)
        suggestsTab = findViewById(R.id.suggests)
        onlyUserTab = findViewById(R.id.only_user)
        otherTab = findViewById(R.id.other)
        searchView = findViewById(R.id.search)
        // Listeners are attached once here, the search icon included, so taps work before
        // applyFilter is ever called.
        arrayOf(allTab, onlyUserTab, otherTab, searchView, suggestsTab, postponedTab).forEach {
            it.setOnClickListener(this)
        }
    }

    /**
     * Suggests shows for admins or when the group's type equals 1, postponed shows only for
     * admins, and owner and others show only when can_see_all_posts is true. A null group makes
     * every flag false, which leaves only the all tab and the search icon. Visibility and
     * highlight are set separately, so a filter naming a hidden tab still colours that hidden tab.
     * Filter values other than "owner", "others", "suggests" and "postponed", including an empty
     * string, select the all tab.
     */
    fun applyFilter(group: Group?, filter: String) {
        val isAdmin = group?.is_admin ?: false
        val canSeeAllPosts = group?.can_see_all_posts ?: false
        suggestsTab.visibility = if (isAdmin || group?.type == 1) VISIBLE else GONE
        postponedTab.visibility = if (isAdmin) VISIBLE else GONE
        onlyUserTab.visibility = if (canSeeAllPosts) VISIBLE else GONE
        otherTab.visibility = if (canSeeAllPosts) VISIBLE else GONE
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.wallTabSelectedColor, R.attr.wallTabUnSelectedColor))
        val selected = context.getSelectedColor()
        // The unselected colour falls back to grey_400 when the theme lacks the attribute.
        val unselected = typedArray.getColor(1, ContextCompat.getColor(context, R.color.grey_400))
        when(filter) {
            "owner" -> {
                allTab.setTextColor(unselected)
                onlyUserTab.setTextColor(selected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
            }
            "others" -> {
                allTab.setTextColor(unselected)
                onlyUserTab.setTextColor(unselected)
                otherTab.setTextColor(selected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
            }
            "suggests" -> {
                allTab.setTextColor(unselected)
                onlyUserTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(selected)
                postponedTab.setTextColor(unselected)
            }
            "postponed" -> {
                allTab.setTextColor(unselected)
                onlyUserTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(selected)
            }
            else -> {
                allTab.setTextColor(selected)
                onlyUserTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
            }
        }
        typedArray.recycle()
    }

    /**
     * Applies the same single-selection colouring as applyFilter, then notifies the listener after
     * the colours change. A tap on the search icon only notifies and leaves the highlighted tab
     * unchanged. The typed array is recycled at the end on every path.
     */
    override fun onClick(view: View?) {
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.wallTabSelectedColor, R.attr.wallTabUnSelectedColor))
        val selected = context.getSelectedColor()
        val unselected = typedArray.getColor(1, ContextCompat.getColor(context, R.color.grey_400))
        when(view) {
            allTab -> {
                allTab.setTextColor(selected)
                onlyUserTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
                listener?.get()?.onAllClicked()
            }
            onlyUserTab -> {
                onlyUserTab.setTextColor(selected)
                allTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
                listener?.get()?.onOnlyUserClicked()
            }
            otherTab -> {
                onlyUserTab.setTextColor(unselected)
                allTab.setTextColor(unselected)
                otherTab.setTextColor(selected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(unselected)
                listener?.get()?.onOtherClicked()
            }
            suggestsTab -> {
                onlyUserTab.setTextColor(unselected)
                allTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(selected)
                postponedTab.setTextColor(unselected)
                listener?.get()?.onSuggestsClicked()
            }
            postponedTab -> {
                onlyUserTab.setTextColor(unselected)
                allTab.setTextColor(unselected)
                otherTab.setTextColor(unselected)
                suggestsTab.setTextColor(unselected)
                postponedTab.setTextColor(selected)
                listener?.get()?.onPostponedClicked()
            }
            searchView -> {
                listener?.get()?.onSearchClicked()
            }
        }
        typedArray.recycle()
    }

    /**
     * Callbacks come only from onClick, one per tab plus search, so filters set through
     * applyFilter produce no callback.
     */
    interface WallTabListener {

        fun onAllClicked()

        fun onOnlyUserClicked()

        fun onOtherClicked()

        fun onSuggestsClicked()

        fun onPostponedClicked()

        fun onSearchClicked()

    }

}
