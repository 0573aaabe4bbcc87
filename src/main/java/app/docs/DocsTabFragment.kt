/*
 * Shows one owner's documents in a paged RecyclerView, fetching 50 at a time through DocsApi.get
 * and offering download, copy, open, rename or delete for each row from a popup menu. The recycler
 * is set up in initRecycler only once the tab has a view and has been reported visible, whichever
 * of setUserVisibleHint and onViewCreated comes second. initRecycler also reads ownerId and
 * docType from the arguments, and requestPage then uses both. requestPage, the base class's page
 * hook, passes offsets as strings: each success hands back startOffset + 50 as the next offset,
 * and isEndReached stops further paging until a later success clears it.
 */
package app.docs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DocListAdapter
import app.adapter.DocListAdapter.DocClickListener
import dialogs.DialogHelper
import dialogs.DialogHelper.TextInputListener
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.saveDocument
import app.settings.RefreshListFragment
import api.APIManager
import api.APIManager.ActionCallback
import app.vk.api.DocsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import ui.callback.EndlessScrollListener

class DocsTabFragment : RefreshListFragment<Doc>() {
    /**
     * Mirrors the last value given to setUserVisibleHint so that onViewCreated can tell whether
     * the tab is already visible; it starts false, so no setup happens before the tab is reported
     * visible.
     */
    private var userVisibleHint = false
    /**
     * Owner whose documents are listed; 0 until the arguments supply one. showMoreMenu also
     * compares it with APIManager.userId to pick which actions to offer.
     */
    private var ownerId = 0
    private var docType = 0
    /**
     * Kept as a field because the adapter receives only a WeakReference to it; this field keeps
     * the listener alive as long as the fragment.
     */
    private val moreClickListener: DocClickListener = object : DocClickListener {
        override fun onDocClick(view: View, doc: Doc) {
            showMoreMenu(view, doc)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_docs_tab

    /**
     * Covers the case where the view already exists when the tab becomes visible; if it doesn't
     * yet, onViewCreated runs the setup instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisibleHint = isVisibleToUser
        if (isVisibleToUser && view != null) {
            initRecycler()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tab that isn't visible yet is left empty; setUserVisibleHint sets it up later.
        if (!userVisibleHint) {
            return
        }
        if (this.view == null) {
            return
        }
        initRecycler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (adapter as? DocListAdapter)?.glide = Glide.with(this)
    }

    /**
     * Can run several times, once per visibility change. The guards below stop it from attaching a
     * second adapter or scroll listener, and from refreshing again when an adapter already
     * existed.
     */
    private fun initRecycler() {
        val arguments = arguments
        var haveAdapter = false
        if (arguments != null) {
            // Each key is read only when present, so an absent key keeps the earlier value.
            if (arguments.containsKey("com.alsarex.kontakt.activity.DocsActivity.owner_id")) {
                ownerId = arguments.getInt("com.alsarex.kontakt.activity.DocsActivity.owner_id", 0)
            }
            if (arguments.containsKey("com.alsarex.kontakt.activity.DocsActivity.type")) {
                docType = arguments.getInt("com.alsarex.kontakt.activity.DocsActivity.type", 0)
            }
        }
        // An existing adapter keeps its items, so the refresh at the end is skipped; only a newly
        // created adapter triggers the first load.
        if (adapter != null) {
            haveAdapter = true
        } else {
            adapter = DocListAdapter(glide = Glide.with(this))
        }
        (adapter as? DocListAdapter)?.clickListener = WeakReference<DocClickListener>(moreClickListener)

        // The adapter and scroll listener are attached only while the RecyclerView has no adapter,
        // so repeated calls don't stack listeners. The layoutManager must be a LinearLayoutManager
        // for the cast to succeed.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter =
                adapter
            recyclerView?.addOnScrollListener(object :
                EndlessScrollListener(layoutManager as LinearLayoutManager) {
                // The page number from the listener is ignored; the next offset comes from the
                // string that requestPage returned.
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    load(true)
                }
            })
        }
        if (!haveAdapter) {
            refresh()
        }
    }

