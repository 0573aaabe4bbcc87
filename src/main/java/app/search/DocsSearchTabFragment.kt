/*
 * Shows document search results in a paged list and offers copy, save, delete or open-in-browser
 * actions from a popup menu on each item. The adapter is set up once the tab is both visible and
 * has a view, whichever of setUserVisibleHint or onViewCreated comes second, and a newly created
 * adapter triggers refresh. requestPage fetches 25 documents per page for currentQuery through
 * DocsApi.search, replaces the list when offset is null and passes the next offset on as a string.
 * isEndReached, shared with the base class, decides whether further pages are refused.
 */
package app.search

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.DocAdapter
import app.adapter.DocListAdapter
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.saveDocument
import app.settings.BaseLifecycleFragment
import app.vk.api.DocsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import ui.callback.EndlessScrollListener

/**
 * A simple [Fragment] subclass.
 */
class DocsSearchTabFragment : BaseLifecycleFragment<Doc>() {

    private var visibleToUser: Boolean = false
    private var currentQuery: String = ""
    /**
     * Kept in a field because the adapter only receives a WeakReference to it; without this strong
     * reference the listener could be collected and item clicks would stop opening the menu.
     */
    private val moreMenuListener = object : DocListAdapter.DocClickListener {
        override fun onDocClick(view: View, doc: Doc) {
            showDocMoreMenu(view, doc)
        }
    }

    companion object {
        /**
         * Обрабатываем нажатие кнопок меню
         *
         * @param doc объект [Doc] для дальнейших дейсвий
         * @param v   [View], к которому привязано меню
         * @param fragment фрагмент, из которого открыто меню
         * @param item [MenuItem]
         */
        private fun onDocMenuItemClick(doc: Doc, v: View, fragment: DocsSearchTabFragment, item: MenuItem): Boolean {
            // The edit item and any unknown id fall through to the empty branch, and false is
            // returned for every item, so PopupMenu never sees the click as consumed.
            when (item.itemId) {
                R.id.more_menu_copy -> {
                    fragment.copyDocument(doc)
                }
                R.id.more_menu_download -> {
                    fragment.activity?.saveDocument(doc)
                }
                R.id.more_menu_delete -> {
                    // The deletion completes asynchronously; the item leaves the list only when
                    // DeleteDocCallback.onSuccess runs.
                    DocsApi.delete(doc.owner_id, doc.id, DeleteDocCallback(fragment, doc))
                }
                R.id.more_menu_open_browser -> {
                    doc.openUrl(v.context)
                }
                else -> {}
            }
            return false
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    /**
     * Can be called from both the visibility path and onViewCreated. The adapter is created only
     * when null, and the scroll listener is added only while the RecyclerView has no adapter, so
     * repeated calls do not stack listeners on one view. Only a brand new adapter triggers
     * refresh.
     */
    private fun setupAdapter() {
        bindViewLifecycle()
        var newAdapter = false
        if (adapter == null) {
            adapter = DocAdapter(Glide.with(this))
            newAdapter = true
        }
        (adapter as? DocAdapter)?.clickListener = WeakReference(moreMenuListener)
        if(recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as DocAdapter
            recyclerView?.addOnScrollListener(DocsScrollListener(layoutManager))
        }
        if (newAdapter) {
            refresh()
        }
    }

    override fun getParameters(): HashMap<String, String> {
        return HashMap()
    }

    override fun applyParameters(parameters: HashMap<String, String>) {
    }

    override fun getAttempts(): Int {
        return 0
    }

    override fun setUserVisibleHint(value: Boolean) {
        super.setUserVisibleHint(value)
        visibleToUser = value
        if (value && getView() != null) {
            setupAdapter()
        }
    }

    /**
     * Отображает меню для документа. Для чужих документов доступно копирование.
     *
     * @param v неоходим для обработки меню и создания [android.content.Context]
     * для [PopupMenu]
     * @param doc [Doc], для работы в меню
     */
    private fun showDocMoreMenu(v: View, doc: Doc) {
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.doc_more_menu)
        val menuDelete = popup.menu.findItem(R.id.more_menu_delete)
        val menuEdit = popup.menu.findItem(R.id.more_menu_edit)
        val menuCopy = popup.menu.findItem(R.id.more_menu_copy)
        // Delete is shown only for own documents, and edit stays hidden. Copy is shown only for
        // documents owned by another user.
        if (doc.owner_id == APIManager.getUserId()) {
            menuDelete.isVisible = true
            menuEdit.isVisible = false
            menuCopy.isVisible = false
        } else {
            menuDelete.isVisible = false
            menuEdit.isVisible = false
            menuCopy.isVisible = true
        }
        menuEdit.isVisible = false
        popup.setOnMenuItemClickListener { item -> onDocMenuItemClick(doc, v, this, item) }
        popup.show()
    }

    /**
     * A query equal to currentQuery is ignored. Any other query is stored and reloaded through
     * updateStatus(query, false), for example "cats" while "dogs" is current.
     */
    override fun showError(query: String) {
        if (currentQuery == query) {
            return
        }
        updateStatus(query, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (visibleToUser) {
            setupAdapter()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? DocAdapter)?.glide = Glide.with(this)
    }

    /**
     * With current true, the query goes to lifecycleHelper; otherwise the list is refreshed.
     * Without a view, only currentQuery changes.
     */
    override fun updateStatus(query: String?, current: Boolean) {
        currentQuery = query ?: ""
        if (getView() != null) {
            if (current)
                lifecycleHelper.setQuery(currentQuery)
            else
                refresh()
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Only follow-up pages, with a non-null offset, are refused with code -7 after the end; a
        // first load with a null offset always goes through.
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "DocsSearchTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var pageOffset = 0
        if (offset != null) {
            // The offset is parsed only when a DocAdapter exists, otherwise the page starts at 0;
            // a non-numeric offset makes parseInt throw.
            if (adapter != null && adapter is DocAdapter) {
                pageOffset = Integer.parseInt(offset)
            }
        }
        DocsApi.search(currentQuery, false, 25, pageOffset, object : VKApiCallback<VKApiGetDocsResponse> {
            override fun success(result: VKApiGetDocsResponse) {
                // Cleared first, so each successful page reopens paging unless one of the checks
                // below sets it again.
                isEndReached = false
                val adapter = adapter
                if (adapter is DocAdapter) {
                    if (result.items.size == 0) {
                        isEndReached = true
                    }
                    if (offset == null) {
                        adapter.items.clear()
                    }
                    // The cap is checked before adding, so the list can pass 1000: at 975 items a
                    // page brings it to 1000 without the flag, and the next page sets the flag but
                    // still adds, giving 1025.
                    if (adapter.items.size >= 1000) {
                        isEndReached = true
                    }
                    adapter.items.addAll(result.items)
                    // The next offset is this offset plus 25, e.g. "50" becomes "75", even when
                    // the page came back empty.
                    callback?.success((pageOffset + 25).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "DocsSearchTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any failure stops paging, and only a load with a null offset can clear the flag
                // again.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The cast fails if layoutManager is null or is not a LinearLayoutManager.
     */
    inner class DocsScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        /**
         * The page and totalItemsCount supplied by the listener are not used.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    class DeleteDocCallback(private val fragment: DocsSearchTabFragment, private val doc: Doc) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            fragment.context?.let {
                // Shows the exception text, or the generic error string when no exception was
                // passed.
                Toast.makeText(it, e?.toString() ?: fragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            (fragment.adapter as? DocAdapter)?.removeDoc(doc)
            fragment.context?.let {
                Toast.makeText(it, R.string.docs_success_deleted, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
