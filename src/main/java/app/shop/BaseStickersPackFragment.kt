/*
 * Shows sticker packs in a scrollable tab. The adapter is built lazily, the first time the tab is
 * both visible to the user and has a view. The subclass fills it through bindAdapterData, and then
 * refresh() loads the data. Packs stored through setPacks are sent again to the parent fragment's
 * StickersLoadListener each time the tab becomes visible. Adapter item events go through one
 * listener object: a long click calls the subclass's onPackClicked, a click or install calls
 * hideStickerPack and redraws that row, and a preview opens the pack with the child fragment
 * manager.
 */
package app.shop

import android.content.Context
import android.os.Bundle
import android.view.View
import app.adapter.StickersPackAdapter
import app.kontakt.extensions.hideStickerPack
import app.kontakt.extensions.showStickersPack
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.KStickersPack
import com.bumptech.glide.Glide
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import ui.callback.StickersLoadListener
import ui.callback.StickersPackActions

abstract class BaseStickersPackFragment : RefreshListFragment<KStickersPack>() {
    private var packsListener: StickersLoadListener? = null
    private var isUserVisible = false
    private var packs: VKList<KStickersPack>? = null

    override fun getLayoutResId(): Int
            = R.layout.fragment_scrollable_tab

    /**
     * The visibility hint can arrive before or after onViewCreated, so both places check
     * visibility and an existing view. Calling setupRecyclerView more than once is harmless,
     * because the adapter is built and refreshed only the first time.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isUserVisible = isVisibleToUser
        if (isUserVisible) {
            packs?.let {
                packsListener?.onStickersLoaded(it)
            }
        }
        if (isVisibleToUser && view != null)
            setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // parentFragment is read again on attach, create and resume. If the parent does not
        // implement StickersLoadListener, the field becomes null and load notifications are
        // dropped.
        packsListener = parentFragment as? StickersLoadListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isUserVisible && getView() != null)
            setupRecyclerView()
    }

    /**
     * If an adapter already exists here, its Glide instance is bound again to this fragment. If
     * the adapter is still null, nothing changes and setupRecyclerView supplies Glide when it
     * builds the adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? StickersPackAdapter)?.glide = Glide.with(this@BaseStickersPackFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        packsListener = parentFragment as? StickersLoadListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packsListener = parentFragment as? StickersLoadListener
    }

    protected abstract fun bindAdapterData()

    /**
     * wasCreated records whether this call built the adapter, so refresh() runs only once per
     * adapter. The pack listener is attached again on every call.
     */
    protected fun setupRecyclerView() {
        var wasCreated = false
        if (adapter == null) {
            adapter = StickersPackAdapter(Glide.with(this))
            bindAdapterData()
            wasCreated = true
        }
        (adapter as? StickersPackAdapter)?.setPackListener(WeakReference(itemListener))
        // The adapter is set on the RecyclerView only when it has none, so later calls do not
        // replace what is already shown.
        if (recyclerView.adapter == null)
            recyclerView.adapter = adapter as? StickersPackAdapter
        if (wasCreated) {
            refresh()
        }
    }

    protected fun setPacks(packs: VKList<KStickersPack>) {
        this.packs = packs
    }

    protected fun getPacksListener() = packsListener

    protected abstract fun onPackClicked(view: View, pack: KStickersPack)

    /**
     * A property initializer runs when the fragment is constructed, so this listener exists before
     * any lifecycle callback calls setupRecyclerView. Because the fragment holds it strongly, the
     * WeakReference given to the adapter stays valid while the fragment lives.
     */
    private val itemListener = object: StickersPackActions {
        override fun onPackLongClick(view: View, stickersPack: KStickersPack) {
            this@BaseStickersPackFragment.onPackClicked(view, stickersPack)
        }

        override fun onPackClick(view: View, stickersPack: KStickersPack) {
            view.context.hideStickerPack(stickersPack.packId, stickersPack.isVk)
            val adapter = adapter as? StickersPackAdapter ?: return
            // indexOf compares using KStickersPack equality. A result of -1 means the pack is no
            // longer in the list, and then no row is redrawn.
            val index = adapter.items.indexOf(stickersPack)
            if (index != -1)
                adapter.notifyItemChanged(index)
        }

        override fun onPackInstall(view: View, stickersPack: KStickersPack) {
            hideStickerPack(view.context, stickersPack.packId, stickersPack.isVk)
            val adapter = adapter as? StickersPackAdapter ?: return
            val index = adapter.items.indexOf(stickersPack)
            if (index != -1)
                adapter.notifyItemChanged(index)
        }

        override fun onPackPreview(view: View, stickersPack: KStickersPack) {
            showStickersPack(stickersPack, childFragmentManager)
        }

    }
}
