/*
 * Lists one chat's document attachments page by page and lets the user act on each document
 * through a popup menu. List setup is lazy: setupList runs when the tab is both visible and has a
 * view, creates the DocListAdapter once, and wires the click and scroll listeners. requestPage
 * fetches 30 doc attachments per call, keyed by the previous nextFrom, while isEndReached halts
 * paging after an empty or failed page. Menu actions call DocsApi. DocRenameDialogListener
 * validates a new title, and DocRenameCallback and DocDeleteCallback update the adapter and show a
 * Toast with the result.
 */
package app.chat.attachments

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.DocListAdapter
import dialogs.DialogHelper
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.saveDocument
import app.settings.RefreshListFragment
import app.vk.api.DocsApi
import app.vk.api.MessagesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener
import java.lang.ref.WeakReference

class ChatDocsTabFragment : RefreshListFragment<Any>() {

    private var visibleToUser = false
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab

    private var peerId: Long = 0

    /**
     * Either this or onViewCreated may run first, so each checks both visibility and the view
     * before calling setupList.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visibleToUser = isVisibleToUser
        if (this.visibleToUser && view != null) {
            this.setupList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.visibleToUser && this.view != null) {
            this.setupList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? DocListAdapter)?.glide = Glide.with(this)
    }

    /**
     * Can run many times. The adapter and the first refresh happen only once, while peerId is
     * reread from the arguments each time and stays 0 if the key is absent.
     */
    private fun setupList() {
        arguments?.let {
            if (it.containsKey("ChatActivity.peer_id")) {
                peerId = it.getLong("ChatActivity.peer_id")
            }
        }

        var isAdapterInitialized = true
        if (adapter == null) {
            adapter = DocListAdapter(Glide.with(this))
            isAdapterInitialized = false
        }

        (adapter as? DocListAdapter)?.clickListener = WeakReference(docListener)

        // Checking the RecyclerView's own adapter keeps a second scroll listener from being added
        // on later calls.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(DocsEndlessScrollListener(layoutManager))
        }

        // Only a freshly created adapter triggers the first load
        if (!isAdapterInitialized) {
            refresh()
        }
    }

    private val docListener = object : DocListAdapter.DocClickListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu3(view, document)
        }
    }

    /**
     * Menu items depend on ownership. When owner_id equals APIManager.getUserId() the user gets
     * Edit, anyone else gets Copy, and Delete is hidden in both cases.
     */
    private fun showDocMenu3(view: View, document: Doc) {
        val menu = PopupMenu(view.context, view)
        menu.inflate(R.menu.doc_more_menu)
        val deleteItem = menu.menu.findItem(R.id.more_menu_delete)
        val editItem = menu.menu.findItem(R.id.more_menu_edit)
        val copyItem = menu.menu.findItem(R.id.more_menu_copy)
        if (document.owner_id == APIManager.getUserId()) {
            deleteItem.isVisible = false
            editItem.isVisible = true
            copyItem.isVisible = false
        } else {
            deleteItem.isVisible = false
            editItem.isVisible = false
            copyItem.isVisible = true
        }
        // Returning false reports the click as not consumed.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.more_menu_open_browser -> document.openUrl(view.context)
                // Here this is the fragment, which the dialog listener keeps so it can reach the
                // adapter and context later.
                R.id.more_menu_edit -> DialogHelper.showTextInputDialog(view.context, document.title, title = getString(R.string.docs_editing), yesLabel = getString(R.string.save), noLabel = getString(R.string.cancel), listener = DocRenameDialogListener(this, document))
                R.id.more_menu_copy -> copyDocument(document)
                R.id.more_menu_download -> {
                    activity?.saveDocument(document)
                }
                R.id.more_menu_delete -> DocsApi.delete(document.owner_id, document.id, DocDeleteCallback(this, document))
            }
            false
        }
        menu.show()
    }

    /**
     * A null query loads the first page and replaces the list; a non-null query is the previous
     * page's nextFrom. Once isEndReached is set, only the null-query path still reaches the API.
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsDocsTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.getHistoryAttachments(peerId, "doc", query, 30, object : VKApiCallback<VKApiMessagesHistoryAttachmentsResponse> {
            override fun success(result: VKApiMessagesHistoryAttachmentsResponse) {
                isEndReached = false
                val items = result.items
                val adapter = adapter as? DocListAdapter
                if (adapter != null) {
                    // An empty page marks the end, so the next scroll-triggered request fails
                    // early with code -7.
                    if (items.size == 0)
                        isEndReached = true
                    if (query == null) {
                        adapter.items.clear()
                    }
                    // Items that are not Doc are dropped, so a page can add fewer than 30 rows.
                    for (item in items) {
                        if (item is Doc)
                            adapter.items.add(item)
                    }
                    callback?.success(result.nextFrom!!)
                } else {
                    callback?.fail(VKApiExecutionException(-5, "ChatAttachmentsDocsTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure also stops scroll paging until a refresh with a null query.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * Casts the layout manager to LinearLayoutManager, so any other manager throws
     * ClassCastException here.
     */
    internal inner class DocsEndlessScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    private class DocRenameDialogListener(
            private val fragment: ChatDocsTabFragment,
            private val doc: Doc) : DialogHelper.TextInputListener {

        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()
        }

        /**
         * Titles of 1 to 128 characters go to DocsApi.edit. Anything else, for example an empty
         * string or 129 characters, shows a Toast and leaves the dialog open for another try.
         */
        override fun onTextInput(dialog: DialogInterface, text: String) {
            if (text.isNotEmpty() && text.length <= 128) {
                DocsApi.edit(doc.owner_id, doc.id, text, callback = DocRenameCallback(doc, text, fragment, dialog))
            } else {
                fragment.context?.let {
                    Toast.makeText(it, R.string.docs_name_must_dont_empty, Toast.LENGTH_SHORT).show()
                }
            }
        }

        private class DocRenameCallback(private val doc: Doc, private val newTitle: String, private val fragment: ChatDocsTabFragment, private val dialog: DialogInterface) : APIManager.ActionCallback() {

            /**
             * The local Doc title changes only after the server accepts the edit. The adapter then
             * redraws that document and the dialog closes.
             */
            override fun onSuccess() {
                doc.title = newTitle
                (fragment.adapter as? DocListAdapter)?.updateDoc(doc)
                dialog.dismiss()
                fragment.context?.let {
                    Toast.makeText(it, R.string.docs_edited_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            /**
             * The dialog stays open on error. The Toast shows the exception text, or a generic
             * message when e is null.
             */
            override fun onError(e: VKApiExecutionException?) {
                super.onError(e)
                fragment.context?.let {
                    val message = e?.toString() ?: fragment.context?.getString(R.string.an_error_occurred)
                    Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    private class DocDeleteCallback(private val fragment: ChatDocsTabFragment, private val doc: Doc) : APIManager.ActionCallback() {

        /**
         * Removes the document from the adapter only after the server confirms the deletion.
         */
        override fun onSuccess() {
            (fragment.adapter as? DocListAdapter)?.removeDoc(doc)
            fragment.context?.let {
                Toast.makeText(it, R.string.docs_success_deleted, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Unlike the rename callback, this does not call super.onError and always shows the
         * generic message.
         */
        override fun onError(e: VKApiExecutionException?) {
            fragment.context?.let {
                Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
            }
        }

    }

    companion object

}
