/*
 * Hosts a StoryPreviewFragment that receives a photo Uri and an after_edit flag from the launching
 * intent. Both arguments are always put into the bundle, even when the intent lacks them. Up
 * navigation goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.net.Uri
import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.StoryPreviewFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds

class StoryPreviewActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val fragment = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)

        // The value is null when there are no extras, no photo_uri, or a value that is not a Uri.
        val photoUri = intent.extras?.get("photo_uri") as? Uri
        val args = Bundle().apply {
            // A null Uri is still stored under the key, so the fragment sees the key with a null
            // value.
            putParcelable("photo_uri", photoUri)
            // A missing after_edit extra becomes false.
            putBoolean("after_edit", intent.getBooleanExtra("after_edit", false))
        }

        // The fragment is created only when none was restored into the container.
        if (fragment == null) {
            supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragmentContainer, StoryPreviewFragment().apply { arguments = args })
                .commit()
        }
    }

    companion object {}
    
    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
