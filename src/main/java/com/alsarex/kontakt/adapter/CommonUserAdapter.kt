package com.alsarex.kontakt.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.kontakt.extensions.getSelectedColor
import app.vk.api.FriendsApi
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter.EmptyHolder
import com.alsarex.kontakt.adapter.FeedPostAdapter.LoadingHolder
import com.alsarex.kontakt.model.BirthdayUser
import com.alsarex.kontakt.model.DescriptionGroup
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.GroupBanned
import com.alsarex.kontakt.model.InvitedGroup
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.RequestGroupUser
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.RequestManager
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiCommunityFull
import java.lang.ref.WeakReference
import ui.callback.ActionCallback
import ui.callback.GroupListeners
import ui.callback.ResultCallback
import ui.callback.UserListeners

/**
 * Adapter over the people-like lists (users, groups, links, products, notes, requests, invites,
 * bans), every item drawn by one UsersView row, plus a footer row while loading or empty.
 * addedFlags and requestedFlags are index-aligned with items and record the row's action state.
 */
open class CommonUserAdapter(glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField var glide: RequestManager = glide
    @JvmField val items: MutableList<Any> = ArrayList()
    @JvmField val addedFlags: MutableList<Boolean> = ArrayList()
    @JvmField val requestedFlags: MutableList<Boolean> = ArrayList()
    @JvmField var moreClickListener: UsersView.MoreClickListener? = null
    @JvmField var contentListener: WeakReference<ResultCallback>? = null
    @JvmField var loading = false
    @JvmField var empty = false

    private var addFriendMode = false
    private var removeFriendMode = false
    private var listener: UsersView.CombinedListener = GlideRecyclerAdapter.AdapterClickListener()

    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_LOADING = 3
        private const val TYPE_EMPTY = 8
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun isListEmpty(): Boolean = items.isEmpty()

    open fun isEnabled(position: Int): Boolean = position < items.size

    override fun getItemCount(): Int = items.size + if (loading || empty) 1 else 0

    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) return if (loading) TYPE_LOADING else TYPE_EMPTY
        return TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> LoadingHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_loading_item, parent, false))
            TYPE_EMPTY -> EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false))
            else -> {
                val userView = UsersView(parent.context)
                userView.isClickable = true
                userView.isFocusable = true
                userView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                ItemViewHolder(userView, glide)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingHolder) {
            holder.progressBar?.isIndeterminate = true
            holder.progressBar?.indeterminateDrawable?.setColorFilter(holder.itemView.context.getSelectedColor(), PorterDuff.Mode.MULTIPLY)
            return
        }
        if (holder is EmptyHolder) {
            holder.messageView.text = holder.messageView.context.getString(R.string.empty_list)
            return
        }
        if (holder !is ItemViewHolder || position >= items.size) return
        holder.glide = glide
        holder.view.setOnMoreClickListener(moreClickListener)
        val added = addedFlags.getOrNull(position) ?: false
        val requested = requestedFlags.getOrNull(position) ?: false
        when (val item = items[position]) {
            is RequestGroupUser -> holder.view.bindRequestGroupUser(item, added, requested, glide, RequestCallbacks(item, position))
            is User -> when {
                addFriendMode -> holder.view.bindFriendRequest(item, added, requested, glide, FriendRequestCallbacks(position))
                removeFriendMode -> holder.view.bindFriendCancel(item, requested, glide, FriendRequestCallbacks(position))
                else -> holder.bindUserClickable(item, listener)
            }
            is InvitedGroup -> holder.view.bindInvitedGroup(item, added, requested, glide, InviteCallbacks(position))
            is DescriptionGroup -> {
                holder.view.bindDescriptionGroup(item, glide)
                holder.view.setOnClickListener { listener.onGroupClick(it, item) }
            }
            is Group -> {
                holder.view.bindGroup(item, glide)
                holder.view.setOnClickListener { listener.onGroupClick(it, item) }
            }
            is GroupBanned -> {
                holder.view.bindBanned(item, glide)
                holder.view.setOnClickListener { v -> item.profile?.let { listener.onUserClick(v, it) } ?: item.group?.let { listener.onGroupClick(v, it) } }
            }
            is BirthdayUser -> {
                holder.view.bindBirthdayUser(item, glide)
                holder.view.setOnClickListener { listener.onUserClick(it, item.user) }
            }
            is Product -> holder.view.bindProduct(item, glide)
            is Note -> holder.view.bindNote(item, glide)
            is FavouriteLink -> {
                holder.view.bindFavouriteLink(item, glide)
                holder.view.setOnClickListener { listener.onFavouriteLinkClick(it, item) }
            }
            is Link -> {
                holder.view.bindLink(item, glide)
                holder.view.setOnClickListener { listener.onLinkClick(it, item) }
            }
            is VKApiCommunityFull.Contact -> holder.bindContact(item, listener)
            is VKApiCommunityFull.Link -> holder.bindVkLink(item, listener)
        }
    }

    /**
     * Approve and decline of a join request; the flag is set before the row is told, so a rebind
     * shows the same result.
     */
    private inner class RequestCallbacks(private val request: RequestGroupUser, private val position: Int) : UserListeners {
        override fun onUserClick(user: User, callback: ActionCallback) {
            GroupsApi.approveRequest(request.groupId, user.id, FlagCallback(addedFlags, position, callback))
        }

        override fun onUserAction(user: User, callback: ActionCallback) {
            GroupsApi.removeUser(request.groupId, user.id, FlagCallback(requestedFlags, position, callback))
        }
    }

    private inner class InviteCallbacks(private val position: Int) : GroupListeners {
        override fun onGroupClick(group: Group, callback: ActionCallback) {
            GroupsApi.join(group.id, callback = FlagCallback(addedFlags, position, callback))
        }

        override fun onGroupAction(group: Group, callback: ActionCallback) {
            GroupsApi.leave(group.id, FlagCallback(requestedFlags, position, callback))
        }
    }

    /**
     * Accepting adds the user as a friend; hiding and cancelling delete the request.
     */
    private inner class FriendRequestCallbacks(private val position: Int) : UserListeners {
        override fun onUserClick(user: User, callback: ActionCallback) {
            FriendsApi.addFriend(user.id, callback = FriendCallback(addedFlags, position, callback))
        }

        override fun onUserAction(user: User, callback: ActionCallback) {
            FriendsApi.deleteFriend(user.id, FriendCallback(requestedFlags, position, callback))
        }
    }

    private inner class FlagCallback(
        private val flags: MutableList<Boolean>,
        private val position: Int,
        private val callback: ActionCallback
    ) : APIManager.ActionCallback() {
        private val item = items.getOrNull(position)

        override fun onSuccess() {
            val index = items.indexOfFirst { it === item }
            if (index in 0 until flags.size) flags[index] = true
            callback.onSuccess()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            callback.onCancel()
        }
    }

    private inner class FriendCallback(
        private val flags: MutableList<Boolean>,
        private val position: Int,
        private val callback: ActionCallback
    ) : VKApiCallback<Boolean> {
        private val item = items.getOrNull(position)

        override fun success(result: Boolean) {
            val index = items.indexOfFirst { it === item }
            if (index in 0 until flags.size) flags[index] = true
            callback.onSuccess()
        }

        override fun fail(error: VKApiExecutionException) {
            callback.onCancel()
        }
    }

    class ItemViewHolder(val view: UsersView, var glide: RequestManager) : RecyclerView.ViewHolder(view) {

        fun bindUserClickable(user: User, listener: UsersView.CombinedListener) {
            view.bindUserCard(user, glide)
            view.setOnClickListener { listener.onUserClick(it, user) }
            view.setOnLongClickListener { listener.onUserLongClick(it, user) }
        }

        fun bindContact(contact: VKApiCommunityFull.Contact, listener: UsersView.CombinedListener) {
            view.bindContact(contact, glide)
            view.setOnClickListener { (contact.user as? User)?.let { user -> listener.onUserClick(it, user) } }
        }

        fun bindVkLink(link: VKApiCommunityFull.Link, listener: UsersView.CombinedListener) {
            view.bindCommunityLink(link, glide)
            view.setOnClickListener { listener.onCommunityLinkClick(it, link) }
        }
    }

    fun getItems(): MutableList<Any> = items

    fun setGlide(glide: RequestManager) {
        this.glide = glide
    }

    fun setMoreClickListener(listener: UsersView.MoreClickListener?) {
        moreClickListener = listener
    }

    fun setClickListener(listener: UsersView.CombinedListener) {
        this.listener = listener
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setEmpty(empty: Boolean) {
        this.empty = empty
    }

    fun setAddFriendMode(mode: Boolean) {
        addFriendMode = mode
    }

    fun setRemoveFriendMode(mode: Boolean) {
        removeFriendMode = mode
    }

    /**
     * Removes the first row showing this user (a user, a ban or a join request), with its flags.
     */
    fun removeUser(user: User) {
        removeAt(items.indexOfFirst {
            (it as? User)?.id == user.id || (it as? GroupBanned)?.profile?.id == user.id || (it as? RequestGroupUser)?.user?.id == user.id
        })
    }

    fun removeGroup(group: Group) {
        removeAt(items.indexOfFirst { (it as? Group)?.id == group.id || (it as? GroupBanned)?.group?.id == group.id })
    }

    private fun removeAt(index: Int) {
        if (index < 0) return
        items.removeAt(index)
        if (index < addedFlags.size) addedFlags.removeAt(index)
        if (index < requestedFlags.size) requestedFlags.removeAt(index)
        notifyItemRemoved(index)
    }
}
