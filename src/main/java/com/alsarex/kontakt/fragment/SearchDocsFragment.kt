/*
 * Shows a searchable, paged list of documents with per-document actions. Each edit in the search
 * field goes to the pagination debouncer, whose collector calls refresh(). The inherited paging
 * then calls requestPage, which queries DocsApi.search with the field's trimmed text, 25 items per
 * page and an offset carried in pageId, and fills the DocListAdapter. Scrolling near the end calls
 * load(true) through PagingScrollListener. Tapping a document opens a popup whose edit and delete
 * actions run through nested callbacks, which patch the adapter and show a toast.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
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
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.adapter.DocListAdapter
import dialogs.DialogHelper
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.goBackOrFinish
import app.kontakt.extensions.saveDocument
import app.util.SectionItem
import app.vk.api.DocsApi
import app.settings.DebounceSearchViewModel
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener
import java.lang.ref.WeakReference

/**
 * Relies on the inherited adapter, recyclerView2, layoutManager, isEndReached, refresh and load,
 * and supplies the layout and the page requests.
 */
class SearchDocsFragment : RefreshListFragment<Doc>() {
    private lateinit var toolbar: Toolbar
    private lateinit var searchContainer: View
    private lateinit var searchView: EditText
    private lateinit var searchClearButton: ImageView

    /**
     * Updated on every text change, but requestPage reads the search field directly rather than
     * this value.
     */
    private var searchQuery: String? = null

    private var menu: Menu? = null // menu items
    private var user: User? = null
    /**
     * Stays 0 until onViewCreated falls back to the current user; results from any other owner_id
     * count as global results.
     */
    private var ownerId = 0

    /**
     * Becomes true once the global-results header has been inserted, so it is added at most once
     * per search; requestPage resets it for the first page.
     */
    private var globalSearchActive = false

    private val pagination = DebounceSearchViewModel()

    /**
     * Kept as a field because the adapter only holds it through a WeakReference; without this
     * strong reference the listener could be collected.
     */
    private val adapterListener = object : DocListAdapter.DocClickListener {
        override fun onDocClick(v: View, doc: Doc) {
            showMoreMenu(v, doc)
        }
    }

    private fun onClearSearchClick(v: View) {
        searchView.setText("")
    }

    private fun showMoreMenu(v: View, doc: Doc) {
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.doc_more_menu)

        // Different options for current user and another user
        val deleteItem = popup.menu.findItem(R.id.more_menu_delete)
        val editItem = popup.menu.findItem(R.id.more_menu_edit)
        val copyItem = popup.menu.findItem(R.id.more_menu_copy)
        // Owners may edit and delete but not copy; for anyone else's document only copy is
        // offered.
        if (doc.owner_id == APIManager.userId) {
            deleteItem.isVisible = true
            editItem.isVisible = true
            copyItem.isVisible = false
        } else {
            deleteItem.isVisible = false
            editItem.isVisible = false
            copyItem.isVisible = true
        }

