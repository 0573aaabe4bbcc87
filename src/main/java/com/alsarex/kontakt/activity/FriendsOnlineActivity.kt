/*
 * Shows the online-friends list by hosting FriendsOnlineFragment in the main container layout. The
 * launching intent's optional user id is passed on as the fragment's arguments, and the fragment
 * is attached only on first creation.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.FriendsOnlineFragment

class FriendsOnlineActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both styling calls come before super.onCreate and setContentView, so the inflated layout
        // picks up what they set.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        // The user id is forwarded only when present; if it is absent, the fragment's arguments
        // bundle stays empty rather than holding a 0.
        if (this.intent.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
            arguments.putInt(
                "com.alsarex.kontakt.activity.UserObjectsActivity.user_id",
                this.intent.getIntExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", 0)
            )
        }

        // A null result means this is a fresh start; on recreation the restored fragment is kept
        // as it is.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, FriendsOnlineFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    /**
     * navigateBack takes over the default Up handling; returning true tells the framework Up was
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
