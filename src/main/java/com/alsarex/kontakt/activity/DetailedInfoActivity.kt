/*
 * Opens a DetailedInfoFragment for a user passed through the intent. The user is read under one
 * key and written under a different one, so callers and the fragment each use their own key.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.DetailedInfoFragment
import com.alsarex.kontakt.model.User

class DetailedInfoActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // The user is read from "com.alsarex.kontakt.adapter.user" but stored under
        // "com.alsarex.kontakt.activity.UserActivity.user", which is the key the fragment
        // receives. Renaming either key breaks this handoff.
        if (intent.hasExtra("com.alsarex.kontakt.adapter.user")) {
            args.putParcelable(
                "com.alsarex.kontakt.activity.UserActivity.user",
                intent.getParcelableExtra<User>("com.alsarex.kontakt.adapter.user")
            )
        }

        // The fragment is created only on a fresh start, so a restored fragment is not replaced.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = DetailedInfoFragment().apply { arguments = args }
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
