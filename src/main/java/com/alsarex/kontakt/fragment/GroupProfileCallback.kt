/*
 * Handles the combined group-profile reply by spreading its four optional parts over the fragment.
 * Wall items go through GroupFragment.WallThread with the caller's query, offset, count and
 * callback, while group, stories and photos update fragment state, arguments and views directly. A
 * missing feed adapter aborts with a synthetic -5 error to the callback. A missing wall reports
 * the same error, but the other parts still apply. API failures are forwarded unchanged.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import app.util.AppUtils
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.vk.api.model.KontactGroupProfileResponse
import com.alsarex.kontakt.vk.api.model.KontactProfilePhotosResponse
import com.alsarex.kontakt.vk.api.model.KontactProfileStoriesResponse
import com.alsarex.kontakt.vk.api.model.KontactProfileWallResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference

class GroupProfileCallback internal constructor(
    private val groupId: Int,
    private val fragment: GroupFragment,
    private val query: String,
    private val offset: Int,
    private val count: Int,
    private val callback: VKApiCallback<String>?
) : VKApiCallback<KontactGroupProfileResponse> {
    override fun success(result: KontactGroupProfileResponse) {
        // The cast yields null when the fragment's feed adapter is absent or of another type.
        val adapter = fragment.getFeedAdapter() as? GroupHeadingFeedPostAdapter
        if (adapter == null) {
            callback?.fail(VKApiExecutionException(-5, "GroupFragment.getGroupProfileInfo", false, "Произошла ошибка", Bundle.EMPTY))
            return
        }
        adapter.setFilter(fragment.filter)

        val wall: KontactProfileWallResponse? = result.wall
        val group: Group? = result.group
        val stories: KontactProfileStoriesResponse? = result.stories
        val photos: KontactProfilePhotosResponse? = result.photos

        if (wall != null) {
            // WallThread runs synchronously on the calling thread through run(), and it gets the
            // activity, fragment, adapter, callback and wall items only as weak references.
            GroupFragment.WallThread(
                WeakReference(fragment.activity),
                WeakReference(fragment),
                query,
                offset,
                count,
                WeakReference(adapter),
                groupId,
                WeakReference(callback),
                WeakReference(wall.items)
            ).run()
        } else {
            callback?.fail(VKApiExecutionException(-5, "GroupFragment.getGroupProfileInfo", false, "Произошла ошибка", Bundle.EMPTY))
        }

        if (group != null) {
            fragment.group = group
            // The refreshed group is written into the fragment arguments under the same key, so
            // they hold the latest copy; any previous entry is removed first.
            fragment.arguments?.also {
                if (it.containsKey("com.alsarex.kontakt.adapter.GroupActivity.group"))
                    it.remove("com.alsarex.kontakt.adapter.GroupActivity.group")
                it.putParcelable("com.alsarex.kontakt.adapter.GroupActivity.group", fragment.group)
            }
            fragment.setupViews()
        } else {
            fragment.setupViews()
        }
        if (stories != null && stories.items.isNotEmpty()) {
            // Each user's story list is reversed in place before it is handed to the adapter.
            stories.items.forEach { userStory ->
                userStory.reverse()
            }
            adapter.stories = stories.items
            // Stories are kept as the first feed item: replace them if present, otherwise insert
            if (adapter.items.size > 0 && adapter.items.first() is KList<*>) {
                adapter.items[0] = stories.items
                adapter.notifyItemChanged(0)
            } else {
                adapter.items.add(0, stories.items)
                adapter.notifyItemInserted(0)
            }
        }
        if (photos != null) {
            val items: VKList<Photo> = photos.items
            // The photo list is replaced, not appended. An empty page marks that no more photos
            // remain, and the loaded count keeps its earlier value.
            fragment.profilePhotos.clear()
            if (items.size > 0) {
                fragment.profilePhotos.addAll(items)
                fragment.loadedPhotoCount = items.size
            } else {
                fragment.noMorePhotos = true
            }
            fragment.totalPhotoCount = photos.count

            // Views are touched only while the fragment is at least STARTED.
            if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                fragment.mGroupTopView.bindGroup(fragment.group, fragment.profilePhotos, Glide.with(fragment))
            }

            if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                if (items.size > 0) {
                    val photo = items.first()
                    val builder = Glide.with(fragment).asDrawable()
                    // Picks the first photo's size variant that fits 104 dp in pixels. If there is
                    // none, or its src is empty, the group's large photo is loaded instead.
                    val src = ThemeUtils.pickPhotoSize(
                        AppUtils.dpIntToPx(fragment.mPhotoView.context, 104),
                        photo.src
                    )?.src
                    (if (!src.isNullOrEmpty()) builder.load(src) else builder.load(fragment.group?.getLargePhoto())).clone().into(fragment.mPhotoView)
                } else {
                    Glide.with(fragment).load(fragment.group?.getLargePhoto()).clone().into(fragment.mPhotoView)
                }
            }
        } else if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Without a photos section, the avatar shows the group's large photo.
            Glide.with(fragment).load(fragment.group?.getLargePhoto()).clone().into(fragment.mPhotoView)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)
    }
}
