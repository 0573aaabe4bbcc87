/*
 * Opens the multi-account settings by hosting MultiAccountSettingsFragment in the main container
 * layout. An optional integer extra is forwarded under the same key as the fragment's argument,
 * and the fragment is attached once.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.MultiAccountSettingsFragment

class MultiAccountSettingsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling runs before super.onCreate so the layout inflated next uses it.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        // The value is copied only when present, so the fragment can tell a missing entry from 0.
        if (this.intent.hasExtra("FriendsGroupsFragment.user")) {
            arguments.putInt("FriendsGroupsFragment.user", this.intent.getIntExtra("FriendsGroupsFragment.user", 0))
        }

        // The fragment is created only on a fresh start, which avoids replacing a restored one.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, MultiAccountSettingsFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
