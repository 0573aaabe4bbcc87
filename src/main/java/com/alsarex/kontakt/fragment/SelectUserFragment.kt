/*
 * Shows a screen for picking one or several VK users: the signed-in user's friends, filtered by
 * the search text and sex, followed by pages of global user search results. Settings come from the
 * fragment arguments, and sex, watching and group are also restored from saved state. requestPage
 * treats a null page as the first page. It rebuilds the list from the cached FriendSectioner
 * friends, loading them first through LoadUsersCallback when they are not cached yet, then appends
 * global search pages through fetchUsers. Each successful fetchUsers call hands back the next
 * offset as the page token. A tap returns one user to the calling activity, while the OK action
 * returns the checked users when group selection is on.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.UserListAdapter
import app.data.FriendSectioner
import app.kontakt.extensions.getToolbarColor
import app.util.SectionItem
import app.vk.api.FriendsApi
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlin.jvm.internal.Ref
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class SelectUserFragment : RefreshListFragment<User>() {

    /**
     * Sex filter passed both to local friend filtering and to global search; it is 0 unless the
     * arguments or saved state give a value.
     */
    private var sex: Int = 0
    /**
     * When set, a tapped user found in the cached friends list is returned with friend_status
     * forced to 3.
     */
    private var watching: Boolean = false
    /**
     * Turns on multi-selection in the adapter and makes the OK action return the selected users
     * instead of just finishing.
     */
    private var group: Boolean = false
    /**
     * Ids to pre-check once friends are available; it is set to null after first use so later
     * refreshes do not add them again.
     */
    private var preselectedUsers: ArrayList<Int>? = null
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarSearchView: EditText
    private lateinit var mSearchClearButton: ImageView
    /**
     * Trimmed text of the search field; fetchUsers compares it with the query captured at request
     * time to drop stale responses.
     */
    private var searchQuery: String = ""
    /**
     * When false, only friends are listed and global search pages are never requested.
     */
    private var showSearch: Boolean = true
    private var menu: Menu? = null
    override fun getLayoutResId(): Int = R.layout.fragment_search_container

    /**
     * Reapplies the toolbar colour on every resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    /**
     * Only sex, watching and group are saved; preselectedUsers and showSearch are read again from
     * the arguments in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_SEX, sex)
        outState.putBoolean(ARG_WATCHING, watching)
        outState.putBoolean(ARG_GROUP, group)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_SEX)) sex = it.getInt(ARG_SEX)
            if (it.containsKey(ARG_WATCHING)) watching = it.getBoolean(ARG_WATCHING, false)
            if (it.containsKey(ARG_GROUP)) group = it.getBoolean(ARG_GROUP, false)
            if (it.containsKey(ARG_PRESELECTED)) preselectedUsers = it.getIntegerArrayList(ARG_PRESELECTED)
            if (it.containsKey(ARG_SHOW_SEARCH)) showSearch = it.getBoolean(ARG_SHOW_SEARCH)
        }
        // Saved state is applied after the arguments, so saved values take precedence over the
        // original arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_SEX)) sex = savedInstanceState.getInt(ARG_SEX)
            if (savedInstanceState.containsKey(ARG_WATCHING)) watching = savedInstanceState.getBoolean(ARG_WATCHING)
            if (savedInstanceState.containsKey(ARG_GROUP)) group = savedInstanceState.getBoolean(ARG_GROUP)
        }
        // Stays true when an adapter already exists, so the initial refresh at the end is skipped
        // and the current items are kept.
        var scrollToBottom = true

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }
        if (adapter == null) {
            adapter = UserListAdapter(Glide.with(this))
                    .also {
                        it.setClickListener(object : UsersView.CombinedListener {
                            override fun onUserClick(view: View, user: User?) {
                                if (watching && user != null) {
                                    // A status of 3 is left as is; otherwise a matching id in the
                                    // cached friends list upgrades it to 3 before the user is
                                    // returned.
                                    if (user.friend_status != 3) {
                                        val pos = FriendSectioner.friends
                                                .indexOfFirst { it.id == user.id }

                                        if (pos >= 0) { // is in friends
                                            user.friend_status = 3
                                        }
                                    }
                                }
                                returnUser(user)
                            }
                        })
                    }
                    .also {
                        it.setSelectable(group)
                    }
            scrollToBottom = false
        }
        // The adapter and scroll listener are attached only when the RecyclerView has no adapter,
        // so load-more listeners are not stacked.
        if (recyclerView!!.adapter == null) {
            recyclerView!!.adapter = adapter as UserListAdapter

            recyclerView!!.addOnScrollListener(LoadMoreListener(this, layoutManager))
        }
        // Matches the clear button to any text already in the field before the watcher is
        // attached.
        if (!TextUtils.isEmpty(mToolbarSearchView.text.toString())) {
            mSearchClearButton.visibility = View.VISIBLE
        } else {
            mSearchClearButton.visibility = View.GONE
        }
        mToolbarSearchView.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Each edit stores the trimmed text and restarts loading from the first page; the
            // clear button follows the raw text, so a field of only spaces shows it while the
            // query is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchQuery = s.trim().toString()
                if (!TextUtils.isEmpty(s)) {
                    mSearchClearButton.visibility = View.VISIBLE
                } else {
                    mSearchClearButton.visibility = View.GONE
                }
                refresh()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        mToolbarSearchView.hint = getString(R.string.search)
        // Clearing the field fires onTextChanged, which empties the query and refreshes.
        mSearchClearButton.setOnClickListener {
            mToolbarSearchView.setText("")
        }
        // A freshly created adapter needs its first load
        if (!scrollToBottom) {
            refresh()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? UserListAdapter)?.run {
            // Binds the adapter's image loading to this fragment instance.
            setGlide(Glide.with(this@SelectUserFragment))
        }
    }

    /**
     * Enables the options menu and restores the same three values that onViewCreated restores
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_SEX)) sex = savedInstanceState.getInt(ARG_SEX)
            if (savedInstanceState.containsKey(ARG_WATCHING)) watching = savedInstanceState.getBoolean(ARG_WATCHING)
            if (savedInstanceState.containsKey(ARG_GROUP)) group = savedInstanceState.getBoolean(ARG_GROUP)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.select_user_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * The lateinit toolbar and search views are looked up here because onViewCreated uses them;
     * the base class must return a non-null view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        mToolbar = view!!.findViewById(R.id.toolbar)
        mToolbarSearchView = view.findViewById(R.id.search_view)
        mSearchClearButton = view.findViewById(R.id.search_clear)
        return view
    }

    /**
     * A null page rebuilds the list from friends and starts global search at offset 0. Any other
     * page is the offset string from the previous success, so "50" asks for results 50 to 99.
     */
    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        var offset = 0
        if (page != null && adapter != null && adapter is UserListAdapter) {
            offset = page.toInt()
        }
        val userAdapter = adapter as UserListAdapter
        if (page == null) {
            userAdapter.items.clear()

            // Friends are fetched over the network only until FriendSectioner is marked loaded;
            // after that each first page filters the cached list locally.
            if (!FriendSectioner.isLoaded()) {
                FriendsApi.getFriendsSorted(APIManager.getUserId(), false,
                        LoadUsersCallback(userAdapter, this, page, Ref.IntRef().apply { element = offset }, callback))
            } else {
                FriendSectioner.filterFriends(searchQuery, sex, userAdapter.items)
                if (showSearch) {
                    fetchUsers(page, offset, 50, callback)
                } else {
                    onLoadComplete()
                }
                // Preselected ids are applied here only when friends were already cached;
                // otherwise LoadUsersCallback applies them.
                preselectedUsers?.also {
                    userAdapter.getSelectedUsers().addAll(filterUsersByIds(it))
                    preselectedUsers = null
                }
            }
        } else {
            if (showSearch) {
                fetchUsers(page, offset, 50, callback)
            } else {
                onLoadComplete()
            }
        }
    }

    /**
     * Every item, handled or not, reports the event as consumed. Outside group mode, OK finishes
     * without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
            }
            R.id.action_ok -> {
                (adapter as? UserListAdapter)?.also {
                    if (group) {
                        returnUsers(it.getSelectedUsers())
                    } else {
                        activity?.finish()
                    }
                }
            }
            R.id.action_search -> {
                refresh()
            }
        }
        return true
    }

    /**
     * A non-null user gives RESULT_OK with the user as an extra; null gives RESULT_CANCELED. The
     * activity finishes in both cases.
     */
    private fun returnUser(user: User?) {
        user?.also {
            Intent().apply {
                this.putExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user", user)
            }?.also {
                activity?.setResult(Activity.RESULT_OK, it)
            }
        } ?: also {
            activity?.setResult(Activity.RESULT_CANCELED)
        }
        activity?.finish()
    }

    /**
     * Returns the list under ARG_USERS_GROUP, or RESULT_CANCELED when it is null or empty; the
     * activity finishes either way.
     */
    private fun returnUsers(list: VKList<User>?) {
        list
                .takeIf { !list.isNullOrEmpty() }
                ?.also {
                    Intent().apply {
                        this.putExtra(ARG_USERS_GROUP, list)
                    }?.also {
                        activity?.setResult(Activity.RESULT_OK, it)
                    }
                } ?: also {
            activity?.setResult(Activity.RESULT_CANCELED)
        }
        activity?.finish()
    }

    private fun fetchUsers(page: String?, offset: Int, limit: Int, callback: VKApiCallback<in String>?) {
        // Query and sex are captured so the response can be checked against the query current when
        // it arrives.
        val query = this.searchQuery
        val sex = this.sex
        VKUsers.searchUsers(query, 0, offset, limit,
                "first_name,photo_400_orig,photo_id,online,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,friend_status,is_hidden_from_feed",
                null, null, null, null, null, null, null, null, sex,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                callback = object : VKApiCallback<VKApiGetListUsersResponse> {
                    override fun success(result: VKApiGetListUsersResponse) {
                        // A response for an outdated query is dropped without calling back,
                        // because the edit that changed the query also started a refresh.
                        if (query != this@SelectUserFragment.searchQuery) return
                        isEndReached = false
                        val users = result.items

                        (adapter as? UserListAdapter)?.run {
                            // An empty page ends paging; a non-empty first page gets a
                            // global-search section header before its users.
                            if (users.size == 0) {
                                isEndReached = true
                            } else if (page == null) {
                                // First page
                                context?.run {
                                    items.add(SectionItem(getString(R.string.search_global)))
                                }
                            }
                            items.addAll(users)
                            // The cap counts every row, friends and headers included, so with 20
                            // friends and one header paging stops after 979 search results.
                            if (items.size >= 1000) {
                                isEndReached = true
                            }

                            // The next page token is the offset plus the fixed page size, so
                            // offset 50 gives "100".
                            callback?.success((offset + 50).toString())
                            return
                        }
                        // Reached only when the adapter is not a UserListAdapter; the caller gets
                        // a failure with code -5.
                        var args: Bundle = Bundle.EMPTY
                        callback?.fail(VKApiExecutionException(-5, "SelectUserFragment", false,
                                "Произошла ошибка", args))
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // A failed search stops further load-more requests.
                        isEndReached = true
                        callback?.fail(error)
                    }
                }
        )
    }

    /**
     * Completes a first-page friends request, then carries on as requestPage would: global search
     * from offsetRef, or immediate completion when search is off.
     */
    class LoadUsersCallback(
            private val adapter: UserListAdapter?,
            private val fragment: SelectUserFragment,
            private val page: String?,
            private val offsetRef: Ref.IntRef,
            private val callback: VKApiCallback<in String>?) : VKApiCallback<VKApiGetListUsersResponse?> {
        override fun success(result: VKApiGetListUsersResponse?) {
            val users = result!!.items
            adapter?.run {
                items.clear()
                // The shared friends cache is replaced as a whole and marked loaded, so later
                // first pages skip the network request.
                FriendSectioner.friends.clear()
                FriendSectioner.friends.addAll(users)
                FriendSectioner.setLoaded(true)
                fragment.preselectedUsers?.also {
                    getSelectedUsers().addAll(fragment.filterUsersByIds(it))
                    fragment.preselectedUsers = null
                }
                // Only the friends that pass the query and sex, as on a later refresh
                FriendSectioner.filterFriends(fragment.searchQuery, fragment.sex, items)
            }
            if (fragment.showSearch) {
                fragment.fetchUsers(page, offsetRef.element, 50, callback)
            } else {
                fragment.onLoadComplete()
            }
        }

        /**
         * After a failure the cache stays unloaded, so the next first page retries it; this load
         * still moves on to global search or completion.
         */
        override fun fail(error: VKApiExecutionException) {
            if (fragment.showSearch) {
                fragment.fetchUsers(page, offsetRef.element, 50, callback)
            } else {
                fragment.onLoadComplete()
            }
        }
    }

    /**
     * The layout manager must be a LinearLayoutManager, or the cast throws when the listener is
     * created.
     */
    class LoadMoreListener(private val fragment: SelectUserFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // The page number and item count from the scroll listener are ignored; the fragment's
            // own load decides what comes next.
            fragment.load(true)
        }

    }

    /**
     * Keeps cached friends whose id is listed, in friends-list order; ids not among friends are
     * dropped, and a repeated id adds its user only once.
     */
    private fun filterUsersByIds(ids: List<Int>): List<User> {
        val iterator = FriendSectioner.friends.iterator()
        val result = ArrayList<User>()
        iterator.forEach {
            if (ids.contains(it.id)) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * These keys serve both as argument keys and as saved-state keys; ARG_USERS_GROUP is the
     * result extra for group selection.
     */
    companion object {
        const val ARG_SEX = "SelectUserActivity.sex"
        const val ARG_WATCHING = "SelectUserActivity.watching"
        const val ARG_GROUP = "SelectUserActivity.group"
        const val ARG_PRESELECTED = "SelectUserActivity.preselected_users"
        const val ARG_USERS_GROUP = "SelectUserActivity.users_group"
        const val ARG_SHOW_SEARCH = "SelectUserActivity.show_search"
    }
}
