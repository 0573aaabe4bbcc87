/*
 * Opens a BirthdaysFragment inside the main container and forwards an optional user id from the
 * intent. The screen follows the same setup order as the other container activities: theme,
 * content view, arguments, and then a one-time fragment transaction.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.BirthdaysFragment

class BirthdaysActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // The id is forwarded only when present, so the fragment can tell an absent id from an id
        // of 0.
        if (intent.hasExtra("FriendsGroupsFragment.user")) {
            args.putInt(
                "FriendsGroupsFragment.user",
                intent.getIntExtra("FriendsGroupsFragment.user", 0)
            )
        }
        // The fragment is added only on a first start; a restored instance keeps the fragment it
        // already had.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = BirthdaysFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * Returning true marks the Up press as handled after NavigationUtils decides whether to go
     * back or finish.
     */
    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }
}
