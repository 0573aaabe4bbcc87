/*
 * Opens SearchFriendsFragment with an optional tab number and user number, both copied from the
 * launching intent under the TAB and USER keys in the companion object. Callers use those
 * constants to send the values, and the fragment is added only if the container is empty.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.SearchFriendsFragment
import com.alsarex.kontakt.R

class SearchFriendsGroupsActivity : PinLockActivity() {

    /**
     * Both keys are read with getIntExtra, so a caller must send an Int. A Long or String stored
     * under USER or TAB reads back as 0.
     */
    companion object {
        const val TAB = "com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab"
        const val USER = "com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // Each extra is copied only if present, which leaves absent keys out of the arguments
        // instead of setting them to 0.
        if (intent != null) {

            if (intent.hasExtra(SearchFriendsGroupsActivity.TAB)) {
                args.putInt(SearchFriendsGroupsActivity.TAB, intent.getIntExtra(SearchFriendsGroupsActivity.TAB, 0))
            }

            if (intent.hasExtra(SearchFriendsGroupsActivity.USER)) {
                args.putInt(SearchFriendsGroupsActivity.USER, intent.getIntExtra(SearchFriendsGroupsActivity.USER, 0))
            }
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SearchFriendsFragment()
            newFragment.arguments = args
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
