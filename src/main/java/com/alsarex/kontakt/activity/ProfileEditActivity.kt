/*
 * Shows a ProfileEditFragment inside the activity_container_main layout. onCreate styles the
 * window, inflates the layout and passes the fragment a User parcel from the launching intent. The
 * fragment is attached only on a first start, and Up navigation is handed to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.ProfileEditFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User

class ProfileEditActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        var userBundle = Bundle()

        if (intent.hasExtra("com.alsarex.kontakt.adapter.user")) {
            // The User is read under the adapter key but stored under the UserActivity key, so
            // callers must send the first string while the fragment's arguments hold only the
            // second.
            userBundle.putParcelable("com.alsarex.kontakt.activity.UserActivity.user", intent.getParcelableExtra<User>("com.alsarex.kontakt.adapter.user"))
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = ProfileEditFragment()
            newFragment.arguments = userBundle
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