        popup.setOnMenuItemClickListener { menuItem: MenuItem -> onMoreMenuItemClick(doc, v, menuItem) }
        popup.show()
    }

    /**
     * Returns false for every item, including those it handles.
     */
    private fun onMoreMenuItemClick(doc: Doc, v: View, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more_menu_edit -> DialogHelper.showTextInputDialog(
                    v.context,
                    doc.title,
                    null,
                    getString(R.string.docs_editing),
                    null,
                    getString(R.string.save),
                    getString(R.string.cancel),
                    EditDocListener(this, doc))
            R.id.more_menu_delete -> DocsApi.delete(doc.owner_id, doc.id,
                    DeleteDocCallback(this, doc))
            R.id.more_menu_copy -> copyDocument(doc)
            // Download runs only while the fragment is attached to an activity.
            R.id.more_menu_download -> activity?.let { it.saveDocument(doc) }
            R.id.more_menu_open_browser -> doc.openUrl(v.context)
        }

        return false
    }

    /**
     * Validates the new title from the text dialog before sending the rename request; the dialog
     * stays open until the request succeeds.
     */
    class EditDocListener(private val fragment: SearchDocsFragment, private val doc: Doc) : DialogHelper.TextInputListener {
        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()
        }

        override fun onTextInput(dialog: DialogInterface, text: String) {
            // Accepts 1 to 128 characters without trimming, so "   " passes and an empty string
            // only shows a toast.
            if (text.isNotEmpty() && text.length <= 128) {
                DocsApi.edit(doc.owner_id, doc.id, text, null,
                        EditDocCallback(doc, text, fragment, dialog))
            } else {
                Toast.makeText(fragment.context, R.string.docs_name_must_dont_empty, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Handles the rename result; the dialog is dismissed only in onSuccess, so after an error
         * the user can retry from the same dialog.
         */
        class EditDocCallback(private val doc: Doc, private val newTitle: String, private val fragment: SearchDocsFragment, private val dialog: DialogInterface) : APIManager.ActionCallback() {
            override fun onError(error: VKApiExecutionException?) {
                super.onError(error)
                fragment.context?.let {
                    // Shows the API error's text if there is one, otherwise a generic message;
                    // nothing is shown once the fragment is detached.
                    Toast.makeText(it, if (error != null) error.toString() else fragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess() {
                // Mutates the shared Doc in place, then asks the adapter to redraw it.
                doc.title = newTitle
                (fragment.adapter as? DocListAdapter)?.updateDoc(doc)
                dialog.dismiss()
                fragment.context?.let {
                    Toast.makeText(it, R.string.docs_edited_successfully, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On success removes the document from the list; on any error shows only a generic toast.
     */
    class DeleteDocCallback(private val fragment: SearchDocsFragment, val doc: Doc) : APIManager.ActionCallback() {

        override fun onError(error: VKApiExecutionException?) {
            fragment.context?.let {
                Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            (fragment.adapter as? DocListAdapter)?.removeDoc(doc)
            fragment.context?.let {
                Toast.makeText(it, R.string.docs_success_deleted, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The cast requires the list to use a LinearLayoutManager; any other manager throws
     * ClassCastException here.
     */
    inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Rebinds the adapter's Glide to this fragment, since an adapter kept from before restoration
     * may still hold an older request manager.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (adapter as? DocListAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_search_container
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The casts to MenuItem throw if the inflated menu lacks the filter or profile item.
        inflater.inflate(R.menu.global_search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu

        (this.menu?.findItem(R.id.action_filter) as MenuItem)
                .isVisible = false

        (this.menu?.findItem(R.id.action_go_to_profile) as MenuItem)
                .isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class inflates getLayoutResId(); the views below must exist in that layout.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        toolbar = view.findViewById(R.id.toolbar)
        searchContainer = view.findViewById(R.id.search_container)
        searchView = view.findViewById(R.id.search_view)
        searchClearButton = view.findViewById(R.id.search_clear)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.UserActivity.user")) {
                user = it.getParcelable("com.alsarex.kontakt.activity.UserActivity.user")
            }
        }

        // With no owner set, results are split against the signed-in user's id.
        if (ownerId == 0) {
            ownerId = APIManager.userId
        }

        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }

        // The adapter survives view recreation, so its loaded items persist; only the first view
        // creates it.
        if (adapter == null) {
            adapter = DocListAdapter(Glide.with(this))
        }

        (adapter as? DocListAdapter)?.clickListener = WeakReference(adapterListener)

        // The check stops a second scroll listener from being added when the view is rebuilt with
        // the same RecyclerView.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(PagingScrollListener(layoutManager))
        }

        // Sets the clear button's visibility to match text that may have been restored into the
        // field.
        if (!TextUtils.isEmpty(searchView.text.toString()))
            searchClearButton.visibility = View.VISIBLE
        else
            searchClearButton.visibility = View.GONE

        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val query = s.trim().toString()
                searchQuery = query
                // Visibility uses the untrimmed text, so whitespace-only input still shows the
                // clear button.
                searchClearButton.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE

                pagination.setQuery(query)
            }
        })

        searchView.hint = getString(R.string.search_docs)
        searchClearButton.setOnClickListener { it -> onClearSearchClick(it) }

        // Collection is tied to the view lifecycle, and each query it emits restarts the list from
        // the first page.
        pagination.collectSearch(
            viewLifecycleOwner.lifecycleScope,
            viewLifecycleOwner.lifecycle
        ) {
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    /**
     * A null pageId means a fresh first page; otherwise pageId is the offset string this method
     * returned for the previous page, e.g. "25" after the first page and "50" after the second.
     */
    override fun requestPage(pageId: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, next-page requests fail at once with code -7, while a null
        // pageId (refresh) still goes through.
        if (isEndReached && pageId != null) {
            callback?.fail(VKApiExecutionException(-7, "SearchDocsFragment.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        var offset = 0
        // toInt throws NumberFormatException if pageId is not numeric.
        if (pageId != null && adapter != null && adapter is DocListAdapter) {
            offset = pageId.toInt()
        }

        // The first page starts with no global header so it can be inserted again.
        if (pageId.isNullOrEmpty() || offset == 0) {
            globalSearchActive = false
        }

        // Clears the list up front so stale results vanish while loading, and again on success in
        // case other items arrived meanwhile.
        if (pageId == null) {
            (adapter as? DocListAdapter)?.items?.clear()
            (adapter as? DocListAdapter)?.selectedPosition = 0
        }

        DocsApi.search(searchView.text.toString().trim(), true, 25,
                offset, object : VKApiCallback<VKApiGetDocsResponse> {
            override fun success(response: VKApiGetDocsResponse) {
                isEndReached = false
                val docAdapter = adapter as? DocListAdapter
                if (docAdapter != null) {
                    // An empty page marks the end, so further scrolling does not request more.
                    if (response.items.size == 0) {
                        isEndReached = true
                    }

                    if (pageId == null) {
                        docAdapter.items.clear()
                        docAdapter.selectedPosition = 0
                    }
                    // The 1000-item cap is checked before this page is added, so the list can pass
                    // 1000 by up to one page plus the header.
                    if (docAdapter.items.size >= 1000) {
                        isEndReached = true
                    }
                    // The header goes before the first result from another owner, e.g. own, own,
                    // other, own becomes own, own, header, other, own; after that, pages are
                    // appended unchanged.
                    if (!globalSearchActive) {
                        for (item in response.items) {
                            if (item.owner_id != ownerId && !globalSearchActive) {
                                globalSearchActive = true
                                // The header needs a string resource, so it is skipped while the
                                // fragment has no context.
                                if (context != null) {
                                    docAdapter.items.add(SectionItem(getString(R.string.search_global)))
                                }
                            }

                            docAdapter.items.add(item)
                        }
                    } else {
                        docAdapter.items.addAll(response.items)
                    }
                    // Grows by the result count only, so an inserted header is not counted.
                    docAdapter.selectedPosition = docAdapter.selectedPosition + response.items.size
                    // The next offset always advances by 25, whatever the real number of results.
                    callback?.success((offset + 25).toString())
                } else {
                    // Without a DocListAdapter the page cannot be stored, so the request fails
                    // with code -5.
                    callback?.fail(VKApiExecutionException(-5, "SearchDocsFragment.willRefreshOrLoadNextPageWithNextItem", false,
                            "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Marks the end so scrolling does not keep retrying after a failed request.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }


    /**
     * Returns true for every item, so even unhandled items count as consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.let { 
                it.goBackOrFinish()
            }
            R.id.action_search -> onSearchAction()
        }

        return true
    }

    private fun onSearchAction() {
    }

    companion object
}
