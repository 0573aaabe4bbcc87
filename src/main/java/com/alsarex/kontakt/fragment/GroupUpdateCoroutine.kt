/*
 * Fetches one page of a group's newsfeed with the fragment's current filter and hands the items to
 * the fragment for insertion. Failures go to the callback on the main thread, and an API failure
 * also shows a short toast.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.widget.Toast
import com.alsarex.kontakt.R
import app.adapter.GroupHeadingAdapter
import ui.callback.Result as SyncResponse
import app.vk.api.WallApi
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runGroupUpdate(
	groupId: Int,
	query: Int,
	fragment: GroupFragment,
	start: Int,
	count: Int,
	callback: VKApiCallback<in String>?
) {
	// The fallback error with code -5 is built up front so that both the missing-adapter path and
	// an API failure that carries no exception report the same thing.
	val fail = VKApiExecutionException(-5, "GroupFragment.update", false, "Произошла ошибка", Bundle.EMPTY)
	val filter = GroupFragment.getFilter(fragment)
	// The page size sent to the API is fixed at 20 and does not depend on the count argument.
	when (val result = WallApi.getNewsfeedSuspend(groupId, query, 20, filter)) {
		is SyncResponse.Success -> {
			// Items are inserted only when adapter2 is a GroupHeadingAdapter; otherwise the
			// callback gets the fallback error.
			if ((fragment.adapter2 as? GroupHeadingAdapter) != null) {
				GroupFragment.insertItemsFrom(
					fragment,
					fragment.currentQuery,
					start,
					count,
					query,
					callback,
					result.result.items
				)
			} else {
				withContext(Dispatchers.Main) {
					callback?.fail(fail)
				}
			}
		}
		is SyncResponse.Failure -> withContext(Dispatchers.Main) {
			// The toast uses the exception's message, or the an_error_occurred string when the
			// message is null. It is skipped if the fragment is no longer attached to a context.
			val error = (result as? SyncResponse.Failure)?.exception ?: fail
			callback?.fail(error)
			fragment.context?.let {
				Toast.makeText(it, error.message ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
			}
		}
	}
}
