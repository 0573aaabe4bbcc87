/*
 * Shows a user's friend list as a sectioned list with sticky headers, loading the whole list in
 * one request and then sorting and sectioning it on the IO dispatcher before the rows are swapped
 * into the adapter on the main thread. When userId equals the signed-in account, the data goes
 * through the shared FriendSectioner lists and birthdays, and the friend-request counter is filled
 * in. For any other user, it uses the fragment's own three lists. Setup runs only once both the
 * view exists and the tab is visible. Long-press menus delete friends, and live online and offline
 * events patch ProfileCache and the matching row in place.
 */
package app.requests

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import api.APIManager
import com.alsarex.kontakt.activity.BirthdaysActivity
import com.alsarex.kontakt.activity.FriendsMutualActivity
import com.alsarex.kontakt.activity.FriendsOnlineActivity
import com.alsarex.kontakt.activity.FriendsRequestsActivity
import com.alsarex.kontakt.activity.FriendsSuggestionsActivity
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import app.adapter.FriendsHeaderAdapter
import app.data.AccountCountersCache
import app.data.FriendSectioner
import app.data.ProfileCache
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import app.kontakt.extensions.getFriendsSortType
import app.kontakt.extensions.openSearchFriendsGroups
import app.kontakt.extensions.startActivityWithParcelables
import app.kontakt.extensions.startFragmentActivity
import app.kontakt.extensions.startFragmentActivityWithInts
import app.settings.RefreshListFragment
import app.util.AppUtils
import app.vk.api.FriendsApi
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.dialogs.MenuItem
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.UpdateUnreadAnswersCounterEvent
import com.alsarex.kontakt.events.UpdateUnreadFriendsCounterEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKList
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import menu.TabMenuHandler
import ui.callback.PostActionListener
import ui.callback.RefreshListener
import java.lang.ref.WeakReference

/**
 * Serves as the header adapter's action listener, which the adapter holds weakly, as the
 * bottom-sheet listener for the friend menu, and as the tab menu handler; here onEdit, onLike,
 * onDelete, onShare and onReport each open a friends screen.
 */
