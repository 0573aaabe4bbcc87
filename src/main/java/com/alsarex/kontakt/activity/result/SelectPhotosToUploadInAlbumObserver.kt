/*
 * Opens SelectPhotosActivity for a result and passes the returned intent unchanged to an
 * IntentCallback, exposing this through ContextLauncher. As with the album observer, onCreate must
 * register the launcher under its fixed key before launch is called, or the lateinit launcher
 * throws. The callback stored by the latest launch receives the result.
 */
package com.alsarex.kontakt.activity.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.lifecycle.LifecycleOwner
import app.launch.ContextLauncher
import app.launch.IntentCallback
import com.alsarex.kontakt.activity.SelectPhotosActivity

class SelectPhotosToUploadInAlbumObserver(private val registry: ActivityResultRegistry) :
    ActivityResultObserver, ContextLauncher {

    private lateinit var startActivityLauncher: ActivityResultLauncher<Intent>
    private var resultListener: IntentCallback? = null

    override fun onCreate(owner: LifecycleOwner) {
        startActivityLauncher = registry.register(
            "SelectPhotosToUploadInAlbum",
            owner,
            StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent: Intent? = result.data
                intent?.let {
                    resultListener?.handle(intent)
                }
            }
        }
    }

    override fun launch(context: Context, forCamera: Boolean, listener: IntentCallback?) {
        // Stored before launching so the callback finds it once a result returns.
        this.resultListener = listener

        val intent = Intent(context, SelectPhotosActivity::class.java).apply {
            // The source extra is 0 when forCamera is true and 1 otherwise.
            putExtra("source", if (forCamera) 0 else 1)
        }

        startActivityLauncher.launch(intent)
    }

    private companion object
}
