/*
 * Hosts a WatchingUserFragment in the shared single-container layout and hands it the user
 * parcelable from the launching intent as its arguments. Theme and system bar colours are applied
 * before the superclass creates the activity and the layout is inflated.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.WatchingUserFragment
import com.alsarex.kontakt.model.User

class WatchingUserActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()
        // The extra is copied under the same key, so the fragment must read it under this key;
        // without the extra the fragment gets an empty bundle.
        if (intent.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user")) {
            val user = intent.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
            args.putParcelable("com.alsarex.kontakt.activity.UserObjectsActivity.user", user)
        }


        // On recreation the fragment manager restores the existing fragment with its arguments, so
        // adding only when the container is empty avoids a second copy.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment: Fragment = WatchingUserFragment()
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is delegated to goBackOrFinish and always reported as handled.
        goBackOrFinish(this)
        return true
    }
}
