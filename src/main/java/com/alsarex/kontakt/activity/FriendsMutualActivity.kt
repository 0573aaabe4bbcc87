/*
 * Shows the mutual-friends screen by hosting MutualFriendsFragment in the main container layout.
 * onCreate themes the window, inflates the layout and attaches the fragment once, passing along an
 * optional user id from the launching intent; Up navigation goes to navigateBack.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.MutualFriendsFragment

class FriendsMutualActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // applyTheme and applySystemBarColors run before super.onCreate and setContentView, so
        // their settings are in place before any view is inflated.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        // The id is copied only when the extra exists, so the fragment can tell a missing id from
        // an id of 0.
        if (intent.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
            arguments.putInt(
                "com.alsarex.kontakt.activity.UserObjectsActivity.user_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", 0)
            )
        }

        // After a configuration change the fragment manager restores the earlier fragment, and
        // this check keeps a new copy from replacing it and dropping its state.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, MutualFriendsFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
