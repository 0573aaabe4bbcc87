/*
 * Opens a group page by hosting GroupFragment under a card-style layout. The group parcelable
 * arrives under one intent key and is handed to the fragment under the GROUP key. Each time the
 * activity resumes it compares two theme ids and, when they differ, restarts itself with the same
 * intent so it is drawn with the current theme.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.NavigationUtils.getActivityThemeId
import app.kontakt.extensions.getThemeStyleRes
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.GroupFragment
import com.alsarex.kontakt.model.Group

class GroupActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_under_card)

        val arguments = Bundle()

        // The key is renamed here: it is read under the FeedPostAdapter key and stored under
        // GROUP, which is the key the fragment's arguments carry.
        if (intent.hasExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.group"))
            arguments.putParcelable(GROUP, intent.getParcelableExtra<Group>("com.alsarex.kontakt.adapter.FeedPostAdapter.group"))

        // The fragment is added only when the container is empty, so a restored GroupFragment is
        // not replaced.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, GroupFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Example: themeId 5 with a stored value of 7 finishes and relaunches the activity. A
        // themeId of 0 never triggers the restart, and neither does a matching pair.
        val themeId = getActivityThemeId(this)
        val storedThemeId = this.getThemeStyleRes()
        if (themeId != 0 && themeId != storedThemeId) {
            this.finish()
            this.startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    companion object {
        /**
         * Key for the group parcelable inside GroupFragment's arguments.
         */
        const val GROUP = "com.alsarex.kontakt.adapter.GroupActivity.group"
    }

}
