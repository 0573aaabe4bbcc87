/*
 * Lets the user pick one of their own photo albums and returns its id to the calling activity.
 * onCreateView finds the toolbar, and onViewCreated sets up the action bar, the adapter, the
 * spacing and the scroll listener, then refreshes on first creation. requestPage loads every album
 * in a single suspend call inside lifecycleScope and replaces the adapter's items. A click on an
 * album sets RESULT_OK with an "album_id" extra and finishes the host activity.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AlbumAdapter
import decoration.SpacingItemDecoration
import app.vk.api.VKPhotos
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsUserResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.launch
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener
import ui.callback.Result
import java.lang.ref.WeakReference

class SelectAlbumToMoveFragment : RefreshListFragment<Group>() {
    private lateinit var toolbar: Toolbar
    private companion object {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var shouldRefresh = false

        isLoading = true

        val hostActivity = activity

        if (hostActivity is AppCompatActivity) {
            hostActivity.setSupportActionBar(toolbar)
            hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            hostActivity.supportActionBar?.setHomeButtonEnabled(true)
            hostActivity.supportActionBar?.title = hostActivity.getString(R.string.photos_move_to_another_album)
        }

        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = AlbumAdapter(glide)

            shouldRefresh = true
        }

        (adapter as? AlbumAdapter)?.setClickListener(WeakReference(albumListener))

        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            // The spacing is the padding_smaller dimension truncated to whole pixels, or 0 when
            // there is no context. It is added only with the adapter, so the decorations do not
            // stack.
            recyclerView.addItemDecoration(SpacingItemDecoration(
                    this.context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0
            ))
            recyclerView.addOnScrollListener(AlbumScrollListener(layoutManager))
        }

        if (shouldRefresh) {
            refresh()
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_album

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        toolbar = view.findViewById(R.id.toolbar)
        return view
    }

    override fun requestPage(offset: String?, callback: com.vk.api.sdk.VKApiCallback<in String>?) {

        // All albums come from one request, so any paging offset is rejected with code -7 and only
        // a refresh (null offset) fetches data.
        if (offset != null) {
            callback?.fail(VKApiExecutionException(-7, "SlctAlbumToMoveFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // The request runs in lifecycleScope, so it is cancelled when the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launch {
            val resultCoroutine = VKPhotos.allAlbumsForUserSuspend(
                APIManager.getUserId(), false, true, true
            )

            if (resultCoroutine is Result.Failure) {
                Log.d("SlctAlbumToMoveFragment", "willRefreshOrLoadNextPageWithNextItem error: ${resultCoroutine.error}")
                // The callback is failed only when the failure carries an exception.
                resultCoroutine.exception?.let {
                    callback?.fail(it)
                }
                return@launch
            }

            val result = (resultCoroutine as Result.Success<VKApiAllAlbumsUserResponse>).result

            val adapter = adapter as? AlbumAdapter

            if (adapter != null) {
                // Every successful load replaces the whole list rather than appending to it.
                adapter.items.clear()
                adapter.items.addAll(result.albums)

                // The string passed here is not a numeric offset; any later page request is
                // refused by the offset check above.
                callback?.success("Success")
            } else {
                callback?.fail(VKApiExecutionException(-5, "SlctAlbumToMoveFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
            }
        }
    }

    private val albumListener = object : AlbumAdapter.AlbumClickListener {
        override fun onAlbumClicked(album: Album, view: View) {
            val activity = activity

            if (activity != null) {
                val intent = Intent().apply {
                    putExtra("album_id", album.id)
                }

                // The chosen album id goes back through the activity result, and finish returns
                // control to the caller.
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    inner class AlbumScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
