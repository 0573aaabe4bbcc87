/*
 * Hosts SearchFragment in activity_container and passes it an optional starting tab number from
 * the intent as an argument. The fragment is added only while the container is empty, and Up goes
 * through goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.SearchFragment
import com.alsarex.kontakt.R

class SearchActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        val args = Bundle()
        
        // The extra is copied only when present, so a missing tab leaves the key out instead of
        // setting it to 0. The 0 default applies only when the key exists with a non-int value.
        if (intent.hasExtra("SearchFragment.TAB")) {
            args.putInt("SearchFragment.TAB", intent.getIntExtra("SearchFragment.TAB", 0))
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SearchFragment()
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
