/*
 * Shows a paged list of users who liked or reposted one VK object, filtered by fragment arguments.
 * readArguments applies those arguments, creates the adapter and scroll listener once and starts
 * the first refresh, but only once the tab is visible and has a view. requestPage fetches 50 users
 * per call from the offset string the base list passes in.
 */
package likes

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.LikesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.vk.api.model.VKApiLikersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

open class LikesTabFragment : RefreshListFragment<VKApiOwner>() {
	private var repostsOnly: Boolean = false
	private var friendsOnly: Boolean = false
	private var objectId: Int = 0
	private var ownerId: Int = 0
	private var type = "post"

	/**
	 * Set by setUserVisibleHint; readArguments runs only when this is true and a view exists, so
	 * whichever of the two callbacks comes last triggers it.
	 */
	private var userVisible = false

	private fun readArguments() {
		arguments?.apply {
			if (containsKey("type")) type = getString("type", type)
			if (containsKey("owner_id")) ownerId = getInt("owner_id", ownerId)
			if (containsKey("object_id")) objectId = getInt("object_id", objectId)
			if (containsKey("LikesRepostsActivity.repostsOnly"))
				repostsOnly = getBoolean("LikesRepostsActivity.repostsOnly", repostsOnly)
			if (containsKey("LikesRepostsActivity.friendsOnly"))
				friendsOnly = getBoolean("LikesRepostsActivity.friendsOnly", friendsOnly)
		}
		// Only a freshly created adapter triggers a refresh, so becoming visible again keeps the
		// already loaded list.
		val willRefresh = adapter == null
		if (willRefresh) {
			val glide = Glide.with(this)
			adapter = CommonUserAdapter(glide)
		}

		// Keeps later visibility changes from adding a second scroll listener or reattaching the
		// adapter.
		if (recyclerView?.adapter == null) {
			recyclerView?.adapter = adapter
			recyclerView?.addOnScrollListener(PagingScrollListener(layoutManager))
		}

		if (willRefresh) refresh()
	}

	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		userVisible = isVisibleToUser
		if (userVisible && view != null) readArguments()
	}

	override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
		super.onViewCreated(v, savedInstanceState)
		if (userVisible && view != null) readArguments()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		(adapter as? CommonUserAdapter)?.glide = Glide.with(this)
	}

	override fun getLayoutResId(): Int {
		return R.layout.fragment_scrollable_tab
	}

	override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
		// A null offset means a refresh, which is still allowed after the end was reached; only
		// follow-up pages are rejected.
		if (isEndReached && offset != null) {
			callback?.fail(
				VKApiExecutionException(
					-7, "LikesTabFragment.willRefresh", false,
					"Данные уже загружаются или больше нет данных.", Bundle.EMPTY
				)
			)
			return
		}
		// The offset is the start index handed back by success, e.g. "50" gives 50 and the next
		// offset becomes "100".
		val offsetI = when {
			adapter is CommonUserAdapter -> offset?.toInt() ?: 0
			else -> 0
		}

		LikesApi.getLikers(
			type, ownerId, objectId, 50, offsetI, repostsOnly, friendsOnly,
			object : VKApiCallback<VKApiLikersResponse> {
				override fun success(result: VKApiLikersResponse) {
					isEndReached = false
					val users = result.items
					val userAdapter = adapter as? CommonUserAdapter
					if (userAdapter != null) {
						// An empty page marks the end so paging stops; a refresh replaces the list
						// instead of appending to it.
						if (users.size == 0) isEndReached = true
						if (offset == null) userAdapter.items.clear()
						userAdapter.items.addAll(users)
						callback?.success((offsetI + 50).toString())
					} else {
						callback?.fail(
							VKApiExecutionException(
								-5, "LikesTabFragment.willRefresh", false,
								"Произошла ошибка", Bundle.EMPTY
							)
						)
					}
				}

				override fun fail(error: VKApiExecutionException) {
					// A failed request also stops further paging until the next refresh.
					isEndReached = true
					callback?.fail(error)
				}
			})
	}

	inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
		EndlessScrollListener(layoutManager as LinearLayoutManager) {
		override fun onLoadMore(
			page: Int, totalItemsCount: Int,
			view: RecyclerView,
		) {
			load(true)
		}
	}

	companion object
}
