/*
 * Manages a group's ban list by hosting GroupBanFragment in the plain container layout. onCreate
 * forwards up to four optional extras (group id, owner id, admin flag and admin level) as fragment
 * arguments and attaches the fragment only on first creation.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import app.settings.GroupBanFragment

class ManageGroupBanActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling is applied before super.onCreate so the inflated layout uses it.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        val arguments = Bundle()

        // Each extra is copied only when present, so absent values leave their keys out instead of
        // storing 0 or false.
        if (this.intent.hasExtra(GROUP_ID))
            arguments.putInt(GROUP_ID, this.intent.getIntExtra(GROUP_ID, 0))

        if (this.intent.hasExtra(OWNER_ID))
            arguments.putInt(OWNER_ID, this.intent.getIntExtra(OWNER_ID, 0))

        if (this.intent.hasExtra("is_admin"))
            arguments.putBoolean("is_admin", this.intent.getBooleanExtra("is_admin", false))

        if (this.intent.hasExtra("admin_level"))
            arguments.putInt("admin_level", this.intent.getIntExtra("admin_level", 0))

        // The fragment is added only into an empty container, which keeps a restored instance
        // after recreation.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, GroupBanFragment().apply { setArguments(arguments) })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    /**
     * These keys are the plain strings "group_id" and "owner_id", the same literals that
     * GroupManageListsActivity uses for its group id.
     */
    companion object {
        const val GROUP_ID = "group_id"
        const val OWNER_ID = "owner_id"
    }

}
