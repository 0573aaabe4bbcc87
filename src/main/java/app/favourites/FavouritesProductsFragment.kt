/*
 * Shows the user's favourite products in a paged list and lets them remove an item through a popup
 * menu. Pages are fetched on an IO coroutine by offset, 30 at a time, and written into the shared
 * adapter's list on the main thread, and the next offset goes back to the caller as a string. The
 * adapter is created lazily once the fragment is both visible and has a view, and that first
 * creation triggers a refresh. Removals call the remote service and drop the product from the same
 * list only when the call reports success.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetFavesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener
import ui.callback.Result
import ui.callback.ResultCallback

class FavouritesProductsFragment() : RefreshListFragment<Any>() {
    private val moreMenuListener = object : UsersView.MoreClickListener() {
        override fun onProductClick(view: View, product: Product) {
            // The popup is anchored to the tapped row's view, so the menu opens next to the
            // product it acts on.
            val popup = PopupMenu(requireActivity(), view)
            popup.inflate(R.menu.fave_products_more_menu)
            popup.setOnMenuItemClickListener { item ->
                if (item?.itemId == R.id.more_menu_remove_from_fave) removeFromFaves(product)
                // Returning false reports the click as not handled, whichever item was chosen.
                false
            }
            popup.show()
        }
    }

    /**
     * The adapter holds this callback only through a WeakReference, so this field is what keeps it
     * alive for the fragment's lifetime.
     */
    private val favouriteCallback = object : ResultCallback {
        override fun onSuccess(result: Any?) {
            if (result !is Product) return
            result.isFavorite = true
        }

        // An error for a product clears its favourite flag and removes its row; a result that is
        // not a Product, or an adapter of another type, is ignored.
        override fun onError(result: Any?) {
            val adapter = adapter as? CommonUserAdapter ?: return
            if (result !is Product) return
            result.isFavorite = false
            val index = adapter.items.indexOf(result)
            if (index != -1) {
                adapter.items.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab_main
    }

    /**
     * nextFrom is the string offset of the next page; null means a refresh that replaces the list
     * from offset 0.
     */
    override fun requestPage(nextFrom: String?, callback: VKApiCallback<in String>?) {
        // Once a page has come back empty, further next-page requests fail at once, but a refresh
        // (null nextFrom) still goes through.
        if (isEndReached && nextFrom != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesProductsFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        // The offset is parsed only when paging a CommonUserAdapter; for example nextFrom "30"
        // gives 30, while a refresh or another adapter type starts at 0. A non-numeric nextFrom
        // would throw here.
        val args: Int = if (nextFrom != null && adapter != null && adapter is CommonUserAdapter) nextFrom.toInt()
        else 0
        CoroutineScope(Dispatchers.IO).launch {
            val response = VKFave.getProductFaves(
                args,
                30,
                true,
                0,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            )
            // A failed request is logged, and the callback is failed on the main thread so the
            // caller sees the same error as the end-of-data case.
            if (response is Result.Failure) {
                Log.e("FavosProductFragment", response.error)
                withContext(Dispatchers.Main){
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesProductsFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }
            val adapter = adapter as? CommonUserAdapter
            if (adapter == null){
                withContext(Dispatchers.Main){
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesProductsFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }
            val result = (response as Result.Success<VKApiGetFavesResponse>).result
            // Each returned item's obj must be a Product; any other type makes this cast throw and
            // ends the coroutine without calling the callback.
            val items = result.items.map { it.obj as Product }

            // An empty page marks the end, which blocks the next non-null request at the top of
            // this method.
            isEndReached = items.isEmpty()

            // The list is changed only on the main thread, so it is never edited at the same time
            // as the UI reads it.
            withContext(Dispatchers.Main){
                if (nextFrom == null)
                    adapter.items.clear()

                adapter.items.addAll(items)

                // The next offset is this offset plus the page size: starting at 30, the callback
                // gets "60".
                callback?.success((args + 30).toString())
            }
        }

    }

    /**
     * Tracks the last menu-visibility value so that onViewCreated can tell whether the fragment is
     * already visible.
     */
    private var userVisible = false

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        userVisible = menuVisible
        // Either this or onViewCreated builds the adapter, whichever runs second, because both
        // visibility and a view are required.
        if (userVisible && view != null)
            initAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && getView() != null)
            initAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    private fun initAdapter() {
        // This is read before the adapter is created, so the refresh below runs only the first
        // time.
        val load: Boolean = adapter == null
        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = CommonUserAdapter(glide).apply {
                setMoreClickListener(moreMenuListener)
                contentListener = WeakReference(favouriteCallback)
            }
        }
        // The adapter and scroll listener are attached only once, so repeated calls do not add
        // duplicate scroll listeners.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(ScrollListener(layoutManager))
        }
        if (load)
            refresh()
    }

    private fun removeFromFaves(product: Product) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = VKFave.removeProduct(product.owner_id, product.productId)
            // On failure the service's error text is shown as a toast; with no App.context the
            // toast is skipped.
            if (response is Result.Failure) {
                val error = response.error
                Log.d("FavosProductFragment", "Failed to remove product: $error")
                App.context?.let { context ->
                    withContext(Dispatchers.Main){
                        Toast.makeText(
                            context,
                            error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return@launch
            }
            // A successful call that returns false leaves the list unchanged and shows a generic
            // error toast.
            if ((response as Result.Success<Boolean>).result) {
                val adapter = adapter as? CommonUserAdapter ?: return@launch
                product.isFavorite = false
                withContext(Dispatchers.Main){
                    adapter.items.remove(product)
                    adapter.notifyDataSetChanged()
                }
            }
            else {
                App.context?.let { context ->
                    withContext(Dispatchers.Main){
                        Toast.makeText(
                            context,
                            R.string.an_error_occurred,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * The layout manager must be a LinearLayoutManager, or this cast throws when the listener is
     * built.
     */
    private inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object

}
