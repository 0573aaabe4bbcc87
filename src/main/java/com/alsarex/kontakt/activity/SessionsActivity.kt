/*
 * Shows SessionsFragment in activity_container_main without arguments, adds it only when
 * fragmentContainer is empty, and routes Up navigation through goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SessionsFragment

class SessionsActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        // The theme and bar colors are set before this call and before setContentView, so the
        // layout is inflated with them already in place.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SessionsFragment()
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
