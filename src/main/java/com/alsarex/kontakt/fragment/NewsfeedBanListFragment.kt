/*
 * Shows a single-page list of the users and groups returned by NewsfeedApi.getBannedUsers, and
 * lets each be removed through a popup menu that calls NewsfeedApi.updateBan. Loading goes through
 * the loadPageData override, which refills the items of a CommonUserAdapter. onViewCreated creates
 * that adapter once, attaches it to the recycler view and starts the first reload. Row taps reach
 * BanItemClickListener, whose menu listeners make the API call; on success, removeUser or
 * removeGroup drops the matching row and notifies the adapter.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import api.APIManager.ActionCallback as ApiCallback
import app.vk.api.NewsfeedApi
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGroupUserListsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner

class NewsfeedBanListFragment : CommonScrollableFragment<VKApiOwner>() {

    /**
     * Filled by ButterKnife.bind in onViewCreated, so it must not be read before the view exists;
     * onResume runs after that point.
     */
    @BindView(R.id.toolbar)
    internal lateinit var mToolbar: Toolbar

    /**
     * Re-reads the toolbar color on every resume, so a theme color changed while the fragment was
     * paused is applied when it returns.
     */
    override fun onResume() {
        super.onResume()
        this.context?.let {
            mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getAdapter() as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)

        // Only an AppCompatActivity host gets the toolbar as its action bar, with the up button
        // and the banned-list title; other hosts keep just the colored toolbar.
        if (activity is AppCompatActivity) {
            val activity = activity as AppCompatActivity
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeButtonEnabled(true)
                it.title = activity.getString(R.string.newsfeed_banned)
            }
        }

        val context = context
        if (context != null) {
            mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(context))
        }

        // Captured before the adapter is created, so reload runs only when this call made the
        // adapter; a view recreated over an existing adapter keeps its rows without a new request.
        val isFirstAdapterLoad = getAdapter() == null
        if (getAdapter() == null) {
            setAdapter(CommonUserAdapter(Glide.with(this)))
            // The cast on the next line smart-casts it, so setMoreClickListener can be called; a
            // different adapter type would throw here.
            getAdapter().let {
                (it as CommonUserAdapter)
                it.setMoreClickListener(BanItemClickListener())
            }
        }
        (getRecyclerView())?.let {
            // Attaches the adapter only when the recycler view has none, so an adapter already set
            // is not replaced.
            if (it.adapter == null) {
                it.adapter = getAdapter()
            }
        }
        if (isFirstAdapterLoad) {
            reload()
        }
    }

    override fun loadPageData(offset: String?, callback: VKApiCallback<in String>) {
        // Only the first page is ever requested: any non-null offset fails at once with code -7,
        // so the list never pages.
        if (offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "NewsfeedBanListFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        NewsfeedApi.getBannedUsers(object : VKApiCallback<VKApiGroupUserListsResponse> {
            override fun success(result: VKApiGroupUserListsResponse) {
                // The whole list arrives in one response, so paging is switched off before the
                // items are filled.
                setHasMore(false)
                val adapter = getAdapter() as? CommonUserAdapter
                if (adapter != null) {
                    // Clearing first makes a reload replace the rows instead of appending.
                    // Profiles come before groups, and the success value is the total count as a
                    // string, e.g. 3 profiles and 2 groups give "5".
                    adapter.items.clear()
                    adapter.items.addAll(result.profiles)
                    adapter.items.addAll(result.groups)
                    callback?.success((result.profiles.size + result.groups.size).toString())
                } else {
                    // Reached when there is no adapter or it is not a CommonUserAdapter; reported
                    // as code -5.
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "NewsfeedBanListFragment",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                }
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_blacklist
    }

    inner class BanItemClickListener : UsersView.MoreClickListener() {
        override fun onUserClick(view: View, user: User) {
            val menu = PopupMenu(context, view)
            menu.inflate(R.menu.newsfeed_ban_menu)
            // The more_disable entry is hidden, so the only item the listeners act on is
            // more_enable.
            menu.menu.findItem(R.id.more_disable).isVisible = false
            menu.setOnMenuItemClickListener(UserMenuListener(user, view))
            menu.show()
        }

        override fun onGroupClick(view: View, group: Group) {
            val menu = PopupMenu(context, view)
            menu.inflate(R.menu.newsfeed_ban_menu)
            menu.menu.findItem(R.id.more_disable).isVisible = false
            menu.setOnMenuItemClickListener(GroupMenuListener(group, view))
            menu.show()
        }

        inner class GroupMenuListener(
            private val group: Group,
            private val view: View
        ) : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.more_enable -> {
                        // On success the callback drops this group's row; any other menu item id
                        // does nothing.
                        NewsfeedApi.updateBan(true, groupId = group.id, callback = GroupEnableCallback())
                    }
                } // when
                // Returning false reports the click as not consumed.
                return false
            }
            inner class GroupEnableCallback : ApiCallback() {
                /**
                 * The base handler runs first; the toast is shown only while the fragment has a
                 * context, and it falls back to a generic message when the exception is null.
                 */
                override fun onError(e: VKApiExecutionException?) {
                    super.onError(e)
                    context?.let {
                        Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onSuccess() {
                    removeGroup(group)
                    context?.let {
                        Toast.makeText(it, view.context.getString(R.string.newsfeed_enabled), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        inner class UserMenuListener(
            private val user: User,
            private val view: View
        ) : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.more_enable -> {
                        // The user id is passed positionally, whereas the group branch names
                        // groupId.
                        NewsfeedApi.updateBan(true, user.id, callback = UserEnableCallback())
                    }
                } // when
                return false
            }
            inner class UserEnableCallback : ApiCallback() {
                override fun onError(e: VKApiExecutionException?) {
                    super.onError(e)
                    context?.let {
                        Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onSuccess() {
                    removeUser(user)
                    context?.let {
                        Toast.makeText(it, view.context.getString(R.string.newsfeed_enabled), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Removes only the first item that is a User with the same id. For items [User 1, User 2,
     * Group 2], removeUser(id 2) finds position 1 and leaves Group 2, since the type check comes
     * first. If nothing matches, nothing changes.
     */
    private fun removeUser(user: User?) {
        if (user == null) return
        // Unchecked cast: this throws if the adapter is not a CommonUserAdapter.
        val adapter = (getAdapter() as CommonUserAdapter)
        var position = -1
        for (i in 0 until adapter.items.size) {
            if (adapter.items[i] is User && (adapter.items[i] as User).id == user.id) {
                position = i
                break
            }
        }
        if (position >= 0) {
            adapter.items.removeAt(position)
            // notifyItemRemoved updates just that row instead of rebinding the whole list.
            adapter.notifyItemRemoved(position)
        }
    }

    /**
     * Mirrors removeUser but matches only Group items, so a User with the same id is left in
     * place.
     */
    private fun removeGroup(group: Group?) {
        if (group == null) return
        val adapter = (getAdapter() as CommonUserAdapter)
        var position = -1
        for (i in 0 until adapter.items.size) {
            if (adapter.items[i] is Group && (adapter.items[i] as Group).id == group.id) {
                position = i
                break
            }
        }
        if (position >= 0) {
            adapter.items.removeAt(position)
            adapter.notifyItemRemoved(position)
        }
    }

    companion object

}
