/*
 * Extends the shared user list with sticky section headers and an optional multi-select mode.
 * Items may mix SectionItem entries, which become type-7 headers that isStickyHeader reports to
 * the sticky-headers layout, with other entries. After setSelectable(true), each non-section
 * position gets type 1221 and, when it holds a User, is bound as a UserViewHolder with a checkbox.
 * Tapping that row toggles the user in selectedUsers through selectionListener, and
 * getSelectedUsers exposes that list. getItemViewType, onCreateViewHolder and onBindViewHolder all
 * read selectable, so it should be set before rows are created.
 */
package app.adapter

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getAttrResourceId
import app.util.GlideHelper
import app.util.SectionItem
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKList
import io.doist.recyclerviewext.sticky_headers.StickyHeaders

@Suppress("MemberVisibilityCanBePrivate")
open class UserListAdapter(glide: RequestManager) : CommonUserAdapter(glide), StickyHeaders {
    /**
     * The selection lives here rather than in the views, so it survives recycling; membership
     * checks depend on User equality.
     */
    private val selectedUsers = VKList<User>()
    private var selectable = false

    interface UserSelectionListener {
        fun toggleSelection(user: User): Boolean
    }

    /**
     * Returns the new checked state: true when the user was just added, false when it was just
     * removed.
     */
    private val selectionListener = object : UserSelectionListener {
        override fun toggleSelection(user: User): Boolean =
            if (!selectedUsers.contains(user)) {
                selectedUsers.add(user)
                true
            } else {
                selectedUsers.remove(user)
                false
            }
    }

    class SectionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = v.findViewById(com.alsarex.kontakt.R.id.title)

        fun bindSection(item: SectionItem) {
            titleView.text = item.title
        }
    }

    class UserViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val layout: ConstraintLayout = v.findViewById(com.alsarex.kontakt.R.id.layout)
        private val photo: ImageView = v.findViewById(com.alsarex.kontakt.R.id.photo)
        private val onlineView: ImageView = v.findViewById(com.alsarex.kontakt.R.id.online)
        private val titleView: TextView = v.findViewById(com.alsarex.kontakt.R.id.title)
        private val subtitleView: TextView = v.findViewById(com.alsarex.kontakt.R.id.subtitle)
        private val checkBox: AppCompatCheckBox = v.findViewById(com.alsarex.kontakt.R.id.checkbox)

        /**
         * Clears the inflated row's padding, and its margins when the layout params are margin
         * params.
         */
        init {
            v.setPadding(0, 0, 0, 0)
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        }

        private fun onCheckClicked(holder: UserViewHolder, listener: UserSelectionListener?, user: User, view: View) {
            // The checkbox follows the listener's answer, and a null listener leaves it unchecked.
            // For example, tapping an unselected user adds it and checks the box, and a second tap
            // removes it and unchecks the box.
            holder.checkBox.isChecked = listener?.toggleSelection(user) ?: false
        }

        fun bind(
            user: User, listener: UserSelectionListener?,
            selected: Boolean
        ) {
            GlideHelper.loadAvatar(itemView.context, glide, user.smallPhoto, photo)

            val online = user.online
            val onlineMobile = user.online_mobile

            // A mobile online status takes precedence over a plain online status; with neither,
            // the indicator is removed from the layout.
            if (onlineMobile) {
                onlineView.visibility = View.VISIBLE
                onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
            } else if (online) {
                onlineView.visibility = View.VISIBLE
                onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
            } else {
                onlineView.visibility = View.GONE
            }

            titleView.text = user.fullName()

            if (user.city != null && !TextUtils.isEmpty(user.city?.title)) {
                subtitleView.text = user?.city?.title
            } else {
                // The empty text is set explicitly so a recycled row does not keep the previous
                // user's city.
                subtitleView.text = ""
            }

            checkBox.isChecked = selected
            // Not clickable or focusable, so taps go to the row layout and every toggle passes
            // through onCheckClicked.
            checkBox.isClickable = false
            checkBox.isFocusable = false

            // The order matches the colors array below, unchecked first and checked second; a
            // ColorStateList uses the first state set that matches.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            val checkedColor = checkBox.context.getSelectedColor()
            val attrs = intArrayOf(R.attr.uncheckedColor)
            val ta = checkBox.context.theme.obtainStyledAttributes(attrs)
            // Falls back to grey_700 when the theme does not define uncheckedColor.
            val uncheckedColor = ta.getColor(
                0,
                ContextCompat.getColor(checkBox.context, R.color.grey_700)
            )
            val colors = intArrayOf(uncheckedColor, checkedColor)
            val colorStateList = ColorStateList(states, colors)
            // Recycles the typed array once the color has been read, before the tint is applied.
            ta.recycle()

            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList)

            layout.setOnClickListener {
                onCheckClicked(this, listener, user, it)
            }
        }
    }

    override fun isStickyHeader(i: Int): Boolean {
        // Positions outside items are never sticky.
        if (i >= items.size) return false
        return items[i] is SectionItem
    }

    // View types: 7 for section headers, 1221 for selectable user rows.
    override fun getItemViewType(i: Int): Int {
        // Positions past the end of items go to the parent, which avoids an index error.
        if (i >= items.size) return super.getItemViewType(i)
        if (items[i] is SectionItem) return 7
        else if (selectable) return 1221
        return super.getItemViewType(i)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The cast is valid because type 7, and so SectionViewHolder, is only assigned to
        // SectionItem entries.
        if (holder is SectionViewHolder) holder.bindSection(items[i] as SectionItem)
        else if (selectable) {
            // A type-1221 position that does not hold a User falls through to the parent's
            // binding.
            if (holder is UserViewHolder && items[i] is User) {
                val user = items[i] as User
                holder.bind(user, selectionListener, selectedUsers.contains(user))
            } else super.onBindViewHolder(holder, i)
        } else
            super.onBindViewHolder(holder, i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        if (i == 7) {
            return SectionViewHolder(inflater.inflate(R.layout.section_item, parent, false))
        } else if (selectable)
            return if (i == 1221) {
                val v = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.user_group_item, parent, false)
                UserViewHolder(v, glide)
            } else
                super.onCreateViewHolder(parent, i)
        else return super.onCreateViewHolder(parent, i)
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it change which checkboxes
     * appear checked at the next bind.
     */
    fun getSelectedUsers() = selectedUsers

    /**
     * Does not notify; rows already created keep their old view type until the list is rebound.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

}