    private fun showMoreMenu(view: View, doc: Doc) {
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.inflate(R.menu.doc_more_menu)

        val itemDelete = popupMenu.menu.findItem(R.id.more_menu_delete)
        val itemEdit = popupMenu.menu.findItem(R.id.more_menu_edit)
        val itemCopy = popupMenu.menu.findItem(R.id.more_menu_copy)

        // Edit and delete are offered when the document belongs to the current user or the whole
        // list does; otherwise only copy is offered. Example: user 5 viewing owner 7's list,
        // document owned by 7, gets copy only.
        if (doc.owner_id != APIManager.userId && APIManager.userId != ownerId) {
            itemDelete.isVisible = false
            itemEdit.isVisible = false
            itemCopy.isVisible = true
        } else {
            itemDelete.isVisible = true
            itemEdit.isVisible = true
            itemCopy.isVisible = false
        }

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.more_menu_download -> {
                    activity?.saveDocument(doc)
                }
                R.id.more_menu_copy -> {
                    copyDocument(doc)
                }
                R.id.more_menu_open_browser -> {
                    doc.openUrl(view.context)
                }
                R.id.more_menu_edit -> DialogHelper.showTextInputDialog(
                    view.context,
                    doc.title,
                    title = getString(R.string.docs_editing),
                    yesLabel = getString(R.string.save),
                    noLabel = getString(R.string.cancel),
                    listener = object : TextInputListener {
                        override fun onTextInput(dialog: DialogInterface, text: String) {
                            // A name must be 1 to 128 characters; otherwise a toast is shown and
                            // the dialog stays open, because dismiss is not called.
                            if (text.isEmpty() || text.length > 128) {
                                Toast.makeText(
                                    context,
                                    R.string.docs_name_must_dont_empty,
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                            DocsApi.edit(
                                doc.owner_id,
                                doc.id,
                                text,
                                callback = object : ActionCallback() {
                                    // context is read when the callback fires, because the
                                    // fragment may have been detached by then; in that case no
                                    // toast is shown.
                                    override fun onError(error: VKApiExecutionException?) {
                                        super.onError(error)
                                        val ctx: Context? = context
                                        ctx?.run {
                                            Toast.makeText(
                                                this,
                                                error?.toString() ?: getString(R.string.an_error_occurred),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }

                                    override fun onSuccess() {
                                        // The local title and row change only after the server
                                        // accepts the rename, and the dialog closes only here, so
                                        // a failed rename leaves it open for another try.
                                        doc.title = text
                                        (adapter as? DocListAdapter)?.updateDoc(doc)
                                        dialog.dismiss()
                                        context?.let {
                                            Toast.makeText(
                                                context,
                                                R.string.docs_edited_successfully,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
                // Deletes at once, with no confirmation step; the row is removed only after the
                // server reports success.
                R.id.more_menu_delete -> DocsApi.delete(
                    doc.owner_id,
                    doc.id, object : ActionCallback() {
                        override fun onError(e: VKApiExecutionException?) {
                            super.onError(e)
                            context?.run {
                                Toast.makeText(
                                    this, e?.toString() ?: getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        override fun onSuccess() {
                            (adapter as? DocListAdapter)?.removeDoc(doc)
                            context?.let {
                                Toast.makeText(
                                    context, R.string.docs_success_deleted,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
            }
            // Every item returns false from the listener.
            false
        }
        popupMenu.show()
    }

    /**
     * A null offset means refresh from the start; a non-null one is the string that the previous
     * success passed back.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, further pages fail at once with code -7 and make no request; a
        // null offset (refresh) still goes through.
        if (isEndReached && offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "DocsTabFragment.loadPhotosMore",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.", Bundle.EMPTY
                )
            )
            return
        }
        var startOffset = 0
        if (offset != null && adapter != null && adapter is DocListAdapter) {
            // The offset string is parsed as an Int, so a non-numeric value throws
            // NumberFormatException here.
            startOffset = offset.toInt()
        }
        DocsApi.get(ownerId, startOffset, 50, docType, object : VKApiCallback<VKApiGetDocsResponse> {
            override fun success(result: VKApiGetDocsResponse) {
                // Cleared on every success, so a refresh after the end was reached resumes paging;
                // it is set again just below if this page is empty.
                isEndReached = false
                (adapter as? DocListAdapter)?.apply {
                    if (result.items.size == 0) {
                        isEndReached = true
                    }
                    // A refresh replaces the list contents; later pages are appended to it.
                    if (offset == null) {
                        items.clear()
                    }
                    items.addAll(result.items)
                    // The next offset is always startOffset + 50, whatever the item count: offset
                    // "50" yields "100" even if only 12 items arrived.
                    callback?.success((startOffset + 50).toString())
                } ?: run {
                    // Without a DocListAdapter the result can't be stored, so the request fails
                    // with code -5.
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "DocsTabFragment.loadPhotosMore",
                            false,
                            "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430", Bundle.EMPTY
                        )
                    )
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any API failure also stops paging until a later success clears the flag.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    companion object
}
