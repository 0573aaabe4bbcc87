/*
 * Shows the current account's watched users in a list and opens a detail screen for a tapped or
 * newly picked user. Once the fragment is visible and its view exists, setupAdapter builds a
 * WatchingUserAdapter a single time and calls the base class refresh(). requestPage takes watched
 * ids from Realm, or asks APIManager for them when Realm has none. getUsers then loads the
 * profiles through VKUsers, fills the adapter, writes them back to Realm on the IO dispatcher, and
 * only after that reports to the callback. onResume reloads the list from the Realm ids, and
 * picking a user in SelectUserActivity comes back through onActivityResult with request code 101.
 */
package answers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.data.RealmDatabaseManager
import app.data.RealmHelper
import app.kontakt.extensions.loadWatchingUsers
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.startFragmentActivityWithParcelables
import app.vk.api.VKUsers
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.activity.WatchingUserActivity
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.adapter.WatchingUserAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.settings.RefreshListFragment
import ui.callback.RefreshListener
import java.lang.ref.WeakReference

class AnswersWatchingFragment: RefreshListFragment<User?>(), RefreshListener {

    private var currentUserId: Int? = null
    /**
     * Holds the last visibility hint; adapter setup and the resume reload run only while it is
     * true and the view exists.
     */
    private var menuVisible = false

    companion object

    /**
     * Starts the picker with sex 0 and watching true. Request code 101 must match the check in
     * onActivityResult, or the picked user is ignored.
     */
    private val selectUserClickListener = View.OnClickListener {
        val intent = Intent(activity, SelectUserActivity::class.java)
        intent.putExtra("SelectUserActivity.sex", 0)
        intent.putExtra("SelectUserActivity.watching", true)
        startActivityForResult(intent, 101)
    }
    
    /**
     * A null user is ignored; otherwise the user is passed to WatchingUserActivity under the same
     * extra key that onActivityResult reads.
     */
    private val usersViewListener = object : UsersView.CombinedListener {
        override fun onUserClick(view: View, user: User?) {
            user?.let {
                startFragmentActivityWithParcelables(
                    WatchingUserActivity::class.java,
                    mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user" to it)
                )
            }
        }
    }

