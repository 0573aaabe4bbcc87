/*
 * Lists users for a privacy setting, with a header row first, one UsersView row per user and a
 * footer row last. Positions map as 0 to header, itemCount − 1 to footer and everything between to
 * users[position − 1]. getItemViewType and onBindViewHolder must keep that same mapping, because
 * binding casts holders by position. The user list is exposed directly through getUsers, and
 * neither the setters nor that list notify the adapter of changes.
 */
package com.alsarex.kontakt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.getSelectedColor

class PrivacyUsersAdapter(private val glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var allowed = false
    private var userSelectionListener: UsersView.MoreClickListener? = null
    private var selectFriendsListener: OnSelectFriendsListener? = null
    private val users = arrayListOf<User>()

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_FOOTER = 2
    }

    /**
     * Two fixed rows, so an empty user list still shows the header and footer.
     */
    override fun getItemCount(): Int {
        return 2 + users.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> VIEW_TYPE_HEADER
            // With no users, itemCount − 1 is 1, so position 1 is the footer.
            position == itemCount - 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> createHeaderHolder(parent)
            VIEW_TYPE_FOOTER -> createFooterHolder(parent)
            else -> createUserHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Matched on position rather than holder type, so the casts depend on the same layout as
        // getItemViewType.
        when (position) {
            0 -> (holder as HeaderViewHolder).bind(allowed)
            itemCount - 1 -> (holder as FooterViewHolder).bind(selectFriendsListener)
            else -> (holder as CommonUserAdapter.ItemViewHolder).run { view.setOnMoreClickListener(userSelectionListener); view.bindUser(users[position - 1], glide) }
        }
    }

    private fun createFooterHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.privacy_local_settings_users_list_layout, parent, false)
        view.isClickable = true
        view.isFocusable = true
        return FooterViewHolder(view, parent.context)
    }

    private fun createHeaderHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.privacy_local_settings_header_layout, parent, false)
        return HeaderViewHolder(view, parent.context)
    }

    private fun createUserHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = UsersView(parent.context)
        view.isClickable = true
        view.isFocusable = true
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return CommonUserAdapter.ItemViewHolder(view, glide)
    }



    /**
     * Returns the live backing list; callers that change it must refresh the adapter themselves.
     */
    fun getUsers(): ArrayList<User> { return users }

    fun setAllowed(allowed: Boolean) { this.allowed = allowed }

    fun setUserSelectionListener(userSelectionListener: UsersView.MoreClickListener?) { this.userSelectionListener = userSelectionListener }

    fun setSelectFriendsListener(selectFriendsListener: OnSelectFriendsListener?) { this.selectFriendsListener = selectFriendsListener }


    class FooterViewHolder(private val view: View, private val context: Context) : RecyclerView.ViewHolder(view) {
        private val selectFriendTextView = view.findViewById<AppCompatTextView>(R.id.selectFriends)

        /**
         * Only the listener passed at bind time is used; setting a new one needs a rebind to take
         * effect.
         */
        fun bind(selectFriendsListener: OnSelectFriendsListener?) {
            view.setOnClickListener { onSelectFriendsClick(selectFriendsListener, this, it) }
        }

        private fun onSelectFriendsClick(selectFriendsListener: OnSelectFriendsListener?,
                                         holder: FooterViewHolder,
                                         v: View
        ) { selectFriendsListener?.onClick(holder.selectFriendTextView) }
    }

    class HeaderViewHolder(private val view: View, private val context: Context) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<AppCompatTextView>(R.id.titleAllowedOrExcluded)

        fun bind(allowed: Boolean) {
            // The allowed flag chooses between the allowed and forbidden captions, tinted with the
            // selected color.
            title.text = if (allowed) context.getString(R.string.allowed_text) else context.getString(R.string.forbidden_text)
            title.setTextColor(view.context.getSelectedColor())
        }
    }

    interface OnSelectFriendsListener { fun onClick(view: View) }
}
