/*
 * Shows a user's friends grouped into birthday sections in a sticky-header list, using
 * FriendSectioner's shared lists as a cache across screens. requestPage is the only load path and
 * serves a single page: with a non-null cursor it fails at once. With no cursor it either
 * re-sections the cached lists or fetches the friends and runs the whole sort-and-section
 * pipeline, then copies sectionedBirthdays into the adapter on the UI thread. Each path sets
 * isEndReached. onCreateView must run before onViewCreated and onResume, which read the lateinit
 * app bar views it assigns.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.UserListAdapter
import app.data.FriendSectioner
import com.alsarex.kontakt.navigation.ThemeUtils.getFriendsSortType
import com.alsarex.kontakt.navigation.ThemeUtils.setupAppBar as setupAppBarAndToolbar
import app.settings.RefreshListFragment
import app.vk.api.FriendsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import ui.callback.EndlessScrollListener

class BirthdaysFragment : RefreshListFragment<Group>() {
    /**
     * Stays 0 unless the fragment arguments carry it; it is passed unchanged to getFriendsSorted.
     */
    private var userId = 0
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mAppBarLayout: AppBarLayout
    private lateinit var mToolbar: Toolbar

    inner class BirthdaysScrollListener : EndlessScrollListener {
        /**
         * The cast requires a LinearLayoutManager, so a null or any other manager makes
         * construction throw.
         */
        constructor(layoutManager: RecyclerView.LayoutManager?) : super(layoutManager as LinearLayoutManager) {}

        /**
         * Every near-end scroll asks for more, but requestPage rejects any non-null cursor, so no
         * second page is ever appended.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the app bar styling on each resume, but only while a context is attached.
        if (context != null) setupAppBarAndToolbar(
            context as Context,
            mAppBarLayout,
            mToolbar
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Assumes the base class inflated a view from getLayoutResId whose layout contains both
        // appbar and toolbar ids.
        mAppBarLayout = view!!.findViewById(R.id.appbar)
        mToolbar = view.findViewById(R.id.toolbar)
        return view
    }

    override fun requestPage(
        nextCursor: String?,
        callback: VKApiCallback<in String>?
    ) {
        // Error code -7 tells the callback that data is already loading or that there is no more
        // data.
        if (nextCursor != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "BirthdaysFragment.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        // An empty upcoming list is taken to mean "not loaded", so friends with no upcoming
        // birthdays are fetched again on every refresh.
        if (FriendSectioner.upcomingBirthdays.isNotEmpty()) {
            // Friends are already loaded: only rebuild the birthday sections off the UI thread
            Thread {
                // When the fragment is detached, activity is null, so neither the rebuild nor the
                // UI update runs and the callback is never called.
                activity?.applicationContext?.let {
                    FriendSectioner.buildBirthdaySections(
                        it,
                        FriendSectioner.friends,
                        FriendSectioner.todayBirthdays,
                        FriendSectioner.upcomingBirthdays,
                        FriendSectioner.sectionedBirthdays
                    )
                }
                activity?.runOnUiThread {
                    // The safe cast leaves the list untouched if the adapter is not a
                    // UserListAdapter; the items are replaced in place rather than appended.
                    val adapter = adapter as? UserListAdapter
                    adapter?.items?.clear()
                    adapter?.items?.addAll(FriendSectioner.sectionedBirthdays)
                    callback?.success("Success")
                    // Marks the list complete because the whole set arrives in one load.
                    isEndReached = true
                }
            }.start()
        } else {
            FriendsApi.getFriendsSorted(
                userId,
                false,
                object : VKApiCallback<VKApiGetListUsersResponse> {
                    override fun success(result: VKApiGetListUsersResponse) {
                        val items = result.items
                        // The sectioning runs on IO and is awaited, so the adapter is filled on
                        // Main only after every shared list has been rebuilt.
                        CoroutineScope(Dispatchers.Main).launch {
                            async(Dispatchers.IO) {
                                // Replaces the cached friends and marks them loaded before any
                                // sorting, even when no context is left to build the sections.
                                FriendSectioner.friends.clear()
                                FriendSectioner.friends.addAll(items)
                                FriendSectioner.setLoaded(true)
                                // Without a context, nothing is sectioned and the adapter receives
                                // whatever sectionedBirthdays already held.
                                context?.let { ctx ->
                                    val sortType = getFriendsSortType(
                                        ctx
                                    )
                                    // Sorting runs before buildFriendSections, which takes the
                                    // same importantFriends list, and fillBirthdays fills today
                                    // and upcoming before buildBirthdaySections reads them.
                                    FriendSectioner.sortFriends(5, sortType, FriendSectioner.friends, FriendSectioner.importantFriends)
                                    FriendSectioner.buildFriendSections(
                                        ctx,
                                        5,
                                        sortType,
                                        FriendSectioner.importantFriends,
                                        FriendSectioner.sectionedFriends
                                    )
                                    FriendSectioner.fillBirthdays(
                                        ctx,
                                        FriendSectioner.friends,
                                        FriendSectioner.todayBirthdays,
                                        FriendSectioner.upcomingBirthdays
                                    )
                                    FriendSectioner.buildBirthdaySections(
                                        ctx.applicationContext,
                                        FriendSectioner.friends,
                                        FriendSectioner.todayBirthdays,
                                        FriendSectioner.upcomingBirthdays,
                                        FriendSectioner.sectionedBirthdays
                                    )
                                }
                            }.await()
                            // Same replacement as on the cached path: clear, then copy
                            // sectionedBirthdays.
                            val adapter = adapter as? UserListAdapter
                            adapter?.items?.clear()
                            adapter?.items?.addAll(FriendSectioner.sectionedBirthdays)
                            isEndReached = true
                            callback?.success("Success")
                        }
                    }

                    // On failure the lists already held are re-sectioned and shown, and the
                    // callback receives the error.
                    override fun fail(error: VKApiExecutionException) {
                        // Runs on a plain thread and posts the adapter update back, so even an
                        // empty cache leaves the list consistent with the shared lists.
                        Thread {
                            activity?.applicationContext?.let {
                                FriendSectioner.buildBirthdaySections(
                                    it,
                                    FriendSectioner.friends,
                                    FriendSectioner.todayBirthdays,
                                    FriendSectioner.upcomingBirthdays,
                                    FriendSectioner.sectionedBirthdays
                                )
                            }
                            activity?.runOnUiThread {
                                val adapter = adapter as? UserListAdapter
                                adapter?.items?.clear()
                                adapter?.items?.addAll(FriendSectioner.sectionedBirthdays)
                                callback?.fail(error)
                                // Set even on failure, so scrolling does not retry; only another
                                // refresh fetches again.
                                isEndReached = true
                            }
                        }.start()
                    }
                }
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the user id under this key; without arguments it stays 0.
        if (arguments != null) userId = arguments!!.getInt("FriendsGroupsFragment.user")
        var createAdapter = false
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            appCompatActivity.supportActionBar?.title =
                appCompatActivity.getString(R.string.friends_birthday)
        }
        if (context != null) setupAppBarAndToolbar(context!!, mAppBarLayout, mToolbar)
        // Created anew on each view creation, but it reaches the RecyclerView only when no adapter
        // is attached yet.
        layoutManager = StickyHeadersLinearLayoutManager(activity)
        // The adapter outlives the view, so its items survive view recreation; createAdapter
        // records whether it is new.
        if (adapter == null) {
            adapter = UserListAdapter(Glide.with(this))
            createAdapter = true
        }
        // Attaching only once keeps the scroll listener from being added twice to the same
        // RecyclerView.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager as StickyHeadersLinearLayoutManager<*>
            recyclerView.addOnScrollListener(BirthdaysScrollListener(layoutManager))
        }
        // Loads only for a new adapter; a recreated view shows the items already held.
        if (createAdapter) refresh()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? UserListAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_birthdays
    }

    companion object
}
