/*
 * Shows the objects of a group for a user by hosting GroupObjectsFragment. The user-id extra gates
 * all forwarding: when it is absent, the group, tab and admin values are all ignored and the
 * fragment receives empty arguments. The companion keys are used both for the intent and for the
 * fragment's arguments, and GroupsAdminActivity also uses TAB.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import app.settings.GroupObjectsFragment

class GroupObjectsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling runs before super.onCreate and setContentView so the layout inflates with it.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        val arguments = Bundle()

        // The group, the tab and the admin extras are read only inside this branch, so a caller
        // must send USER_ID for any of them to reach the fragment.
        if (this.intent.hasExtra(USER_ID)) {
            val group: Group?  = this.intent.getParcelableExtra<Group>(GROUP)
            val userID: Int = this.intent.getIntExtra(USER_ID, 0)
            val tabStr: String? =  this.intent.getStringExtra(TAB)
            // The tab comes in as a string and is parsed: "2" becomes 2, and a missing string
            // becomes 0. toInt throws on text that is not an integer.
            val tab: Int = if (tabStr !== null) tabStr.toInt() else 0

            // A missing group parcelable is stored as null under GROUP.
            arguments.putParcelable(GROUP, group)
            arguments.putInt(USER_ID, userID)
            arguments.putInt(TAB, tab)

            // The admin values are optional even when USER_ID is present, and each is copied only
            // if sent.
            if (this.intent.hasExtra("is_admin")) {
                arguments.putBoolean("is_admin", this.intent.getBooleanExtra("is_admin", false))
            }

            if (this.intent.hasExtra("admin_level")) {
                arguments.putInt("admin_level", this.intent.getIntExtra("admin_level", 0))
            }
        }

        // Attaching only into an empty container stops a restored fragment from being replaced.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, GroupObjectsFragment().also { it.arguments = arguments })
                .commit()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    companion object {
        const val GROUP = "com.alsarex.kontakt.activity.GroupObjectsActivity.group"
        const val USER_ID = "com.alsarex.kontakt.activity.GroupObjectsActivity.user_id"
        const val TAB = "com.alsarex.kontakt.activity.GroupObjectsActivity.tab"
    }

}
