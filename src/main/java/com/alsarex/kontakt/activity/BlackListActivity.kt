/*
 * Hosts a BlacklistFragment in the main container without passing any arguments. The fragment is
 * created only when the container is empty, and Up navigation goes through
 * NavigationUtils.goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.BlacklistFragment

class BlackListActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        // Skipped on recreation, because the fragment manager has already restored the existing
        // fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = BlacklistFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }
}
