/*
 * Starts SelectAlbumToMoveActivity for a result and passes the chosen album id to a listener.
 * onCreate registers the launcher with the registry under a fixed key, so the observer must reach
 * ON_CREATE before launch is called, or the lateinit launcher throws. The result callback reads
 * whichever listener launch stored last.
 */
package com.alsarex.kontakt.activity.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.lifecycle.LifecycleOwner
import app.launch.SelectAlbumListener
import com.alsarex.kontakt.activity.SelectAlbumToMoveActivity

class SelectAlbumToMoveObserver(private val registry: ActivityResultRegistry): ActivityResultObserver {

    private lateinit var startActivityLauncher: ActivityResultLauncher<Intent>
    private var resultListener: SelectAlbumListener? = null

    override fun onCreate(owner: LifecycleOwner) {
        startActivityLauncher = registry.register(
            "SelectAlbumToMove",
            owner,
            StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent: Intent? = result.data
                intent?.let {
                    val albumId = intent.getIntExtra("album_id", 0)
                    // An id of 0 counts as no selection, since a missing extra also yields 0;
                    // cancelled results and null data are ignored too.
                    if (albumId != 0) {
                        resultListener?.onAlbumSelected(albumId)
                    }
                }
            }
        }
    }

    fun launch(context: Context, resultListener: SelectAlbumListener) {
        startActivityLauncher.launch(Intent(context, SelectAlbumToMoveActivity::class.java))
        // Setting the listener right after launching still works because the result is delivered
        // only after the started activity finishes.
        this.resultListener = resultListener
    }

    private companion object
}
