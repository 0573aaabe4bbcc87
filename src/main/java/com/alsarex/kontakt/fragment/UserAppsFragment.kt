/*
 * Lists which apps from a fixed set of ids a given user has, grouped under category headers in a
 * refreshable list. requestPage fetches short app data in batches on an IO coroutine and passes
 * the last id of each batch back into itself as the next page token. Each batch adds to the apps
 * and users maps, and only the final batch turns them into adapter rows through buildItemList.
 * setupList reads the user id and creates the adapter once, and it starts the first refresh.
 * Tapping an app puts its friends in AppCache before FriendsUsesAppActivity opens.
 */
package com.alsarex.kontakt.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import app.vk.api.AppsShortLoader
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.FriendsUsesAppActivity
import com.alsarex.kontakt.adapter.UserAppsAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.requests.apps.VKAppsGetShortRequest.VKApiAppShort
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import cache.AppCache
import ui.callback.EndlessScrollListener
import ui.callback.Result
import kotlin.math.min

/**
 * Rows are typed Any because the list mixes a leading Int, header strings and VKApiAppShort items.
 */
class UserAppsFragment : RefreshListFragment<Any>() {

    /**
     * Each requestPage call, including the chained ones, overwrites this, so onDestroy cancels
     * only the most recently launched batch.
     */
    private var job: Job? = null
    /**
     * Stays 0 until setupList reads the "user_id" argument, and is compared with
     * APIManager.getUserId() to pick the filter rule.
     */
    private var userId = 0
    /**
     * Profiles gathered across all batches, used later to turn an app's friend ids into User
     * objects.
     */
    private val users = hashMapOf<Int, User>()
    /**
     * Only the apps that passed the filter, keyed by appId, so buildItemList can look up category
     * ids.
     */
    private val apps = hashMapOf<Int, VKApiAppShort>()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_user_apps
    }

    /**
     * Uses the friends-apps title by default; setupList switches it to the own-apps title when the
     * id is the signed-in user.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val appbar: AppBarLayout = view.findViewById(R.id.appbar)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        val mActivity = activity
        if (mActivity is AppCompatActivity) {
            mActivity.setSupportActionBar(toolbar)
            mActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            mActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            mActivity.supportActionBar?.title = mActivity.getString(R.string.screen_name_friends_apps)
        }
        context?.let { toolbar.setBackgroundColor(it.getToolbarColor()) }
        context?.applyAppBarColor(appbar, toolbar)
        return view
    }

    // Loads the known apps in pages of up to 100 ids, continuing until the last known id is reached
    override fun requestPage(nextPage: String?, callback: VKApiCallback<in String>?) {
        // The widened type lets success(null) be passed to the caller's callback.
        val callback = callback as VKApiCallback<in String?>?
        val adapter = adapter as? UserAppsAdapter
        // Without a UserAppsAdapter nothing can be shown, so the load fails at once with code -7.
        if (null == adapter) {
            callback?.fail(VKApiExecutionException(-7, "UserAppsFragment.willRefreshOrLoadNextPageWithNextItem",
                    false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // Network work runs on IO, while every change to the maps or adapter and every callback
        // call switches to Main.
        job = CoroutineScope(Dispatchers.IO).launch {
            // A null token means a fresh start; otherwise the token is the last id of the previous
            // batch.
            val ids = getNextAppIds(nextPage?.toInt())
            // An empty batch means the token was unknown or already the last id, so it ends with
            // success and no new rows.
            if (ids.isEmpty()) {
                withContext(Dispatchers.Main) {
                    adapter.notifyDataSetChanged()
                    callback?.success(null)
                }
                return@launch
            }
            when (val result = AppsShortLoader.getShortApps(ids)) {
                is Result.Success -> {
                    // Old rows and maps are cleared only on the first batch, so chained batches
                    // add up.
                    if (null == nextPage) {
                        withContext(Dispatchers.Main) {
                            adapter.items.clear()
                            apps.clear()
                            users.clear()
                            adapter.notifyDataSetChanged()
                        }
                    }
                    val items = result.result.items
                    // One batch with no items fails the whole load, even after earlier batches
                    // filled the maps.
                    if (items.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            callback?.fail(VKApiExecutionException(-7, "UserAppsFragment.willRefreshOrLoadNextPageWithNextItem",
                                    false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
                        }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        users.putAll(result.result.profiles)
                        // For the signed-in user, apps flagged installed are kept; for anyone
                        // else, apps whose friends list contains userId.
                        if (userId == APIManager.getUserId()) {
                            apps.putAll(items.filter { i -> i.installed }.map { app -> Pair(app.appId, app) })
                        } else {
                            apps.putAll(items.filter { i -> i.friends.contains(userId) }.map { app -> Pair(app.appId, app) })
                        }
                    }

                    // With the 42 ids listed now, the first batch is subList(0, 42), its last id
                    // matches, and one request ends the load.
                    if (ids.last() == allAppIds.last()) {
                        isEndReached = true
                        withContext(Dispatchers.Main) {
                            // Rows are added only once, after the final batch, so categories are
                            // built from the full maps.
                            adapter.items.addAll(buildItemList())
                            adapter.notifyDataSetChanged()
                            callback?.success(null)
                        }
                    } else {
                        // Chains the next batch in a new coroutine and passes the same callback,
                        // so only the last step reports to the caller.
                        requestPage(ids.last().toString(), callback)
                    }
                }
                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        // A failure without an exception falls back to the same -7 error used
                        // elsewhere.
                        callback?.fail(result.exception ?: VKApiExecutionException(-7, "UserAppsFragment.willRefreshOrLoadNextPageWithNextItem",
                                false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
                    }
                }
            }
        }
    }

    /**
     * For 250 ids and a token at index 99, this returns indices 100 to 199; null gives the first
     * up to 100 ids.
     */
    private fun getNextAppIds(id: Int?): List<Int> {
        if (null == id) return allAppIds.subList(0, min(100, allAppIds.size))
        val position = allAppIds.indexOfFirst { v -> v == id }
        if (-1 == position || position == allAppIds.lastIndex) return listOf()
        return allAppIds.subList(position + 1, min(position + 1 + 100, allAppIds.size))
    }

    /**
     * Called from both onViewCreated and setUserVisibleHint, so each step is guarded to run its
     * setup only once.
     */
    private fun setupList() {
        arguments?.let {
            if (it.containsKey("user_id")) {
                userId = it.getInt("user_id")
                val titleResId = if (userId == APIManager.getUserId()) R.string.screen_name_my_apps else R.string.screen_name_friends_apps
                (activity as? AppCompatActivity)?.supportActionBar?.title = getString(titleResId)
            }
        }
        val isAdapterJustCreated = null == adapter
        if (null == adapter) {
            adapter = UserAppsAdapter(Glide.with(this)).apply {
                setListener(object : UserAppsAdapter.OnAppClickListener {
                    override fun onAppClick(app: VKApiAppShort) = openFriendsActivity(app)
                })
            }
        }
        // Checking the adapter here keeps repeated calls from adding a second scroll listener.
        if (null == recyclerView.adapter) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(ScrollListener(layoutManager))
        }
        if (isAdapterJustCreated) {
            refresh()
        }
    }

    inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?)
        : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    /**
     * Output starts with the Int 0, then each category's header followed by its apps. If only one
     * likes app and one invis app matched, it is [0, likes header, app, invis header, app].
     */
    private fun buildItemList(): List<Any> {
        val list = arrayListOf<Any>()
        var i = 0
        list.add(i)
        val categories = listOf(getString(R.string.app_cat_official),
                getString(R.string.app_cat_likes),
                getString(R.string.app_cat_dating),
                getString(R.string.app_cat_lurk),
                getString(R.string.app_cat_invis))
        // i is advanced even for skipped categories, keeping the header index in step with the id
        // list.
        listOf(officialAppIds, likesAppIds, datingAppIds, lurkAppIds, invisAppIds).forEach { appList ->
            val appsInCategory = appList.mapNotNull { id -> apps[id] }
            if (appsInCategory.isNotEmpty()) {
                list.add(categories[i])
                list.addAll(appsInCategory)
            }
            i++
        }
        return list
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // setupList touches the recycler view, so it runs only once the view exists.
        if (isVisibleToUser && view != null) {
            setupList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // An existing UserAppsAdapter gets a Glide manager tied to this fragment instance.
        super.onCreate(savedInstanceState)
        (adapter as? UserAppsAdapter)?.let { it.glide = Glide.with(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    private fun openFriendsActivity(app: VKApiAppShort) {
        val adapter = adapter as? UserAppsAdapter ?: return
        // The app is looked up by equality among the adapter rows; a missing match opens nothing.
        val item = adapter.items.find { i -> i == app } as? VKApiAppShort ?: return
        // Friend ids with no collected profile are dropped.
        val users = item.friends.mapNotNull { id -> users[id] }
        // The users go through AppCache; the intent carries only the app id and title.
        AppCache.setUsers(users.toMutableList())
        context?.let {
            val intent = Intent(it, FriendsUsesAppActivity::class.java)
            intent.putExtra("app_id", app.id)
            intent.putExtra("title", app.title)
            startActivity(intent)
        }
    }

    companion object {
        // All known app ids, in the order they are requested
        private val allAppIds = listOf(2274003, 3140623, 3682744, 3697615, 3502557, 3698024, 2023699,
                5027722, 5320836, 5421035, 5079678, 5556799, 2257829, 4552413, 5115423, 4745247,
                5040638, 4953663, 4941482, 2396364, 5043215, 5050119, 5602039, 3617635, 5654877,
                5564362, 4818764, 3778000, 5141331, 5939475, 4630925, 4445970, 2685278, 2964648,
                2997234, 5064595, 4930511, 5277394, 4456905, 4419630, 5316500, 4352766)

        /**
         * Category lists may share ids; 5043215 and 5939475 are in both lurk and invis, so they
         * appear under both headers.
         */
        private val officialAppIds = listOf(2274003, 3140623, 3682744, 3697615, 3502557, 3698024, 2023699,
                5027722)
        private val likesAppIds = listOf(5320836, 5421035, 5079678)
        private val datingAppIds = listOf(5556799, 2257829, 4552413, 5115423, 4745247, 5040638, 4953663, 4941482, 2396364)
        private val lurkAppIds = listOf(5043215, 5050119, 5602039, 3617635, 5654877, 5564362, 4818764, 3778000, 5141331, 5939475)
        private val invisAppIds = listOf(5043215, 4630925, 4445970, 2685278, 2964648, 2997234, 5064595, 4930511, 5277394, 4456905, 4419630, 5316500, 4352766, 5939475)
    }
}
