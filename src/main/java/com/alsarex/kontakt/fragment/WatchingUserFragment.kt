package com.alsarex.kontakt.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import api.APIManager
import app.adapter.WatchingAdapter
import app.data.CacheManager
import app.data.RealmDatabaseManager
import app.data.RealmHelper
import app.kontakt.extensions.deleteWatchingFriends
import app.kontakt.extensions.deleteWatchingStatuses
import app.kontakt.extensions.findUserById
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.startActivityWithParcelables
import progress.LoadingDialog
import app.settings.RefreshListFragment
import dialogs.DialogHelper
import app.vk.api.FriendsApi
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.WatchingStatus
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Fragment for displaying friend changes info
 */
class WatchingUserFragment : RefreshListFragment<User>() {

    private lateinit var unsubscribeButton: Button
    private lateinit var unsubscribeView: View
    private lateinit var toolbar: Toolbar

    private var user: User? = null
    private var loadingDialog: LoadingDialog? = null
    private var subscribed: Boolean = false

    /**
     * Setup views
     */
    private fun setupViews() {
        unsubscribeView.visibility = if (subscribed) View.VISIBLE else View.GONE
        unsubscribeButton.setOnClickListener { view: View -> onUnsubscribeClick(view) }

        // An adapter that already exists keeps its loaded data, so no refresh is needed
        var adapterExisted = false
        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = WatchingAdapter(glide)
        } else {
            adapterExisted = true
        }

        if (this.adapter is WatchingAdapter) {
            val watchingAdapter = this.adapter as WatchingAdapter
            watchingAdapter.setPaid(subscribed)
            watchingAdapter.user = user
            watchingAdapter.userId = APIManager.userId
        }
        if (this.adapter is WatchingAdapter) {
            val watchingAdapter = this.adapter as WatchingAdapter
            watchingAdapter.listener = WeakReference(listener)
        }

        // A reused adapter may already be attached. It is attached only when the RecyclerView has
        // none.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }

