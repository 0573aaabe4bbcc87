/*
 * Shows friend requests by hosting FriendsRequestsFragment in the plain container layout. No
 * intent extras are read, so the fragment is created without arguments.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import app.settings.FriendsRequestsFragment

class FriendsRequestsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling runs before super.onCreate so it applies to the views inflated next.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // The fragment is attached only when the container is empty, which avoids stacking a
        // duplicate after recreation.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, FriendsRequestsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
