/*
 * Opens StoryPreviewActivity with a photo URI and hands the URI it returns to a caller's listener.
 * onCreate must run before pickUri, because it registers the launcher under the key
 * "EditStoryPhoto". pickUri stores the listener, puts the URI in the "photo_uri" extra and
 * launches. The registry callback then passes the result to deliverResult.
 */
package com.alsarex.kontakt.presentation.ui.activity.result

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.lifecycle.LifecycleOwner
import com.alsarex.kontakt.activity.StoryPreviewActivity
import com.alsarex.kontakt.activity.result.ActivityResultObserver
import app.picker.OnUriPicked
import app.picker.UriPicker

class EditStoryPhotoObserver(
    private val registry: ActivityResultRegistry
) : ActivityResultObserver, UriPicker {

    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds only the latest listener, so a second pickUri before a result arrives replaces the
     * first.
     */
    private var resultListener: OnUriPicked? = null

    override fun onCreate(owner: LifecycleOwner) {
        activityLauncher = registry.register(
            "EditStoryPhoto",
            owner,
            StartActivityForResult()
        ) { deliverResult(it) }
    }

    override fun pickUri(context: Context, uri: Uri, resultListener: OnUriPicked) {
        this.resultListener = resultListener
        val intent = Intent(context, StoryPreviewActivity::class.java)
        intent.putExtra("photo_uri", uri)
        activityLauncher.launch(intent)
    }

    private fun deliverResult(result: ActivityResult?) {
        // The URI comes from the returned intent's data, and a missing result, intent or URI
        // delivers nothing.
        val uri = result?.data?.data
        if (uri != null) {
            resultListener?.onPicked(uri)
        }
    }
}
