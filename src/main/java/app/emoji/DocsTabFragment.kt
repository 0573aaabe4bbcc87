/*
 * Shows the current user's documents in a paged, selectable list inside an attachment panel. The
 * adapter and its SelectionCoordinator are set up lazily in initAdapter, which runs only once the
 * fragment is both visible and has a view, whichever of the two happens last. The coordinator is
 * bound to the collection of the grandparent fragment when that fragment is an AttachmentReceiver.
 * requestPage fetches 50 documents at a time and uses a numeric offset string as the page token,
 * while the scroll listener asks the base class for more as the list nears its end.
 */
package app.emoji

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.DocAdapter
import app.settings.RefreshListFragment
import app.vk.api.DocsApi
import com.alsarex.kontakt.attachments.AttachmentReceiver
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.vk.api.model.VKApiGetDocsResponse
import com.bumptech.glide.Glide
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.utils.SelectionCoordinator
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class DocsTabFragment : RefreshListFragment<Doc>() {

    /**
     * Created per view in onCreateView and closed in onDestroyView; the adapter shares it, so
     * selections made in the list reach the receiver's collection.
     */
    private var selectionCoordinator: SelectionCoordinator<Attachment<Any>, KeyboardVKDoc>? = null
    /**
     * Zero means not resolved yet; it is filled from APIManager.getUserId() on first use.
     */
    private var ownerId: Int = 0
    /**
     * Holds the int read from the arguments under the type key and is passed as the last argument
     * of DocsApi.get; it is not the paging offset, which is a local in requestPage.
     */
    private var offset: Int = 0
    private var visibleToUser: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        selectionCoordinator = SelectionCoordinator()
        val receiver = parentFragment?.parentFragment as? AttachmentReceiver
        receiver?.let { it.collection.bindSelection(selectionCoordinator!!) }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so ownerId, offset and the visibility flag
        // keep their values.
        setRetainInstance(true)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Rebinds image loading to this fragment after state restore, since the retained adapter
        // can outlive the view it was created with.
        super.onViewStateRestored(savedInstanceState)
        (adapter as? DocAdapter)?.glide = Glide.with(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where the visibility hint arrived before the view existed.
        if (visibleToUser && getView() != null) initAdapter()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        if (isVisibleToUser && getView() != null) initAdapter()
    }

    private fun initAdapter() {
        if (selectionCoordinator == null) {
            selectionCoordinator = SelectionCoordinator()
            val receiver = parentFragment?.parentFragment as? AttachmentReceiver
            receiver?.let { it.collection.bindSelection(selectionCoordinator!!) }
        }
        if (ownerId == 0) ownerId = APIManager.getUserId()
        offset = arguments?.getInt("com.alsarex.kontakt.activity.DocsActivity.type", 0) ?: 0
        var adapter = adapter
        var adapterAdded = false
        // A new adapter is built when there is none or the RecyclerView lost its adapter, for
        // example after the view was recreated.
        if (adapter == null || recyclerView?.adapter == null) {
            val glide = Glide.with(this)
            val docAdapter = DocAdapter(selectionCoordinator!!, glide)
            this.adapter = docAdapter
            adapterAdded = true
            (this.adapter as? DocAdapter)?.setSelectionMode(true)
        }
        // The scroll listener is added only while attaching the adapter, so a view does not get a
        // second one.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = this.adapter
            val layoutManager = layoutManager
            recyclerView?.addOnScrollListener(DocsScrollListener(layoutManager))
        }
        // A freshly created adapter has no data yet
        if (adapterAdded) refresh()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_docs_tab

    /**
     * A null page means a full refresh and a numeric page means the offset to load from, e.g. page
     * "50" loads items 50–99 and passes "100" to the callback. While loading or after the end,
     * only refreshes are let through; later pages fail with code -7.
     */
    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        if (isLoadingOrEnded() && page != null) {
            callback?.fail(VKApiExecutionException(-7, "DocsTabFragment.willRefresh", false,
                "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        if (page != null && adapter != null && adapter is DocAdapter) offset = page.toInt()
        if (this.ownerId == 0) ownerId = APIManager.getUserId()
        DocsApi.get(this.ownerId, offset, 50, this.offset, object : VKApiCallback<VKApiGetDocsResponse> {
            override fun success(result: VKApiGetDocsResponse) {
                isEndReached = false
                val adapter = adapter as? DocAdapter
                if (adapter != null) {
                    // An empty batch marks the end, so later page requests are rejected until a
                    // success with items resets the flag.
                    if (result.items.size == 0) isEndReached = true
                    // On refresh the old items are dropped before the new batch is appended.
                    if (page == null) adapter.items.clear()
                    adapter.items.addAll(result.items)
                    callback?.success((offset + 50).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "DocsTabFragment.willRefresh",
                        false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request also counts as the end, which stops further paging until a
                // refresh succeeds.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    override fun onDestroyView() {
        // Closed before super so the coordinator is released while the view still exists.
        selectionCoordinator?.close()
        super.onDestroyView()
    }

    private inner class DocsScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object
}
