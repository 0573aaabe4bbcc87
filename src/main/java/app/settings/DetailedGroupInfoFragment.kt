/*
 * Shows a community's details as a list in a fragment with a toolbar header. The group first comes
 * from the fragment arguments. showGroup binds it to the toolbar, clears the list and fetches the
 * users behind its contacts. It then rebuilds the rows in a fixed order: info rows, then contacts
 * under a header, then links under a header. A pull to refresh or a page request goes through
 * loadGroup, which fetches the group by id, replaces the stored one and then calls showGroup; both
 * paths call showLoading first and end with onLoadComplete once the last callback returns.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.adapter.StickyHeaderAdapter
import app.kontakt.extensions.findUserById
import app.kontakt.extensions.applyAppBarColor
import lists.ListUtils
import app.vk.api.GroupsApi
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.GlideRecyclerAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKList
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager

/**
 * Items are typed Any because the list mixes info rows, header rows, link objects and contact
 * objects.
 */
class DetailedGroupInfoFragment : RefreshListFragment<Any>() {

    /**
     * Null until onViewCreated reads the arguments. loadGroup replaces it only when the response
     * holds at least one group, so a failed or empty fetch keeps the old one.
     */
    private var group: Group? = null

    /**
     * Both are bound in onCreateView, which runs before onViewCreated and showGroup read them.
     */
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: ToolbarUserView

    /**
     * The paging value and the callback are both ignored, so every page request reloads the whole
     * group.
     */
    override fun requestPage(value: String?, callback: VKApiCallback<in String>?) {
        loadGroup()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_detailed_info
    }