class FriendsTabFragment : RefreshListFragment<User>(),
    PostActionListener,
    RefreshListener,
    RecyclerBottomSheetDialog.ItemSelectedListener,
    TabMenuHandler {

    /**
     * Zero means not yet read; setupRecycler fills it from ARG_USER, and comparing it with
     * APIManager.getUserId() picks own-profile mode everywhere in this class.
     */
    private var userId: Int = 0
    /**
     * Remembers the last value passed to setMenuVisibility, so onViewCreated can run the setup
     * that was skipped when visibility arrived before the view.
     */
    private var isVisible = false

    /**
     * Used only for another user's list: the raw response goes here, sortFriends then fills
     * otherItems, and buildFriendSections turns otherItems into allItems, whose rows may mix
     * headers and users.
     */
    private var friendsItems = arrayListOf<User>()
    private var otherItems = arrayListOf<User>()
    private var allItems = arrayListOf<Any>()
    /**
     * Passed to the adapter on every setupRecycler call; the click handlers open the user or group
     * screen with the clicked object as a parcelable extra.
     */
    private val itemListener: UsersView.CombinedListener = object : UsersView.CombinedListener {
        override fun onUserClick(view: View, user: User?) {
            view.context?.startActivityWithParcelables(
                UserActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.user" to user)
            )
        }

        override fun onGroupClick(view: View, group: Group?) {
            view.context?.startActivityWithParcelables(
                GroupActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group)
            )
        }

        override fun onGroupLongClick(
            view: View,
            group: Group?
        ): Boolean {
            // The group, link and favourite-link handlers only call the interface's default
            // bodies.
            return super.onGroupLongClick(
                view,
                group
            )
        }

        override fun onCommunityLinkClick(
            view: View,
            link: VKApiCommunityFull.Link?
        ) {
            super.onCommunityLinkClick(
                view,
                link
            )
        }

        override fun onLinkClick(view: View, link: Link?) {
            super.onLinkClick(
                view,
                link
            )
        }

        override fun onFavouriteLinkClick(view: View, link: FavouriteLink?) {
            super.onFavouriteLinkClick(
                view,
                link
            )
        }

        override fun onUserLongClick(
            view: View,
            user: User?
        ): Boolean {
            // The delete menu is offered only on the signed-in account's own list; returning false
            // elsewhere leaves the long press unconsumed.
            if (APIManager.getUserId() == userId) {
                showUserMenu(view, user)
                return true
            }
            return false
        }

    }
    /**
     * Main-thread scope for load and re-sort jobs; each job awaits its IO block before touching
     * the adapter, and onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val uiDispatcher = Dispatchers.Main
    private val ioDispatcher = Dispatchers.IO
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    private fun setupRecycler() {
        val args = arguments
        // userId is taken from the arguments only while it is still zero, so repeated setup calls
        // keep the first value.
        if (args != null && userId == 0 && args.containsKey(ARG_USER))
            userId = args.getInt(ARG_USER)
        layoutManager = StickyHeadersLinearLayoutManager<FriendsHeaderAdapter>(activity)
        // The adapter survives repeated setup calls; refresh() runs only when it is first created,
        // so showing the tab again does not reload the list.
        val isNewAdapter = adapter == null
        if (isNewAdapter)
            adapter = FriendsHeaderAdapter(Glide.with(this))

        (adapter as? FriendsHeaderAdapter)?.listener = WeakReference(this)
        (adapter as? FriendsHeaderAdapter)?.showRequests = userId == APIManager.getUserId()
        (adapter as? FriendsHeaderAdapter)?.setClickListener(itemListener)

        // The adapter is attached only when the RecyclerView has none, so later setup calls do not
        // attach it again, while the layout manager is reassigned on every call.
        if (recyclerView2?.adapter == null)
            recyclerView2?.adapter = adapter as? FriendsHeaderAdapter
        recyclerView2?.layoutManager = layoutManager as StickyHeadersLinearLayoutManager<*>
        if (isNewAdapter) refresh()
    }

    private fun refreshCounters() {
        // Uses the cache when it has been set (not -1) and, according to
        // AppUtils.isOlderThanMillis, is not older than 15000 ms; for example, a cache written 10
        // s ago is reused and no request is sent.
        if (AccountCountersCache.lastUpdateTime != -1L &&
            !AppUtils.isOlderThanMillis(AccountCountersCache.lastUpdateTime, 1000 * 15)
        ) {
            val accountCounters = AccountCountersCache.accountCounters
            (adapter as? FriendsHeaderAdapter)?.apply {
                if (accountCounters != null) {
                    requestsCount = accountCounters.friends
                    showRequests = userId == APIManager.getUserId()
                    // Position 0 is redrawn only when the list has rows, so an empty adapter is
                    // never told about a position that does not exist.
                    if (itemCount > 0) {
                        notifyItemChanged(0)
                    }
                }
            }
            return
        }
        // A stale or unset cache leads to a fresh counters request, whose result refreshes the
        // same adapter fields.
        VkAccountApi.getCounters(object : VKApiCallback<VKApiAccountCountersResponse> {
            override fun success(response: VKApiAccountCountersResponse) {
                (adapter as? FriendsHeaderAdapter)?.apply {
                    requestsCount = response.friends
                    showRequests = userId == APIManager.getUserId()
                    if (itemCount > 0) {
                        notifyItemChanged(0)
                    }

                    // The cache write and the three counter events run inside the adapter block,
                    // so they happen only while adapter is a FriendsHeaderAdapter.
                    AccountCountersCache.accountCounters = response
                    AccountCountersCache.lastUpdateTime = System.currentTimeMillis()
                    EventBus.getDefault()
                        .post(UpdateUnreadAnswersCounterEvent(response.notifications))
                    EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(response.messages))
                    EventBus.getDefault().post(UpdateUnreadFriendsCounterEvent(response.friends))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // On failure the counters keep their previous values, and the cache time is left
                // as it was.
                Log.e(TAG, error.message ?: error.toString())
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (adapter as? FriendsHeaderAdapter)?.setGlide(Glide.with(this))
    }

    override fun onDestroy() {
        // The scope is cancelled first, so pending sectioning jobs cannot write into the adapter
        // after the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Re-sorts the already loaded list without a network call, using the shared lists on the
     * signed-in account's own profile and the fragment's lists otherwise, then replaces the
     * adapter rows on the main thread.
     */
    fun reSortItems(sortType: Int) {
        if (userId == APIManager.getUserId()) {
            scope.launch {
                async(Dispatchers.IO) {
                    // Works on FriendSectioner's shared lists, so the new order also applies
                    // wherever else those lists are read.
                    FriendSectioner.sortFriends(5, sortType, FriendSectioner.friends, FriendSectioner.importantFriends)
                    context?.let { ctx ->
                        FriendSectioner.buildFriendSections(
                            ctx,
                            5,
                            ctx.getFriendsSortType(),
                            FriendSectioner.importantFriends,
                            FriendSectioner.sectionedFriends
                        )
                    }
                }.await()
                (adapter as? FriendsHeaderAdapter)?.apply {
                    // The rows are replaced only after await() returns, so the adapter never sees
                    // a half-built section list.
                    items?.clear(); items?.addAll(FriendSectioner.sectionedFriends); notifyDataSetChanged()
                }
            }
        } else {
            scope.launch {
                async(Dispatchers.IO) {
                    // Another user's list is re-sorted from friendsItems, so it needs a prior
                    // successful requestPage; otherwise the lists are empty.
                    FriendSectioner.sortFriends(0, sortType, friendsItems, otherItems)
                    context?.let { ctx ->
                        FriendSectioner.buildFriendSections(
                            ctx,
                            0,
                            ctx.getFriendsSortType(),
                            otherItems,
                            allItems
                        )
                    }
                }.await()
                (adapter as? FriendsHeaderAdapter)?.apply { items?.clear(); items?.addAll(allItems); notifyDataSetChanged() }
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Kept before the view check, so onViewCreated can finish the setup if the view is not
        // there yet.
        isVisible = menuVisible
        // Whichever of setMenuVisibility and onViewCreated comes second performs the setup.
        if (menuVisible && view != null)
            setupRecycler()
        if (menuVisible) {
            (activity as? MainActivity)?.selectTab(6)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as? MainActivity)?.selectTab(6)
        }
    }

    override fun onEdit(view: View) {
        // Nothing opens until userId has been read from the arguments, and the same zero check
        // guards onDelete and onReport.
        if (userId == 0) return
        startFragmentActivityWithInts(
            BirthdaysActivity::class.java,
            mapOf(ARG_USER to userId)
        )
    }

    override fun onLike(view: View) {
        // The requests and suggestions screens get no user id, unlike the birthdays, online and
        // mutual screens.
        startFragmentActivity(FriendsRequestsActivity::class.java)
    }

    override fun onDelete(view: View) {
        if (userId == 0) return
        startFragmentActivityWithInts(
            FriendsOnlineActivity::class.java,
            mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user_id" to userId)
        )
    }

    override fun onShare(view: View) {
        startFragmentActivity(FriendsSuggestionsActivity::class.java)
    }

    override fun onReport(view: View) {
        if (userId == 0) return
        startFragmentActivityWithInts(
            FriendsMutualActivity::class.java,
            mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user_id" to userId)
        )
    }

    /**
     * Builds a three-entry bottom sheet whose positions are 101 for delete, 102 for opening the
     * profile and 100 for cancel; onItemSelected has no branch for 100, so cancel does nothing.
     */
    private fun showUserMenu(view: View, user: User?) {

        val bundle = Bundle()
        val items: VKList<MenuItem> = VKList()
        items.add(MenuItem(R.drawable.outline_delete_24, R.attr.menuItemNegativeColor, getString(R.string.delete_from_friends), R.attr.menuItemNegativeColor, 101))
        items.add(MenuItem(R.drawable.outline_forward_24, R.attr.menuItemPositiveColor, getString(R.string.chat_menu_open_profile), R.attr.menuItemPositiveColor, 102))
        items.add(MenuItem(R.drawable.outline_close_white_24, R.attr.menuItemColor, getString(R.string.cancel), R.attr.menuItemColor, 100))
        // The "object" entry comes back as the second argument of onItemSelected.
        bundle.putParcelable("items", items)
        bundle.putParcelable("object", user)
        RecyclerBottomSheetDialog.newInstance(childFragmentManager, bundle).showDialog()
    }

    override fun onItemSelected(menuItem: MenuItem, `object`: Parcelable?) {
        val user = `object` as? User
        when (menuItem.position) {
            // Deleting needs a non-null User; if the object is not a User, nothing is sent.
            101 -> if (user != null) {
                FriendsApi.deleteFriend(user.id,
                    object : VKApiCallback<Boolean> {
                        fun onDeleted(result: Boolean) {
                            (adapter as? FriendsHeaderAdapter)?.let { adapter ->
                                for (i in 0 until adapter.items.size) {
                                    // Only the first matching row is removed, and the loop stops
                                    // at once because removeItem shifts the later indices.
                                    val item = adapter.items[i]
                                    if (item is User && item.id == user.id) {
                                        adapter.removeItem(i); break
                                    }
                                }
                                // The shared list is pruned only when the adapter is a
                                // FriendsHeaderAdapter, and only after the request reports true.
                                FriendSectioner.removeFriend(user)
                            }
                        }

                        override fun success(result: Boolean) {
                            // A false result leaves both the list and FriendSectioner unchanged
                            // and shows no message.
                            if (result) onDeleted(result)
                        }

                        override fun fail(error: VKApiExecutionException) {
                            Log.e(TAG, error.toString())
                            // getString also needs an attached fragment, so both the toast and the
                            // string lookup sit behind this check.
                            if (context != null)
                                Toast.makeText(
                                    context,
                                    getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    })
            }

            // The user may be null here when the object was not a User, and it is passed on as it
            // is.
            102 -> context?.startActivityWithParcelables(UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
        }
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // Reloads only while the App flag is set; requestPage clears that flag after every
        // response, so later resumes do not reload until it is set again.
        if ((activity?.application as? App)?.isInForeground == true) {
            refresh()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where setMenuVisibility(true) arrived before the view existed.
        if (isVisible && getView() != null) {
            setupRecycler()
        }
    }

    private fun notifyItemAt(
        adapter: FriendsHeaderAdapter,
        i: Int
    ) {
        adapter.notifyItemChanged(i)
    }

    private fun notifyItemIfValid(
        i: Int,
        adapter: FriendsHeaderAdapter
    ) {
        // Skips negative indices; the row loops in this class only pass values of zero or more.
        if (i >= 0) adapter.notifyItemChanged(i)
    }

    /**
     * Scrolls the list back to the first row with no offset.
     */
    override fun onRefresh() {
        (recyclerView2?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
            0,
            0
        )
    }

    override fun getMenuItemIds(): List<Int> {
        return listOf(R.id.action_search)
    }

    override fun onMenuItemClick(menuItemId: Int) {
        when (menuItemId) {
            R.id.action_search -> {
                // The search opens with 0 and this list's userId.
                context?.openSearchFriendsGroups(0, userId)
            }
        }
    }

    /**
     * BACKGROUND mode runs this handler off the main thread. The rows are changed and the
     * adapter is notified only through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onLPUserOffline(event: LPUserOfflineEvent) {
        // The platform is the low byte of the flag; for example, flag 263 gives 263 % 256 = 7.
        val id = event.update.userId
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp
        (ProfileCache.users[id] as? User)?.apply { online = false }
        (ProfileCache.users[id] as? User)?.apply { online_mobile = false }
        (ProfileCache.users[id] as? User)?.apply { last_seen = timeStamp }
        (ProfileCache.users[id] as? User)?.apply { this.platform = platform }
        // Rows change only on the UI thread; if the fragment is detached, activity is null and
        // only ProfileCache is updated.
        activity?.runOnUiThread {
            (adapter as? FriendsHeaderAdapter)?.let { adapter ->
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    // The first row matching the id is updated and redrawn, and any later
                    // duplicate rows are left as they are.
                    if (item is User && item.id == event.update.userId) {
                        item.online = false
                        item.online_mobile = false
                        item.last_seen = event.update.timeStamp
                        item.platform = event.update.flag % 256
                        notifyItemAt(adapter, i)
                        return@runOnUiThread
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onLPUserOnline(event: LPUserOnlineEvent) {
        val id = event.update.userId
        // online_mobile becomes true only for a platform in 1..6; for example, flag 515 gives 3
        // and is mobile, while flag 263 gives 7 and is not.
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp
        (ProfileCache.users[id] as? User)?.apply { online = true }
        (ProfileCache.users[id] as? User)?.apply { online_mobile = platform in 1..6 }
        (ProfileCache.users[id] as? User)?.apply { last_seen = timeStamp }
        (ProfileCache.users[id] as? User)?.apply { this.platform = platform }
        activity?.runOnUiThread {
            (adapter as? FriendsHeaderAdapter)?.let { adapter ->
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    if (item is User && item.id == event.update.userId) {
                        item.online = true
                        item.last_seen = event.update.timeStamp
                        item.platform = event.update.flag % 256
                        // Derived from the platform just stored on the row, so the row matches the
                        // ProfileCache entry.
                        item.online_mobile = item.platform in 1..6
                        notifyItemIfValid(
                            i,
                            adapter
                        )
                        return@runOnUiThread
                    }
                }
            }
        }
    }

    /**
     * Loads the whole list as a single page: any non-null offset fails at once with code -7, so
     * only the first call, with a null offset, sends a request.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        if (offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FriendsTabFragment.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        // The second argument is always false here.
        FriendsApi.getFriendsSorted(userId, false, object : VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                val adapter = adapter as? FriendsHeaderAdapter
                val list = result.items
                if (adapter != null)
                    // Sectioning runs only with both an adapter and an attached context; a null
                    // context makes the check below fail the callback.
                    context?.let { ctx ->
                        val sortType = ctx.getFriendsSortType()
                        if (userId == APIManager.getUserId()) {
                            // Own profile: sort, build sections and birthdays in the background
                            scope.launch {
                                async(ioDispatcher) {
                                    FriendSectioner.friends.clear()
                                    FriendSectioner.friends.addAll(list)
                                    // The shared list is marked loaded before sorting, as soon as
                                    // its contents are replaced.
                                    FriendSectioner.setLoaded(true)
                                    FriendSectioner.sortFriends(5, sortType, FriendSectioner.friends, FriendSectioner.importantFriends)
                                    FriendSectioner.buildFriendSections(ctx, 5, sortType, FriendSectioner.importantFriends, FriendSectioner.sectionedFriends)
                                    // Today's and upcoming birthdays are rebuilt from the same
                                    // full list, and only the count of today's birthdays reaches
                                    // the adapter.
                                    FriendSectioner.fillBirthdays(ctx, FriendSectioner.friends, FriendSectioner.todayBirthdays, FriendSectioner.upcomingBirthdays)
                                }.await()
                                adapter.items.clear()
                                // The online count is taken from the full unsectioned list, not
                                // from the sectioned rows.
                                adapter.onlineCount = FriendSectioner.countOnline(FriendSectioner.friends)
                                adapter.birthdayCount = FriendSectioner.todayBirthdays.size
                                adapter.items.addAll(FriendSectioner.sectionedFriends)
                                // Success is reported only after the rows are in place; this
                                // method itself does not notify the adapter.
                                callback?.success("Success")
                            }
                        } else {
                            // Other user profile: plain sectioned list
                            scope.launch {
                                async(ioDispatcher) {
                                    // The other user's list replaces whatever an earlier load left
                                    // in friendsItems, and the sorting and sectioning then
                                    // overwrite otherItems and allItems.
                                    friendsItems.clear()
                                    friendsItems.addAll(list)
                                    FriendSectioner.sortFriends(0, sortType, friendsItems, otherItems)
                                    FriendSectioner.buildFriendSections(ctx, 0, sortType, otherItems, allItems)
                                }.await()
                                adapter.items.clear()
                                adapter.onlineCount = FriendSectioner.countOnline(friendsItems)
                                adapter.items.addAll(allItems)
                                callback?.success("Success")
                            }
                        }
                    }
                // A detached fragment or a missing adapter skips the sectioning above, so the
                // caller is failed here with code -5 instead of being left waiting.
                if (adapter == null || context == null)
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "FriendsTabFragment.willRefresh",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                (activity?.application as? App)?.setInForeground(false)
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request is passed straight to the caller, and the foreground flag is
                // cleared just as it is on success.
                callback?.fail(error)
                (activity?.application as? App)?.setInForeground(false)
            }
        })
        // The counters refresh starts right after the request is sent, without waiting for the
        // friend list.
        refreshCounters()
    }

    companion object {
        const val TAG: String = "FriendsTabFragment"
        /**
         * Key under which the caller passes the user whose friends are shown, and also the key
         * sent to the birthdays screen.
         */
        const val ARG_USER: String = "FriendsGroupsFragment.user"
    }

}
