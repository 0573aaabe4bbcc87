/*
 * Loads a group's profile with one APIManager.getGroupProfile call and spreads the result over the
 * fragment: the group model and its saved argument, a stories row at the top of the
 * GroupHeadingAdapter, the top photo strip and cover image, then the wall posts. Request failures,
 * a missing adapter and an absent wall go to callback.fail, while wall items go to insertItemsFrom
 * together with the callback. Images are bound only while the fragment is at least STARTED.
 */
package com.alsarex.kontakt.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import api.APIManager
import app.adapter.GroupHeadingAdapter
import app.data.AdManager
import app.kontakt.extensions.pickPhotoSize
import app.util.AppUtils
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.vk.api.model.KontactGroupProfileResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiPhoto

suspend fun GroupFragment.loadGroupProfile(
    group: Group, fragment: GroupFragment, type: Int, offset: Int, count: Int, callback: VKApiCallback<String>?
) {
    val f = fragment.filter
    // Photos are always requested from offset 0 with 15 items, while posts use the caller's
    // offset, a fixed count of 20 and the fragment's current filter.
    val params = APIManager.getGroupProfile(
        ownerId = group.id, startPhotos = true, photosOffset = 0, photosCount = 15,
        postFilter = f, postOffset = offset, postCount = 20
    )
    var s: KontactGroupProfileResponse
    when (params) {
        // A failure that carries no exception is not passed to the callback.
        !is SyncResponse.Success<*> -> {
            (params as SyncResponse.Failure).exception?.let { callback?.fail(it) }
        }
        is SyncResponse.Success<*> -> {
            s = params.result
            // get adapter
            val adapter = fragment.adapter2 as? GroupHeadingAdapter
            // Without a GroupHeadingAdapter nothing can be shown, so the run stops with the same
            // error used for an absent wall.
            if (adapter == null) {
                callback?.fail(
                    VKApiExecutionException(
                        -5,
                        "GroupFragment.getGroupProfileInfo",
                        false,
                        "Произошла ошибка",
                        Bundle.EMPTY
                    )
                )
                return
            }
            // Sets the adapter's ad offset from AdManager.getAdLimit() before stories and posts
            // are inserted.
            adapter.adOffset = AdManager.getAdLimit()
            // get params
            val group = s.group
            val storiesJson = s.stories
            val photosJson = s.photos
            val wallJson = s.wall
            // photo-heading
            if (group != null) {
                fragment.group = group
                // The fresh group replaces the one stored under the GroupActivity.group key, so
                // the arguments hold the latest model if the fragment is recreated.
                val args = fragment.arguments
                if (args != null) {
                    if (args.containsKey("com.alsarex.kontakt.adapter.GroupActivity.group")) args.remove("com.alsarex.kontakt.adapter.GroupActivity.group")
                    args.putParcelable("com.alsarex.kontakt.adapter.GroupActivity.group", fragment.group)
                }
            }
            // Runs even when the response has no group, so the UI redraws from whatever
            // fragment.group already holds.
            fragment.refreshUi()
            // stories-heading
            if (storiesJson != null && !storiesJson.items.isEmpty()) {
                val storyList = storiesJson.items
                for (userStory in storyList) {
                    fg.m_2.F(userStory)
                }
                adapter.stories = storyList
                // If fg.m_2.P of the current items is a KList, row 0 is overwritten and refreshed;
                // otherwise the stories list is inserted at position 0.
                if (adapter.items.size > 0 && fg.m_2.P(adapter.items) is KList<*>) {
                    adapter.items[0] = storyList
                    adapter.refreshAll(0)
                } else {
                    adapter.items.add(0, storyList)
                    adapter.notifyAll(0)
                }
            }
            // top photos
            if (photosJson != null) {
                val photos = photosJson.items
                // clear previous loaded photo preview
                fragment.profilePhotos.clear()
                if (!photos.isEmpty()) {
                    fragment.profilePhotos.addAll(photos)
                    fragment.setNumberLoadedPhotos(photos.size)
                } else
                    fragment.setNoMorePhotos(true)
                fragment.setTotalPhotoCount(photosJson.count)
                // Below STARTED the photo data is still stored, but the Glide binding is skipped.
                if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    fragment.mGroupTopView
                        .bindGroup(fragment.group, fragment.profilePhotos, Glide.with(fragment))
                }
                if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // show group photo
                    if (photos.isNotEmpty()) {
                        val photo: VKApiPhoto = fg.m_2.P(photos)
                        var glide: RequestBuilder<Drawable> = Glide.with(fragment).asDrawable()
                        // Chooses the size for a 104 dp target, converted to pixels for the photo
                        // view's display; without a usable src the group's largePhoto is loaded
                        // instead.
                        val size = pickPhotoSize(
                            AppUtils.dpIntToPx(
                                fragment.mPhotoView.context,
                                104
                            ), photo.src
                        )
                        val src = size?.src
                        glide = if (!src.isNullOrEmpty())
                            glide.load(src)
                        else
                            glide.load(fragment.group?.largePhoto)
                        glide.e().into(fragment.mPhotoView)
                    } else {
                        // default group overlay
                        Glide.with(fragment)
                            .load(fragment.group?.largePhoto)
                            .e()
                            .into(fragment.mPhotoView)
                    }
                }
            } else {
                // The response has no photos block, so the cover falls back to the group's
                // largePhoto.
                if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // default group overlay
                    Glide.with(fragment)
                        .load(fragment.group?.largePhoto)
                        .e()
                        .into(fragment.mPhotoView)
                }
            }
            // posts wall
            if (wallJson != null) {
                // The caller's query, offset, count and type travel with the wall items so
                // insertItemsFrom can place this page and receives the callback.
                fragment.insertItemsFrom(fragment.query, offset, count, type, callback, wallJson.items)
            } else
                callback?.fail(
                    VKApiExecutionException(
                        -5,
                        "GroupFragment.getGroupProfileInfo",
                        false,
                        "Произошла ошибка",
                        Bundle.EMPTY
                    )
                )
        }
    }
}