    //region Loaders and refreshers
    private fun buildGroupInfo() {
        // Rows collected here are appended after whatever the adapter already holds. showGroup
        // clears the list before calling this, so repeated loads don't duplicate rows.
        val items = ArrayList<Any>()
        val group = group
        if (group != null) {
            // Without a context no row is built, since every label comes from a string resource.
            context?.let { context ->
                if (!group.status.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.status), group.status))
                }
                if (!group.description.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.description), group.description))
                }
                val activity = group.activity
                if (!activity.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_activity), activity))
                }
                if (group.country != null && !group.country.title.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.country), group.country.title))
                }
                if (group.city != null && !group.city.title.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.city), group.city.title))
                }
                if (!group.site.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_site), group.site))
                }
                // An id of 0 is skipped; an id of 42 gives a row with the text 42.
                if (group.id != 0) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_id), group.id.toString()))
                }
                if (!group.screen_name.isNullOrEmpty()) {
                    items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_screen_name), group.screen_name))
                }
                // The type row also depends on screen_name. Type 1 with screen_name x adds a page
                // row, while type 1 with an empty screen_name adds none. Any type other than 0, 1
                // or 2 adds no type row.
                when(group.type) {
                    0 -> {
                        if (!group.screen_name.isNullOrEmpty()) {
                            items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_type), getString(R.string.group_type_group)))
                        }
                    }
                    1 -> {
                        if (!group.screen_name.isNullOrEmpty()) {
                            items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_type), getString(R.string.group_type_page)))
                        }
                    }
                    2 -> {
                        if (!group.screen_name.isNullOrEmpty()) {
                            items.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.group_type), getString(R.string.group_type_event)))
                        }
                    }
                }
            }
        }

        // The cast leaves the list untouched when the adapter is not a GlideRecyclerAdapter.
        if (items.size > 0) {
            (adapter as? GlideRecyclerAdapter)?.items?.addAll(items)
        }
    }

    /**
     * The header needs a context but the links are appended even without one, so with no context
     * they appear without a header.
     */
    private fun addLinks(links: VKList<VKApiCommunityFull.Link>?) {
        if (!links.isNullOrEmpty()) {
            context?.let { context ->
                (adapter as? GlideRecyclerAdapter)?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.group_links)))
            }
            (adapter as? GlideRecyclerAdapter)?.items?.addAll(links)
        }
    }

    /**
     * Works like addLinks: one header row, then each contact object as its own row.
     */
    private fun addContacts(contacts: VKList<VKApiCommunityFull.Contact>?) {
        if (!contacts.isNullOrEmpty()) {
            context?.let { context ->
                (adapter as? GlideRecyclerAdapter)?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.group_contacts)))
            }
            (adapter as? GlideRecyclerAdapter)?.items?.addAll(contacts)
        }
    }

    private fun loadGroup() {
        showLoading()
        // With no group, the method returns after showLoading and makes no request.
        val group = group
        if (group != null) {
            GroupsApi.getById(group.id.toString(), callback = object : VKApiCallback<VKApiGroupsResponse> {
                override fun success(objects: VKApiGroupsResponse) {
                    // Only the first group of the response is used. An empty list keeps the
                    // current group, and showGroup redraws it either way.
                    val group: Group? = ListUtils.firstOrNull(objects.items)
                    if (group != null) {
                        this@DetailedGroupInfoFragment.group = group
                    }
                    showGroup()
                }

                // On failure a toast is shown and loading ends. The group and the list stay as they were.
                override fun fail(error: VKApiExecutionException) {
                    context?.let { context ->
                        Toast.makeText(context, error.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                    onLoadComplete()
                }
            })
        }
    }
    //endregion

    //region UI
    private fun showGroup() {
        // showLoading runs here as well because showGroup is also entered directly from
        // onViewCreated, not only after loadGroup.
        showLoading()

        (activity as? AppCompatActivity)?.let { activity ->
            activity.setSupportActionBar(toolbar)
            val supportActionBar = activity.supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)

            // The toolbar is bound before the list is rebuilt, using the group as it stands now.
            toolbar.bindGroup(activity, group, Glide.with(activity))

            (adapter as? StickyHeaderAdapter)?.items?.clear()

            // Ids are taken from each contact's id. With no contacts the list is empty, and the
            // request is still made with it.
            val ids = ArrayList<Int>()
            group?.contacts?.forEach {
                ids.add(it.id)
            }
            VKUsers.getByIdsAsync(ids, callback = object : VKApiCallback<List<User>> {
                override fun success(objects: List<User>) {
                    buildGroupInfo()

                    // The field is read again at callback time, so this uses whatever group is
                    // stored when the users arrive.
                    val group = group
                    if (group != null) {
                        val contacts = group.contacts
                        if (contacts != null) {
                            // Users are attached by matching each contact's user_id. When no users
                            // come back, the contacts keep their current user value.
                            if (objects.isNotEmpty()) {
                                contacts.forEach {
                                    it.user = objects.findUserById(it.user_id)
                                }
                            }
                            // Contacts are added before links, so their header and rows sit above
                            // the links section.
                            addContacts(contacts)
                        }
                        val links = group.links
                        if (links != null) {
                            addLinks(links)
                        }
                    }

                    onLoadComplete()
                }

                // When the user lookup fails, the info rows and links are still shown, but the
                // contacts section is left out.
                override fun fail(error: VKApiExecutionException) {
                    buildGroupInfo()

                    val group = group
                    if (group != null) {
                        addLinks(group.links)
                    }

                    onLoadComplete()
                }
            })
        }
    }
    //endregion

    //region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this fragment to receive options-menu callbacks from its activity.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // The key must match the one used when the group was put into the arguments; otherwise
            // group stays null.
            group = it.getParcelable("com.alsarex.kontakt.activity.DetailedGroupInfoActivity")
        }

        // A new sticky-header layout manager is made for each view.
        layoutManager = StickyHeadersLinearLayoutManager<StickyHeaderAdapter>(activity)

        val firstLaunch: Boolean
        // firstLaunch is false when the adapter is made here, and then showGroup runs below with
        // the argument group. When an adapter already existed, firstLaunch is true, its items are
        // kept and no load starts.
        if (adapter == null) {
            firstLaunch = false
            adapter = StickyHeaderAdapter(Glide.with(this))
        } else {
            firstLaunch = true
        }
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }
        // The cast relies on the layout manager set above. Generic types are erased, so a star
        // projection is enough.
        recyclerView.layoutManager = layoutManager as StickyHeadersLinearLayoutManager<*>
        // Pull to refresh refetches the group from the API instead of redrawing the copy taken
        // from the arguments.
        refreshLayout.setOnRefreshListener {
            loadGroup()
        }

        if (!firstLaunch) {
            showGroup()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // After state is restored, the adapter is handed a Glide request manager bound to this
        // fragment.
        super.onViewStateRestored(savedInstanceState)
        (adapter as? StickyHeaderAdapter)?.setGlide(Glide.with(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)

        // The base layout must contain appbar and toolbar, and a null root throws here.
        appBarLayout = root!!.findViewById(R.id.appbar)
        toolbar = root.findViewById(R.id.toolbar)

        (activity as? AppCompatActivity)?.let { activity ->
            activity.setSupportActionBar(toolbar)
            val supportActionBar = activity.supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }

        // onResume repeats this call, so the colors are applied again each time the fragment
        // resumes, not only when the view is built.
        context?.applyAppBarColor(appBarLayout, toolbar)

        return root
    }

    override fun onResume() {
        super.onResume()
        context?.applyAppBarColor(appBarLayout, toolbar)
    }
    //endregion
}