        // A first refresh runs only for a new adapter, and it depends on subscribed already being
        // set by onViewCreated.
        if (!adapterExisted) {
            refresh()
        }
    }

    /**
     * Unsubscribe click listener
     */
    private fun onUnsubscribeClick(view: View) {
        confirmUnsubscribe(user)
    }

    /**
     * Confirm unsubscribe from user
     */
    private fun confirmUnsubscribe(user: User?) {
        if (user == null) return
        // sex == 1 selects the "her" wording. Every other value, including unknown, uses "his".
        val message = getString(R.string.watching_are_you_sure_unsubscribe)
            .format(getString(if (user.sex == 1) R.string.her else R.string.his))

        DialogHelper.showTwoButtonDialog(
            context!!,
            message = message,
            yesLabel = getString(R.string.ok),
            noLabel = getString(R.string.cancel),
            positiveListener = DialogInterface.OnClickListener { di, _ ->
                unsubscribe(user, di)
            },
            negativeListener = DialogInterface.OnClickListener { di, _ -> di.dismiss() })
    }

    private fun unsubscribe(user: User, di: DialogInterface) {
        di.dismiss()
        APIManager.logEvent("LOCATOR.UNSUBSCRIBED", mapOf("user_id" to user.id.toString()))
        showLoading()
        // Cleared before the server answers, so a refresh started meanwhile fails with -7 instead
        // of reloading.
        this@WatchingUserFragment.subscribed = false
        // Local records are deleted on the IO dispatcher first. The server is told only after the
        // transaction returns.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                RealmDatabaseManager.runTransaction({ realm: Realm ->
                    RealmHelper.removeEntry(realm, user.id, APIManager.userId)
                    realm.deleteWatchingFriends(user.id, APIManager.userId)
                    realm.deleteWatchingStatuses(user.id, APIManager.userId)
                }, null, null)
            }
            onUnsubscribed(user)
        }
    }

    /**
     * Turns watching off on the server and clears the list once it is done
     */
    private fun onUnsubscribed(user: User) {
        APIManager.setWatchingStatus(context, user.id.toString(), false, object : APIManager.ActionCallback() {
            override fun onSuccess() {
                subscribed = false
                val watchingAdapter = adapter as WatchingAdapter
                watchingAdapter.setPaid(subscribed)
                unsubscribeView.visibility = if (!subscribed) View.GONE else View.VISIBLE
                watchingAdapter.items.clear()
                onLoadComplete()
            }
        })
        // The cached friends are dropped immediately, regardless of whether the server call
        // succeeds.
        context?.let { CacheManager.deleteCachedFile(it, "watching_users_friends", user.id.toString()) }
    }

    /**
     * Subscribe to user
     */
    private fun subscribe(user: User?) {
        if (user == null) return

        APIManager.logEvent("LOCATOR.BTN_SUBSCRIBE.TAPPED", mapOf("user_id" to user.id.toString()))

        val realm = openDefaultRealm()
        // The Realm is opened only for this synchronous check and is closed before the purchase
        // request.
        val isAddedToDb = RealmHelper.isPresent(context?.applicationContext, realm, user, user.id, APIManager.userId)
        if (!realm.isClosed) {
            realm.close()
        }

        if (!isAddedToDb) {
            APIManager.buyUserWatching(context?.applicationContext, user.id.toString(), 0,
                SubscribeCallback(user, this))
        } else {
            loadingDialog = LoadingDialog(context)
            loadingDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            APIManager.buyUserWatching(context, user.id.toString(), 0, object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    this@WatchingUserFragment.onPurchased(result, user)
                }

                // The error is shown only while the fragment is still attached to a context.
                override fun fail(error: VKApiExecutionException) {
                    val currentContext = context
                    if (currentContext != null) {
                        val errorMessage = error.message ?: context?.getString(R.string.an_error_occurred)
                        Toast.makeText(currentContext, errorMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog?.dismiss()
                    }
                }
            })
        }
    }

    /**
     * Handle successful purchase
     */
    private fun onPurchased(value: Int, user: User) {
        loadingDialog?.dismiss()
        APIManager.logEvent("LOCATOR.PURCHASED", mapOf("user_id" to user.id.toString(), "price" to "0"))

        // The record is written on IO and the coroutine resumes on Main. markSubscribed, and the
        // refresh it starts, therefore run after the save.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                RealmDatabaseManager.runTransaction({ realm: Realm ->
                    saveWatchingToRealm(user, realm)
                }, null, null)
            }
            markSubscribed(user, context)
        }
    }

    /**
     * Save watching to Realm
     */
    private fun saveWatchingToRealm(user: User, realm: Realm) {
        val jsonObject = user.toSimpleJsonObject()
        RealmHelper.updateFields(realm, jsonObject, user.id, APIManager.userId)
    }

    /**
     * Turns watching on and shows the paid state
     */
    private fun markSubscribed(user: User, context: Context?) {
        // The server result is not awaited. The local state is set as subscribed right away.
        APIManager.setWatchingStatus(context, user.id.toString(), true, null)
        subscribed = true
        unsubscribeView.visibility = if (subscribed) View.VISIBLE else View.GONE
        (adapter as WatchingAdapter).setPaid(subscribed)
        refresh()
    }

    /**
     * The adapter holds this listener only through a WeakReference. This field is the strong
     * reference that keeps it alive for the fragment's lifetime.
     */
    private val listener: WatchingAdapter.WatchingListener = object : WatchingAdapter.WatchingListener {
        override fun onBuyClick(view: View) {
            subscribe(user)
        }

        override fun onUserClick(view: View, user: User) {
            view.context?.let {
                it.startActivityWithParcelables(
                    UserActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.user" to user)
                )
            }
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Only the first page loads, and only while subscribed. Later offsets and the unsubscribed
        // state both end in the -7 failure.
        if (offset == null && subscribed) {
            val watchingUserList = ArrayList<User>()
            val watchUserId: Int? = user?.id
            context?.let { CacheManager.deleteCachedFile(it, "watching_users_friends", watchUserId.toString()) }

            FriendsApi.getFriendsWithFields(
                watchUserId ?: 0, "city,country,photo_50,photo_100,last_seen,sex", false,
                object : VKApiCallback<VKApiGetListUsersResponse> {
                    override fun success(result: VKApiGetListUsersResponse) {
                        val watchingFriends = result.items
                        // Without a context or a watched user id, neither the cache nor the
                        // statuses can be read, so the page fails with -5.
                        if (context != null && watchUserId != null) {
                            val watchingPair = CacheManager.loadWatchingFriends(context, watchUserId)
                            // With no cache this is the first load, and it sets the baseline from
                            // the friends just fetched.
                            if (watchingPair == null) {
                                loadWatchingStatuses(watchingFriends, watchingUserList, watchUserId, callback)
                            } else {
                                val ids = ArrayList<Int>()
                                ids.addAll(watchingPair.first)
                                val emptyIds = ArrayList<Int>()
                                val map = HashMap<Int, Int>()
                                val watchingStatuses = watchingPair.second
                                for (status in watchingStatuses) {
                                    // Net change count per user id: each "added" status adds 1 and
                                    // any other type subtracts 1. For example, added, deleted,
                                    // added gives 1, and a single deleted gives -1.
                                    map[status.userId] = map[status.userId].let { count ->
                                        (if (status.type == "added") (count ?: 0) + 1 else (count ?: 0) - 1)
                                    }

                                    // watchingUserList is created empty in this call, so any
                                    // status user not found in it is queued once in emptyIds for a
                                    // profile fetch.
                                    var found = -1
                                    for (i in watchingUserList.indices) {
                                        val friend = watchingUserList[i]
                                        if (friend.id == status.userId) {
                                            found = i
                                            break
                                        }
                                    }
                                    if (found < 0 && status.userId !in emptyIds) {
                                        emptyIds.add(status.userId)
                                    }
                                }

                                // Cached friend ids whose net count is below zero are moved from
                                // ids into removeIds. Because ids is a copy, watchingPair.first
                                // keeps the full cached list.
                                val removeIds = ArrayList<Int>()
                                for (id in ids) {
                                    val value = map[id]
                                    if (value != null && value < 0) {
                                        removeIds.add(id)
                                    }
                                }
                                ids.removeAll(removeIds)
                                for (entry in map.entries) {
                                    if (entry.value > 0 && entry.key !in ids) {
                                        ids.add(entry.key)
                                    }
                                }

                                // Only users with a positive net count are fetched here. Users
                                // with a count of zero are neither fetched nor removed.
                                val getUserIds = ArrayList<Int>()
                                for (entry in map.entries) {
                                    if (entry.value > 0) {
                                        getUserIds.add(entry.key)
                                    }
                                }

                                if (getUserIds.isNotEmpty()) {
                                    // Both success and failure continue to applyFriendChanges, so
                                    // a failed profile fetch still produces a list, only with
                                    // fewer resolved users.
                                    VKUsers.getByIdsAsync(getUserIds, callback = object : VKApiCallback<List<User>> {
                                        override fun success(result: List<User>) {
                                            watchingUserList.addAll(result)
                                            applyFriendChanges(watchingFriends, ids, removeIds, watchingUserList,
                                                emptyIds, watchUserId, watchingStatuses, watchingPair, callback)
                                        }

                                        override fun fail(error: VKApiExecutionException) {
                                            applyFriendChanges(watchingFriends, ids, removeIds, watchingUserList,
                                                emptyIds, watchUserId, watchingStatuses, watchingPair, callback)
                                        }
                                    })
                                } else {
                                    applyFriendChanges(watchingFriends, ids, removeIds, watchingUserList, emptyIds,
                                        watchUserId, watchingStatuses, watchingPair, callback)
                                }
                            }
                        } else {
                            val error = VKApiExecutionException(-5, "WatchingUserFragment", false, "Произошла ошибка", Bundle.EMPTY)
                            callback?.fail(error)
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(VKApiExecutionException(-5, "WatchingUserFragment", false, "Произошла ошибка", Bundle.EMPTY))
                    }
                })
            return
        }
        callback?.fail(VKApiExecutionException(-7, "WatchingUserFragment", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
    }

    /**
     * Without a cache: stores the current friends and loads the change history from the server
     */
    private fun loadWatchingStatuses(
        watchingFriends: VKList<User>,
        watchingUserList: ArrayList<User>,
        watchUserId: Int,
        callback: VKApiCallback<in String>?
    ) {
        val ids = ArrayList<Int>()
        for (owner in watchingFriends) {
            ids.add(owner.id)
            watchingUserList.add(owner)
        }
        // The current friends are stored with no statuses before the history request, so the next
        // load has a baseline to compare against even if that request fails.
        CacheManager.saveWatchingFriendsForUser(context, ids, ArrayList<WatchingStatus>(), watchUserId)
        APIManager.getWatchingEvents(context, watchUserId, object : VKApiCallback<List<WatchingStatus>> {
            override fun success(result: List<WatchingStatus>) {
                // An empty history is reported to the list as a -5 failure, not as an empty
                // success.
                if (result.isNotEmpty()) {
                    val watchingAdapter = adapter as WatchingAdapter
                    val missingIds = ArrayList<Int>()
                    for (status in result) {
                        // Statuses are resolved against the fetched friends first. Only ids that
                        // are not friends are queued once each for a separate profile fetch.
                        status.user = watchingFriends.getById(status.userId)
                        if (status.user == null && !missingIds.contains(status.userId)) {
                            missingIds.add(status.userId)
                        }
                    }
                    if (missingIds.size > 0) {
                        VKUsers.getByIdsAsync(missingIds,
                            "first_name,photo_200,photo_100,photo_max_orig,sex,can_write_private_message,friend_status,is_hidden_from_feed",
                            UserListCallback(watchingFriends, result, watchingAdapter, this@WatchingUserFragment,
                                ids, watchUserId, callback))
                    } else {
                        watchingAdapter.items.clear()
                        watchingAdapter.items.addAll(result.sortedWith(WatchingDateComparator()))
                        CacheManager.saveWatchingFriendsForUser(context, ids, result, watchUserId)
                        callback?.success("Success")
                    }
                } else {
                    callback?.fail(VKApiExecutionException(-5, "WatchingUserFragment", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    /**
     * Compares the current friends with the cached ones and records the added and deleted ones
     */
    private fun applyFriendChanges(
        watchingFriends: VKList<User>,
        ids: ArrayList<Int>,
        removeIds: ArrayList<Int>,
        watchingUserList: ArrayList<User>,
        emptyIds: ArrayList<Int>,
        watchUserId: Int,
        watchingStatuses: ArrayList<WatchingStatus>,
        watchingPair: Pair<ArrayList<Int>, ArrayList<WatchingStatus>>,
        callback: VKApiCallback<in String>?
    ) {
        val addedIds = ArrayList<Int>()
        val deletedIds = ArrayList<Int>()
        for (friend in watchingFriends) {
            addedIds.add(friend.id)
        }
        // addedIds starts as every current friend. Each cached id found in it is removed, and the
        // ones not found are recorded as deleted. For example, cached [1,2,3] and current [2,3,4]
        // give added [4] and deleted [1].
        val size = ids.size
        for (i in 0 until size) {
            if (addedIds.contains(ids[i])) {
                addedIds.remove(ids[i])
            } else {
                deletedIds.add(ids[i])
            }
        }
        val allIds = ArrayList<Int>()
        allIds.addAll(ids)
        allIds.addAll(removeIds)
        if (addedIds.size > 0 || deletedIds.size > 0) {
            allIds.addAll(addedIds)
            allIds.addAll(deletedIds)
            // Unix time in seconds, shared by every status recorded in this pass.
            val now = Date().time / 1000
            for (id in addedIds) {
                val status = WatchingStatus()
                status.type = "added"
                status.userId = id
                status.date = now
                status.user = watchingUserList.findUserById(id)
                if (status.user == null && !emptyIds.contains(id)) {
                    emptyIds.add(id)
                }
                // The server call is fire-and-forget. The local status is appended whether or not
                // it succeeds.
                APIManager.sendWatchingEvent(context, watchUserId, id, true, object : APIManager.ActionCallback() {
                    override fun onSuccess() {}
                })
                // watchingStatuses is the same list as watchingPair.second, so entries added here
                // are the ones showWatchingStatuses displays.
                watchingStatuses.add(status)
            }
            for (id in deletedIds) {
                val status = WatchingStatus()
                status.type = "deleted"
                status.userId = id
                status.date = now
                status.user = watchingUserList.findUserById(id)
                if (status.user == null && !emptyIds.contains(id)) {
                    emptyIds.add(id)
                }
                APIManager.sendWatchingEvent(context, watchUserId, id, false, object : APIManager.ActionCallback() {
                    override fun onSuccess() {}
                })
                watchingStatuses.add(status)
            }
            // The statuses are saved only when something changed. The friend id list written is
            // watchingPair.first, not the current friends.
            CacheManager.saveWatchingFriendsForUser(context, watchingPair.first, watchingStatuses, watchUserId)
        }
        if (emptyIds.size > 0) {
            VKUsers.getByIdsAsync(emptyIds,
                "first_name,photo_200,photo_100,photo_max_orig,sex,can_write_private_message,friend_status,is_hidden_from_feed",
                object : VKApiCallback<List<User>> {
                    override fun success(result: List<User>) {
                        watchingUserList.addAll(result)
                        showWatchingStatuses(watchingPair, watchingUserList, callback)
                    }

                    override fun fail(error: VKApiExecutionException) {
                        showWatchingStatuses(watchingPair, watchingUserList, callback)
                    }
                })
        } else {
            showWatchingStatuses(watchingPair, watchingUserList, callback)
        }
    }

    /**
     * Fills in the missing users and shows the statuses, newest first
     */
    private fun showWatchingStatuses(
        watchingPair: Pair<ArrayList<Int>, ArrayList<WatchingStatus>>,
        watchingUserList: ArrayList<User>,
        callback: VKApiCallback<in String>?
    ) {
        val watchingStatuses = watchingPair.second
        for (status in watchingStatuses) {
            if (status.user == null) {
                status.user = watchingUserList.findUserById(status.userId)
            }
        }
        val watchingAdapter = adapter as WatchingAdapter
        watchingAdapter.items.clear()
        // Negating the dates sorts newest first. For example, dates 100, 300, 200 become 300, 200,
        // 100.
        watchingAdapter.items.addAll(watchingStatuses.sortedWith(object : Comparator<WatchingStatus> {
            override fun compare(o1: WatchingStatus, o2: WatchingStatus): Int {
                return compareValues(-o1.date, -o2.date)
            }
        }))
        callback?.success("Success")
    }

    override fun onStart() {
        super.onStart()
        // The toolbar color is reapplied on every start, not only when the view is created.
        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val extras = arguments
        if (extras != null && extras.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user")) {
            user = extras.getParcelable("com.alsarex.kontakt.activity.UserObjectsActivity.user")
        }
        // The current account counts as subscribed without a database check. For anyone else, a
        // local membership record decides.
        if (user != null) {
            if (user?.isMe() == true) {
                subscribed = true
            } else {
                val realm = openDefaultRealm()
                subscribed = RealmHelper.isMember(realm, user, APIManager.userId)
                if (!realm.isClosed) {
                    realm.close()
                }
            }
        } else {
            subscribed = false
        }

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(this.toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setHomeButtonEnabled(true)
            activity.supportActionBar?.setTitle(user?.fullName())
        }
        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }
        // This must run after subscribed is known, because it sets the unsubscribe view, the paid
        // state and the initial refresh from it.
        setupViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter = this.adapter
        if (adapter is WatchingAdapter) {
            // An adapter kept from an earlier view still holds the Glide instance it was built
            // with. This rebinds it to this fragment.
            adapter.glide = Glide.with(this)
        }
    }

    private class UserListCallback(
        private val watchingFriends: VKList<User>,
        private val watchingStatuses: List<WatchingStatus>,
        private val adapter: WatchingAdapter,
        private val fragment: WatchingUserFragment,
        private val ids: ArrayList<Int>,
        private val watchUserId: Int,
        private val callback: VKApiCallback<in String>?
    ) : VKApiCallback<List<User>> {

        override fun success(result: List<User>) {
            // Fetched users are appended to the friends list, and only statuses still without a
            // user are filled from them.
            watchingFriends.addAll(result)
            for (watchingStatus in watchingStatuses) {
                if (watchingStatus.user == null) {
                    watchingStatus.user = result.findUserById(watchingStatus.userId)
                }
            }

            adapter.items.clear()
            adapter.items.addAll(watchingStatuses.sortedWith(ResultDateComparator()))

            CacheManager.saveWatchingFriendsForUser(fragment.context, ids, watchingStatuses, watchUserId)
            callback?.success("Success")
        }

        /**
         * A failed profile fetch still shows and caches the statuses. It reports success with
         * "Fail" so the list is displayed instead of an error.
         */
        override fun fail(error: VKApiExecutionException) {
            adapter.items.clear()
            adapter.items.addAll(watchingStatuses.sortedWith(FallbackDateComparator()))

            CacheManager.saveWatchingFriendsForUser(fragment.context, ids, watchingStatuses, watchUserId)
            callback?.success("Fail")
        }
    }

    /**
     * Used when the user has no local record yet. It creates one with addEntry after updateFields.
     */
    private class SubscribeCallback(private val user: User, private val fragment: WatchingUserFragment) : VKApiCallback<Int> {
        override fun success(result: Int) {
            APIManager.logEvent("LOCATOR.PURCHASED", mapOf("user_id" to user.id.toString(), "price" to "0"))
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction({ realm: Realm ->
                        val jsonObject = user.toSimpleJsonObject()
                        RealmHelper.updateFields(realm, jsonObject, user.id, APIManager.userId)
                        RealmHelper.addEntry(realm, jsonObject, user.id, APIManager.userId)
                    }, null, null)
                }
                fragment.markSubscribed(user, fragment.context?.applicationContext)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            val applicationContext = fragment.context?.applicationContext
            if (applicationContext != null) {
                val errorMessage = error.message ?: fragment.context?.getString(R.string.an_error_occurred)
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_watching
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        // These lateinit views are assigned here and are read later in onViewCreated and onStart.
        unsubscribeButton = view.findViewById<View>(R.id.unsubscribe_button) as Button
        unsubscribeView = view.findViewById(R.id.unsubscribe)
        toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar
        return view
    }

    private class WatchingDateComparator : Comparator<WatchingStatus> {
        override fun compare(o1: WatchingStatus, o2: WatchingStatus): Int {
            return compareValues(-o1.date, -o2.date)
        }
    }

    private class FallbackDateComparator : Comparator<WatchingStatus> {
        override fun compare(o1: WatchingStatus, o2: WatchingStatus): Int {
            return compareValues(-o1.date, -o2.date)
        }
    }

    private class ResultDateComparator : Comparator<WatchingStatus> {
        override fun compare(o1: WatchingStatus, o2: WatchingStatus): Int {
            return compareValues(-o1.date, -o2.date)
        }
    }
}