    /**
     * The adapter is filled only when it is a WatchingUserAdapter. When the ids are not empty,
     * callback success is sent only after the Realm transaction ends, so a caller sees the saved
     * state.
     */
    private fun getUsers(result: List<Int>?, callback: VKApiCallback<in String>?) {
        // A null or empty id list empties the list and reports success at once.
        if (result == null || result.isEmpty()) {
            (adapter as? WatchingUserAdapter)?.let { it.items.clear(); it.setEmpty(true) }
            if (callback != null) {
                callback.success("Success")
            }
        } else {
            VKUsers.getByIdsAsync(result, "first_name,photo_200,photo_100,photo_max_orig,sex,can_write_private_message,friend_status,is_hidden_from_feed", object : VKApiCallback<List<User>> {
                override fun success(users: List<User>) {
                    val current = adapter
                    // If the adapter has not been set up yet or is another type, nothing is shown
                    // and the callback gets a -5 error.
                    val watching: CommonUserAdapter? = if (current is WatchingUserAdapter) current else null
                    if (watching != null) {
                        watching.items.clear()
                        watching.items.addAll(users)
                        watching.setEmpty(watching.items.size == 0)
                        // Adapter changes and the callback stay on the main thread, and only the
                        // database write moves to IO.
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                RealmDatabaseManager.runTransaction(Realm.Transaction { realm -> saveUsersToRealm(users, realm) }, null, null)
                            }
                            if (callback != null) {
                                callback.success("Success")
                            }
                        }
                    } else if (callback != null) {
                        callback.fail(VKApiExecutionException(-5, "AnswersWatchingFragment.getUsers", false, "Произошла ошибка", Bundle.EMPTY))
                    }
                }

                // A failed request clears the list and shows the empty state. The caller gets a
                // new -5 exception instead of the VK error.
                override fun fail(error: VKApiExecutionException) {
                    val current = adapter
                    val watching: CommonUserAdapter? = if (current is WatchingUserAdapter) current else null
                    watching?.items?.clear()
                    watching?.setEmpty(true)
                    if (callback != null) {
                        callback.fail(VKApiExecutionException(-5, "AnswersWatchingFragment.getUsers", false, "Произошла ошибка", Bundle.EMPTY))
                    }
                }
            })
        }
    }

    /**
     * Listeners are attached again on each call, but the adapter is created and refresh()
     * triggered only once, when the adapter was null. The click listener is held through a
     * WeakReference, and the selectUserClickListener field keeps it reachable while the fragment
     * lives.
     */
    private fun setupAdapter() {
        currentUserId = APIManager.userId
        var created = false
        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = WatchingUserAdapter(glide)
            created = true
        }
        val adapter = adapter as WatchingUserAdapter
        adapter.listener = WeakReference(selectUserClickListener)
        adapter.setClickListener(usersViewListener)
        // An adapter that is already attached to the RecyclerView is left in place.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
        }
        if (created) {
            onAdapterCreated()
        }
    }

    private fun onAdapterCreated() {
        refresh()
    }

    private fun refreshFromDatabase() {
        // Skips the reload while the base class reports a load in progress, so two requests do not
        // fill the adapter at once.
        if (isLoading) return
        // The realm is closed as soon as the ids are read, before any network call starts.
        val realm = openDefaultRealm()
        val users = realm.loadWatchingUsers(APIManager.userId)
        if (!realm.isClosed) {
            realm.close()
        }
        // For stored users with ids 5 and 9, ids becomes [5, 9]. Both profiles are fetched again,
        // and on success the adapter redraws. A failure is only logged.
        if (users.isNotEmpty()) {
            val ids = ArrayList<Int>()
            for (i in users.indices) {
                ids.add(users[i].id)
            }
            getUsers(ids, object : VKApiCallback<String> {
                override fun success(result: String) {
                    adapter?.notifyDataSetChanged()
                }
                override fun fail(error: VKApiExecutionException) {
                    Log.e("AnswersWatchingFragment", error.message ?: error.toString())
                }
            })
        } else {
            // With nothing stored, the list is cleared and the empty state is shown.
            val current = adapter
            val watching: WatchingUserAdapter? = if (current is WatchingUserAdapter) current else null
            watching?.setEmpty(true)
            watching?.items?.clear()
            watching?.notifyDataSetChanged()
        }
    }

    /**
     * Runs inside the transaction opened in getUsers. Each user is written as a simple JSON object
     * keyed by its id and the current account id.
     */
    private fun saveUsersToRealm(users: List<User>, realm: Realm) {
        for (user in users) {
            val json = user.toSimpleJsonObject()
            RealmHelper.updateFields(realm, json, user.id, APIManager.userId)
        }
    }

    /**
     * This hint can come before or after the view exists, so onViewCreated repeats the same check
     * to set up the adapter.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        menuVisible = isVisibleToUser
        if (menuVisible && view != null) {
            setupAdapter()
        }
    }

    override fun onResume() {
        super.onResume()
        if (menuVisible && view != null) {
            refreshFromDatabase()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (menuVisible && this.view != null) {
            setupAdapter()
        }
    }

    /**
     * If an adapter already exists at this point, it gets a Glide request manager tied to this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = adapter
        val watching: CommonUserAdapter? = if (current is WatchingUserAdapter) current else null
        if (watching != null) {
            watching.glide = Glide.with(this)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab_main
    }

    /**
     * Only scrolls the list back to the first item; the data is not reloaded here.
     */
    override fun onRefresh() {
        val llm = recyclerView2.layoutManager
        if (llm is LinearLayoutManager) {
            llm.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * A non-null groupId asks for a further page. There is none, so the list is marked empty and
     * the callback fails with -7.
     */
    override fun requestPage(groupId: String?, callback: VKApiCallback<in String>?) {
        if (groupId != null) {
            val current = adapter
            val watching: CommonUserAdapter? = if (current is WatchingUserAdapter) current else null
            if (watching != null) {
                watching.empty = true
            }
            if (callback != null) {
                callback.fail(VKApiExecutionException(-7, "AnswersWatchingFragment.willRefreshOrLoad", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            }
            return
        }
        val userId = APIManager.userId
        val realm = openDefaultRealm()
        val users = realm.loadWatchingUsers(APIManager.userId)
        if (!realm.isClosed) { realm.close() }
        // Ids stored in Realm are used first; the APIManager request runs only when none are
        // stored.
        if (users.isNotEmpty()) {
            val ids = ArrayList<Int>()
            for (i in users.indices) {
                ids.add(users[i].id)
            }
            getUsers(ids, callback)
        } else {
            // Throws if the fragment is not attached to a context when this runs.
            val context: Context = this.context!!
            APIManager.getActiveWatchingUsers(context, userId, object : VKApiCallback<List<Int>> {
                override fun success(result: List<Int>) {
                    getUsers(result, callback)
                }
                // Unlike getUsers, this passes the original error to the caller unchanged.
                override fun fail(error: VKApiExecutionException) {
                    val current = adapter
                    val watching: CommonUserAdapter? = if (current is WatchingUserAdapter) current else null
                    watching?.setEmpty(true)
                    callback?.fail(error)
                }
            })
        }
    }

    /**
     * Only an OK result for request 101 that carries a user opens the detail screen, the same
     * screen a tap in the list opens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null
            && data.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user")) {
            val user = data.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
            if (user != null) {
                startFragmentActivityWithParcelables(
                    WatchingUserActivity::class.java,
                    mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user" to user)
                )
            }
        }
    }
}
