/*
 * Opens the group manager by hosting GroupManageFragment in the main container layout. onCreate
 * forwards an optional user id and, with it, an optional tab string as fragment arguments, then
 * attaches the fragment on first creation only.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import app.settings.GroupManageFragment

/**
 * Групп-менеджер
 */
class GroupsAdminActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both styling calls precede super.onCreate and setContentView so the inflated views use
        // them.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        if (intent.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
            val userID: Int = intent.getIntExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", 0)
            // The tab is passed on as a raw string under GroupObjectsActivity.TAB and is not
            // parsed here; it is stored only when not null and only when the user id extra exists.
            val tab: String? =  intent.getStringExtra(GroupObjectsActivity.TAB)

            arguments.putInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id", userID)
            if (tab !== null)
                arguments.putString(GroupObjectsActivity.TAB, tab)
        }

        // Only a fresh container receives a new fragment, so a restored instance is kept.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, GroupManageFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
