/*
 * Manages a group's request lists by hosting GroupRequestsTabsFragment. onCreate forwards up to
 * four optional extras (group id, tab index, admin flag and admin level) as the fragment's
 * arguments, then attaches the fragment unless a restored one exists.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import app.settings.GroupRequestsTabsFragment

class GroupManageListsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling is applied before super.onCreate so the inflated layout uses it.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        val arguments = Bundle()

        // Each of the four extras is checked on its own, so the bundle holds only keys the caller
        // sent and the defaults 0 and false never stand in for missing values.
        if (this.intent.hasExtra("group_id")) {
            arguments.putInt("group_id", this.intent.getIntExtra("group_id", 0))
        }

        if (this.intent.hasExtra("tab")) {
            arguments.putInt("tab", this.intent.getIntExtra("tab", 0))
        }

        if (this.intent.hasExtra("is_admin")) {
            arguments.putBoolean("is_admin", this.intent.getBooleanExtra("is_admin", false))
        }

        if (this.intent.hasExtra("admin_level")) {
            arguments.putInt("admin_level", this.intent.getIntExtra("admin_level", 0))
        }

        // The fragment is created only when the container is empty, so recreation keeps the
        // current tab fragment.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, GroupRequestsTabsFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
