/*
 * Opens an AlbumFragment and forwards up to five optional intent extras to it: a user id, an album
 * object, an album id, an album type and a title. Each value is stored under the same key it
 * arrived with, so callers and the fragment share one set of key names. The fragment is created
 * only when the container is empty, and the Up button is routed to NavigationUtils.goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.AlbumFragment
import com.alsarex.kontakt.model.Album

class AlbumActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // These calls run ahead of super.onCreate and setContentView, so whatever they configure
        // is in place before the layout is inflated.
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // The user id arrives under the "FriendsGroupsFragment.user" key and is passed on
        // unchanged under that same key.
        if (intent.hasExtra("FriendsGroupsFragment.user")) {
            args.putInt(
                "FriendsGroupsFragment.user",
                intent.getIntExtra("FriendsGroupsFragment.user", 0)
            )
        }

        // Unlike the chat object in the other screens, the album is copied even when its value is
        // null.
        if (intent.hasExtra("album")) {
            args.putParcelable("album", intent.getParcelableExtra<Album>("album"))
        }

        if (intent.hasExtra("com.alsarex.kontakt.activity.AlbumActivity.album_id")) {
            args.putInt(
                "com.alsarex.kontakt.activity.AlbumActivity.album_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.AlbumActivity.album_id", 0)
            )
        }

        // A type or title extra that is present but not a String reads as null, and null is what
        // gets stored.
        if (intent.hasExtra("com.alsarex.kontakt.activity.AlbumActivity.album_type")) {
            args.putString(
                "com.alsarex.kontakt.activity.AlbumActivity.album_type",
                intent.getStringExtra("com.alsarex.kontakt.activity.AlbumActivity.album_type")
            )
        }

        if (intent.hasExtra("com.alsarex.kontakt.activity.AlbumActivity.title")) {
            args.putString(
                "com.alsarex.kontakt.activity.AlbumActivity.title",
                intent.getStringExtra("com.alsarex.kontakt.activity.AlbumActivity.title")
            )
        }

        // This check skips creation after recreation, because the restored AlbumFragment already
        // holds its own arguments.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = AlbumFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }

    companion object
}
