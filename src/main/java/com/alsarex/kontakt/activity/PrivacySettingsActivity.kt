/*
 * Opens the privacy settings screen, a PrivacySettingsFragment placed in the under-card container
 * layout. The user id extra from the intent is passed on to the fragment when present, and up
 * navigation goes through goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.PrivacySettingsFragment

class PrivacySettingsActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_under_card)
        val args = Bundle()
        // The user id is forwarded under the same "FriendsGroupsFragment.user" key it arrived
        // with. It is copied only when present, so the default of 0 never reaches the fragment.
        if (intent.hasExtra("FriendsGroupsFragment.user"))
            args.putInt("FriendsGroupsFragment.user", intent.getIntExtra("FriendsGroupsFragment.user", 0))
        val fragment = if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            PrivacySettingsFragment()
        } else return
        fragment.arguments = args
        supportFragmentManager.beginTransaction().replace(
                R.id.fragmentContainer, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

}
