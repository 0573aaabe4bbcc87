/*
 * Shows a paged list of group invitations in a scrolling list screen. onViewCreated binds the
 * toolbar and sets it up as the action bar, creates the list adapter only when none exists yet,
 * and attaches an endless scroll listener that requests more items. It starts a reload only when
 * the adapter is new. loadPageData requests 25 invites at the offset carried as the nextFrom
 * string. On the first page it replaces the adapter's items and their per-item flags, and on later
 * pages it appends them. It then passes the next offset back through the callback. The inherited
 * hasMore flag is set when a page comes back empty or the request fails; while it is set, requests
 * that carry a nextFrom are refused.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.api.methods.GroupsApi
import com.alsarex.kontakt.listeners.EndlessScrollListener
import com.alsarex.kontakt.model.InvitedGroup
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.vk.api.model.VKApiGroupsInvitesResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList

class GroupsInvitesFragment : CommonScrollableFragment<InvitedGroup>() {
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    companion object

    override fun onResume() {
        super.onResume()
        // Set the group theme
        context?.let {
            val themeColor: Int = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(themeColor)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inits
        ButterKnife.bind(this, view)
        // Becomes true only when an adapter already exists, meaning the fragment kept its data
        // across view recreation, so no reload is started.
        var loaded = false

        // Toolbar
        val component = activity
        if (component is AppCompatActivity) {
            component.setSupportActionBar(mToolbar)
            component.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            component.supportActionBar?.setHomeButtonEnabled(true)
            component.supportActionBar?.title = component.getString(R.string.groups_invites)
        }

        // Set the group theme
        context?.let {
            val themeColor: Int = ThemeUtils.getThemeColor(it)
            mToolbar.setBackgroundColor(themeColor)
        }

        // Arguments
        val args = arguments

        if (args != null) {
            if (args.containsKey("object"))
                args.getParcelable<Parcelable>("object")
            if (args.containsKey("LikesRepostsActivity.repostsOnly"))
                args.getBoolean("LikesRepostsActivity.repostsOnly", false)
        }

        if (adapter == null) {
            val glide: RequestManager = Glide.with(this)
            adapter = CommonUserAdapter(glide)
            loaded = false
        } else {
            loaded = true
        }

        // A fresh view has no adapter, so the adapter and one scroll listener are attached once
        // per RecyclerView; a view that already has an adapter gets no second listener.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter

            recyclerView?.let {
                // The cast throws if layoutManager is null or is not a LinearLayoutManager.
                it.addOnScrollListener(object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                    // The page and totalItemsCount values from the listener are not used here; the
                    // paging position comes from the nextFrom string.
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        loadPosts(true)
                    }
                })
            }
        }
        if (!loaded) {
            reload()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // An adapter that survived from an earlier view gets a RequestManager bound to this
        // fragment again.
        if (adapter != null && adapter is CommonUserAdapter) {
            (adapter as CommonUserAdapter).setGlide(Glide.with(this))
        }
    }

    override fun loadPageData(nextFrom: String?, callback: VKApiCallback<in String>?) {
        // Refuse a follow-up page while the flag is set
        if (hasMore && nextFrom != null) {
            if (callback != null) {
                callback.fail(VKApiExecutionException(-7, "GroupsInvitesFragment", false, "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.", Bundle.EMPTY))
            }
            return
        }

        // A null nextFrom gives offset 0; otherwise the string is parsed, and a non-numeric value
        // throws NumberFormatException.
        var autoInc = 0
        if (nextFrom != null && adapter != null && adapter is CommonUserAdapter) {
            autoInc = nextFrom.toInt()
        }

        GroupsApi.getInvites(autoInc, 25, object : VKApiCallback<VKApiGroupsInvitesResponse> {
            override fun success(value: VKApiGroupsInvitesResponse) {
                // Cleared on every success before the page is checked, so one non-empty page
                // re-enables follow-up requests.
                hasMore = false

                val _items: VKList<InvitedGroup> = value.items
                val invitesAdapter: CommonUserAdapter? = adapter as? CommonUserAdapter

                if (invitesAdapter != null) {
                    // An empty page sets the flag, so the next call that carries a nextFrom is
                    // refused at the top of this method.
                    if (_items.size == 0) {
                        hasMore = true
                    }
                    // A null nextFrom marks a first load or reload: all three parallel lists are
                    // emptied before the new items are added.
                    if (nextFrom == null) {
                        invitesAdapter.items.clear()
                        invitesAdapter.checked.clear()
                        invitesAdapter.expanded.clear()
                    }
                    invitesAdapter.items.addAll(_items)

                    // Add checked and expanded flags for each new item
                    for (foo in (0 until _items.size)) {
                        invitesAdapter.checked.add(false)
                        invitesAdapter.expanded.add(false)
                    }

                    if (callback != null) {
                        // The next offset always grows by 25, whatever count actually came back:
                        // offset 25 yields "50" even when only 10 items arrived.
                        callback.success(((autoInc + 25).toString()))
                    }
                } else {
                    if (callback != null) {
                        callback.fail(VKApiExecutionException(-5, "GroupsInvitesFragment", false, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430", Bundle.EMPTY))
                    }
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure sets the flag, so follow-up pages are refused until a call with a null
                // nextFrom succeeds.
                hasMore = true
                if (callback != null) {
                    callback.fail(error)
                }
            }
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_groups_invites
    }
}
