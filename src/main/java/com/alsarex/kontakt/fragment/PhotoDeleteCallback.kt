/*
 * Handles the result of a photo deletion: success flips the cover, empties a one-photo list,
 * reloads and refreshes the user and toasts a confirmation, while failure toasts the error text;
 * toasts are skipped without a context.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import android.widget.Toast

internal class PhotoDeleteCallback(private val userFragment: UserFragment) : VKApiCallback<Boolean> {

    fun onPhotoDeleted(flag: Boolean) {
        userFragment.getUserTopView().flipCover()
        // A list of size 1 is replaced by an empty VKList, and a null list counts as 0, so it is
        // left alone.
        if (userFragment.getProfileViewModelOf().getPhotos().e()?.size ?: 0 == 1) {
            userFragment.getProfileViewModelOf().setPhotos(VKList())
        }
        userFragment.reloadUser()
        userFragment.refresh()
        userFragment.context?.let { Toast.makeText(it, R.string.photo_deleted_successfully, Toast.LENGTH_SHORT).show() }
    }

    override fun success(o: Boolean) {
        onPhotoDeleted(o)
    }

    override fun fail(error: VKApiExecutionException) {
        userFragment.context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show() }
    }
}
