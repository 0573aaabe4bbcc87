/*
 * Hosts WikiPageFragment in the shared container layout, copying the owner id and title from the
 * launching intent into the fragment's arguments. Theme and system bar colours are applied before
 * the superclass creates the activity.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import app.settings.WikiPageFragment

class WikiActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // The title is copied only when the owner id extra exists; without it both are left out
        // and the fragment gets an empty bundle. A missing title is stored as null.
        if (intent.hasExtra("com.alsarex.kontakt.activity.WikiActivity.owner_id")) {
            val ownerId = intent.getIntExtra("com.alsarex.kontakt.activity.WikiActivity.owner_id", 0)
            val title = intent.getStringExtra("com.alsarex.kontakt.activity.WikiActivity.title")
            args.putInt("com.alsarex.kontakt.activity.WikiActivity.owner_id", ownerId)
            args.putString("com.alsarex.kontakt.activity.WikiActivity.title", title)
        }

        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment: Fragment = WikiPageFragment()
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

    companion object {

    }
}
