/*
 * Shows the current user's magazine list. The list loads the first time the fragment is both
 * visible to the user and has a view. requestPage serves only the first page. On success it
 * replaces the adapter's items, reports the item count to the caller's callback, and writes the
 * items to Realm on the IO dispatcher. Clicking a magazine opens SelectedNewsfeedActivity with the
 * magazine's ids and name.
 */
package app.feed

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import app.kontakt.extensions.saveMagazine
import app.kontakt.extensions.startFragmentActivityWithStrings
import app.data.RealmDatabaseManager
import app.settings.RefreshListFragment

import api.APIManager

import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectedNewsfeedActivity
import com.alsarex.kontakt.adapter.MagazineAdapter
import com.alsarex.kontakt.model.Magazine
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.KontactAppMagazinesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import io.realm.Realm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ui.callback.MagazineListener
import ui.callback.RefreshListener

class MagazineFragment : RefreshListFragment<Post>(), MagazineListener, RefreshListener {

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_under_card

    companion object {
        /**
         * Runs inside the transaction opened by RealmDatabaseManager.runTransaction and writes
         * every response item under the current user id.
         */
        private fun saveMagazines(response: KontactAppMagazinesResponse, realm: Realm) {
            response.items.forEach {
                realm.saveMagazine(it.magazineId, APIManager.getUserId(), it.fields)
            }
        }
    }

    /**
     * Set from setUserVisibleHint and checked in both setUserVisibleHint and onViewCreated.
     * Whichever of the two events arrives last triggers setupAdapter.
     */
    private var isUserVisible = false

    /**
     * Builds the adapter only once. refresh runs only when a new adapter was created, so showing
     * the tab again does not reload it. If the adapter survives but recyclerView2 has none
     * attached, the existing adapter is attached again.
     */
    private fun setupAdapter() {
        var isNeedRefresh = false
        if (adapter == null) {
            val adapter = MagazineAdapter(Glide.with(this))
            this.adapter = adapter
            adapter.setListener(this)
            isNeedRefresh = true
        }
        if (recyclerView2?.adapter == null)
            recyclerView2?.adapter = adapter
        if (isNeedRefresh)
            refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        isUserVisible = isVisibleToUser
        // The visibility hint can arrive before the view exists. In that case nothing happens here
        // and onViewCreated does the setup instead.
        if (isUserVisible && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isUserVisible && this.view != null)
            setupAdapter()
    }

    /**
     * Gives an adapter that already exists a Glide request manager bound to this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? MagazineAdapter)?.glide = Glide.with(this)
    }

    /**
     * Scrolls the list back to its first item with no offset.
     */
    override fun onRefresh() {
        (recyclerView2?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // A non-null offset asks for a later page, and this list has only one. The request fails
        // at once with code -7.
        if (offset != null) {
            callback?.fail(
                    VKApiExecutionException(
                            -7,
                            "MagazineFragment.willRefresh",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                    )
            )
            return
        }

        APIManager.getJournals(
                this.context,
                APIManager.getUserId(),
                object : VKApiCallback<KontactAppMagazinesResponse> {
                    override fun success(result: KontactAppMagazinesResponse) {
                        val magazinesAdapter = adapter as? MagazineAdapter
                        // An empty result, or an adapter that is not a MagazineAdapter, is
                        // reported as failure -5 and the current items stay as they are. With 3
                        // items, the adapter gets those 3 and the callback receives "3".
                        if (result.items.size > 0 && magazinesAdapter != null) {
                            magazinesAdapter.items.clear()
                            magazinesAdapter.items.addAll(result.items)
                            callback?.success(result.items.size.toString())
                            // The success callback is called before this launch, so the Realm save
                            // runs after the caller has already been told about the new items.
                            CoroutineScope(Dispatchers.Main).launch {
                                withContext(Dispatchers.IO) {
                                    RealmDatabaseManager.runTransaction(
                                            {
                                                saveMagazines(result, it)
                                            },
                                            null,
                                            null
                                    )
                                }
                            }
                        } else {
                            callback?.fail(
                                    VKApiExecutionException(
                                            -5,
                                            "MagazineFragment.willRefresh",
                                            false,
                                            "Произошла ошибка",
                                            Bundle.EMPTY
                                    )
                            )
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        Log.e("MagazineFragment", error.message ?: error.toString())
                        // Shows the error's message, or the generic error string when the message
                        // is null. No toast is shown if the fragment has no context.
                        context?.let { Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                        callback?.fail(error)
                    }
                })
    }

    override fun onMagazineClick(magazine: Magazine) {
        val idsText = magazine.ids.joinToString(",")
        // A magazine with no ids joins to an empty string and opens nothing. The ids 12 and 34
        // become "12,34".
        if (TextUtils.isEmpty(idsText))
            return
        this.startFragmentActivityWithStrings(
                SelectedNewsfeedActivity::class.java,
                mapOf(
                        "SelectedNewsFeedActivity.ids" to idsText,
                        "SelectedNewsFeedActivity.name" to magazine.name
                )
        )
    }
}
