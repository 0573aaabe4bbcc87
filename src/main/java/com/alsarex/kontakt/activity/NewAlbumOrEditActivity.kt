/*
 * Opens the album creation and editing screen by hosting a NewAlbumFragment in the activity's
 * fragment container. An optional Album extra from the launching intent is copied into the
 * fragment's arguments under the same "album" key.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.NewAlbumFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Album

class NewAlbumOrEditActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and system bar colors are applied before super.onCreate and setContentView so
        // that the inflated layout picks them up.
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)
        var args = Bundle()
        if (intent.hasExtra("album")) args.putParcelable("album", intent.getParcelableExtra("album") as Album?)
        // After a recreation the fragment manager has already restored the fragment, so this
        // returns early rather than replacing it with a blank instance.
        val fragment = if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            NewAlbumFragment()
        } else return
        fragment.arguments = args
        supportFragmentManager.beginTransaction().replace(
                R.id.fragmentContainer, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

}
