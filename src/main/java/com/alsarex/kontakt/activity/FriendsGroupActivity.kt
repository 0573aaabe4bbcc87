/*
 * Hosts a FriendsFragment and passes it a starting tab and a flag that marks the screen as opened
 * from a link. When the activity resumes, it restarts itself if the stored theme no longer matches
 * the current one. Up navigation is handled by NavigationUtils.goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import app.settings.FriendsFragment

class FriendsGroupActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // The tab index is forwarded only when the intent supplies it.
        if (intent.hasExtra("friends_tab")) {
            args.putInt(
                "friends_tab",
                intent.getIntExtra("friends_tab", 0)
            )
        }

        // Only the presence of the key matters here: from_link is stored as true even when the
        // caller put false.
        if (intent.hasExtra("from_link")) {
            args.putBoolean("from_link", true)
        }

        // The fragment is added only when the container is empty, so a restored fragment stays in
        // place.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = FriendsFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * A differing, nonzero stored theme id makes the activity finish and relaunch with the same
     * intent. Unlike ChatActivity, a matching or 0 id leads to no action here.
     */
    override fun onResume() {
        super.onResume()
        val activeThemeId = NavigationUtils.getActivityThemeId(this)
        if (activeThemeId != 0 && activeThemeId != NavigationUtils.getThemeStyleRes(this)) {
            finish()
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }
}
