/*
 * Lists the friends who use a given app by hosting UserAppsFragment2. onCreate copies an optional
 * app_id and title from the intent into the fragment's arguments and attaches the fragment once.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.UserAppsFragment2

class FriendsUsesAppActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        // Each extra is copied only if present, so the fragment gets app_id only when the caller
        // sent it.
        if (this.intent.hasExtra("app_id")) {
            arguments.putInt("app_id", this.intent.getIntExtra("app_id", 0))
        }

        // getStringExtra returns null when the extra holds a non-string value, and that null is
        // stored under "title" as it is.
        if (this.intent.hasExtra("title")) {
            arguments.putString("title", this.intent.getStringExtra("title"))
        }

        // A null lookup means a first start; otherwise the restored fragment and its arguments
        // stay in place.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, UserAppsFragment2().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    companion object

}
