/*
 * Shows a pageable list of groups from GroupsApi.getGroups and finishes the host activity with the
 * tapped group as its result. Optional photo, video, product and post parcelables arrive through
 * arguments or saved state, are written back in onSaveInstanceState, and are copied into the
 * result intent next to the group. requestPage fetches 25 groups per call and hands the next
 * offset to the base class as a string; LoadMoreScrollListener asks for more while scrolling.
 * onCreateView must run before onViewCreated and onResume, because it assigns the lateinit toolbar
 * they use.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.UserListAdapter
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class SelectGroupFragment: RefreshListFragment<Group>() {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    /**
     * Passed as all three flags to getGroups. It is read from arguments, then replaced by the
     * saved-state value whenever that key is present.
     */
    private var isAdmin: Boolean = false

    /**
     * Attachments are not changed here: non-null ones ride along in the result intent, and null
     * ones are left out.
     */
    private var photo: Photo? = null
    private var video: Video? = null
    private var product: Product? = null
    private var post: Post? = null

    /**
     * A null group yields RESULT_CANCELED with no data. Any other group yields RESULT_OK with the
     * group plus each non-null attachment under the same "SelectGroupActivity." keys. The activity
     * is finished in both cases.
     */
    private fun finishWithGroup(group: Group?) {
        if (group != null) {
            val result = Intent()
            result.putExtra("SelectGroupActivity.group", group)
            if (photo != null)
                result.putExtra("SelectGroupActivity.photo", photo)
            if (video != null)
                result.putExtra("SelectGroupActivity.video", video)
            if (product != null)
                result.putExtra("SelectGroupActivity.product", product)
            if (post != null)
                result.putExtra("SelectGroupActivity.post", post)
            activity?.setResult(Activity.RESULT_OK, result)
        } else {
            activity?.setResult(Activity.RESULT_CANCELED)
        }

        activity?.finish()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the toolbar takes whatever getToolbarColor returns at that
        // moment.
        context?.getToolbarColor()?.let {
            toolbar.setBackgroundColor(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only non-null attachments are stored, so a missing key on restore means that attachment
        // was null.
        photo?.let { outState.putParcelable("SelectGroupActivity.photo", it) }
        video?.let { outState.putParcelable("SelectGroupActivity.video", it) }
        product?.let { outState.putParcelable("SelectGroupActivity.product", it) }
        post?.let { outState.putParcelable("SelectGroupActivity.post", it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are read first. The saved-state block below only fills attachments that are
        // still null, so argument values take precedence.
        val args = arguments
        if (args != null) {
            if (args.containsKey("SelectGroupActivity.is_admin"))
                isAdmin = args.getBoolean("SelectGroupActivity.is_admin", false)
            if (args.containsKey("SelectGroupActivity.photo"))
                photo = args.getParcelable("SelectGroupActivity.photo")
            if (args.containsKey("SelectGroupActivity.video"))
                video = args.getParcelable("SelectGroupActivity.video")
            if (args.containsKey("SelectGroupActivity.product"))
                product = args.getParcelable("SelectGroupActivity.product")
            if (args.containsKey("SelectGroupActivity.post"))
                post = args.getParcelable("SelectGroupActivity.post")
        }

        if (savedInstanceState != null) {
            if (photo == null && savedInstanceState.containsKey("SelectGroupActivity.photo"))
                photo = savedInstanceState.getParcelable("SelectGroupActivity.photo")
            if (video == null && savedInstanceState.containsKey("SelectGroupActivity.video"))
                video = savedInstanceState.getParcelable("SelectGroupActivity.video")
            if (product == null && savedInstanceState.containsKey("SelectGroupActivity.product"))
                product = savedInstanceState.getParcelable("SelectGroupActivity.product")
            if (post == null && savedInstanceState.containsKey("SelectGroupActivity.post"))
                post = savedInstanceState.getParcelable("SelectGroupActivity.post")
            if (savedInstanceState.containsKey("SelectGroupActivity.is_admin"))
                isAdmin = savedInstanceState.getBoolean("SelectGroupActivity.is_admin")
        }

        // The toolbar becomes the support action bar with an up arrow, and onOptionsItemSelected
        // handles that arrow as android.R.id.home.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.getToolbarColor()?.let {
            toolbar.setBackgroundColor(it)
        }

        // A non-null adapter means this instance built its list before, for example when the view
        // is recreated. In that case its items are kept and the first page is not fetched again.
        var dontLoadFirstPage = false
        if (adapter == null) {
            adapter = UserListAdapter(Glide.with(this))
            (adapter as UserListAdapter).setClickListener(object: UsersView.CombinedListener {
                override fun onGroupClick(view: View, item: Group?) {
                    finishWithGroup(item)
                }

            })
        } else {
            dontLoadFirstPage = true
        }

        // The adapter and scroll listener are attached only to a RecyclerView that has no adapter
        // yet, so the listener is not added twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = (adapter as UserListAdapter)
            recyclerView.addOnScrollListener(LoadMoreScrollListener(this, layoutManager as LinearLayoutManager))
        }

        if (!dontLoadFirstPage)
            refresh()
    }

    /**
     * This repeats the restore from onViewCreated. Each attachment is still filled only while
     * null, so values already set stay as they are.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            if (photo == null && savedInstanceState.containsKey("SelectGroupActivity.photo"))
                photo = savedInstanceState.getParcelable("SelectGroupActivity.photo")
            if (video == null && savedInstanceState.containsKey("SelectGroupActivity.video"))
                video = savedInstanceState.getParcelable("SelectGroupActivity.video")
            if (product == null && savedInstanceState.containsKey("SelectGroupActivity.product"))
                product = savedInstanceState.getParcelable("SelectGroupActivity.product")
            if (post == null && savedInstanceState.containsKey("SelectGroupActivity.post"))
                post = savedInstanceState.getParcelable("SelectGroupActivity.post")
            if (savedInstanceState.containsKey("SelectGroupActivity.is_admin"))
                isAdmin = savedInstanceState.getBoolean("SelectGroupActivity.is_admin")
        }
    }

    /**
     * Gives the adapter a request manager from Glide.with(this) after state is restored, including
     * when an existing adapter is reused.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (adapter as? UserListAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_refreshable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class must return a view containing R.id.toolbar; a null view fails here
        // through !!.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        toolbar = view.findViewById(R.id.toolbar)

        return view
    }

    /**
     * A null offset means load the first page and replace the list. Because a null offset bypasses
     * the end check, a refresh always reaches the API.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, requests for later pages fail at once with code -7 and make no
        // API call.
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "SelectGroupFragment", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // The offset string is parsed as a number, and a non-numeric value throws
        // NumberFormatException. For example, offset "25" gives listOffset 25, and success then
        // reports "50".
        val listOffset = if (offset != null && adapter is CommonUserAdapter) offset.toInt() else 0

        GroupsApi.getGroups(null, listOffset, 25, isAdmin, isAdmin, isAdmin, object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                // The end flag is reset on every successful response and set again only if the
                // page is empty.
                isEndReached = false

                val items = result.items

                (adapter as? CommonUserAdapter)?.let {
                    if (items.size == 0)
                        isEndReached = true

                    if (offset == null) {
                        // A first-page load clears the old items, so a refresh replaces the list
                        // instead of appending to it.
                        it.items.clear()
                    }
                    it.items.addAll(items)
                    // The next offset always advances by 25, even for a short page. A page of 10
                    // items at listOffset 0 still reports "25".
                    callback?.success((listOffset + 25).toString())
                } ?: callback?.fail(VKApiExecutionException(-5, "SelectGroupFragment", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // Any API error marks the end. Later page requests then fail with -7 until a
                // refresh succeeds and clears the flag.
                isEndReached = true
                callback?.fail(VKApiExecutionException(-5, "SelectGroupFragment", false, "Произошла ошибка", Bundle.EMPTY))
            }
        })
    }

    /**
     * Returns true for every item, including ids not matched below. action_search reloads from the
     * first page through refresh.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                activity?.finish()
            R.id.action_ok ->
                (adapter as? UserListAdapter)?.let { }
            R.id.action_search ->
                refresh()
        }

        return true
    }

    companion object


    /**
     * When EndlessScrollListener fires onLoadMore, this calls the fragment's load(true); the page
     * and count arguments are ignored.
     */
    class LoadMoreScrollListener(private val fragment: SelectGroupFragment, layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }

    }
}
