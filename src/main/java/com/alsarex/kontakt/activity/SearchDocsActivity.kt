/*
 * Displays SearchDocsFragment in activity_container_main with an empty argument bundle and reads
 * nothing from the intent.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SearchDocsFragment

class SearchDocsActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // applyTheme and applySystemBarColors run before super.onCreate and setContentView, so
        // whatever they set is in place before the layout is inflated.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        var args = Bundle()

        // When the activity is recreated, the FragmentManager restores the existing fragment into
        // fragmentContainer, so this check stops a second copy from being added.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SearchDocsFragment()
            newFragment.arguments = args
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, newFragment)
                    .commit()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish()
        return true
    }
}
