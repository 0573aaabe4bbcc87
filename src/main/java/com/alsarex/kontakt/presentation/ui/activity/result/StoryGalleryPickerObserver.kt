/*
 * Shares one content-picker launcher between image and video picks and routes each returned URI to
 * the listener of the pick that launched it. onCreate must run before either pick, because it
 * registers the launcher under "StoryImagePicker". Each pick sets mode and its listener, then
 * launches with a MIME type, and deliverUri dispatches by mode.
 */
package com.alsarex.kontakt.presentation.ui.activity.result

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.LifecycleOwner
import com.alsarex.kontakt.activity.result.ActivityResultObserver
import app.picker.ChooserGetContent
import app.picker.UriConsumer
import app.picker.UriSelectListener

class StoryGalleryPickerObserver(
    private val registry: ActivityResultRegistry
) : ActivityResultObserver {

    private lateinit var getContentLauncher: ActivityResultLauncher<String>
    private var imageListener: UriConsumer? = null
    private var videoListener: UriSelectListener? = null
    /**
     * 0 means no pick is pending, 1 an image pick and 2 a video pick.
     */
    private var mode = 0

    override fun onCreate(owner: LifecycleOwner) {
        getContentLauncher = registry.register(
            "StoryImagePicker",
            owner,
            ChooserGetContent()
        ) { deliverUri(it) }
    }

    fun pickImage(resultListener: UriConsumer) {
        mode = 1
        imageListener = resultListener
        getContentLauncher.launch("image/*")
    }

    fun pickVideo(resultListener: UriSelectListener) {
        mode = 2
        videoListener = resultListener
        getContentLauncher.launch("video/*")
    }

    private fun deliverUri(uri: Uri?) {
        if (uri != null) {
            when (mode) {
                1 -> imageListener?.onUri(uri)
                2 -> videoListener?.onUriSelected(uri)
            }
        }
        // Reset even when the URI is null, so a cancelled pick leaves no mode behind.
        mode = 0
    }
}
