/*
 * Hosts SelectedNewsfeedFragment under activity_container_under_card and forwards an ids string
 * and a name string from the intent. The keys use the SelectedNewsFeedActivity spelling, which
 * callers must match exactly.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SelectedNewsfeedFragment

class SelectedNewsfeedActivity : PinLockActivity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_under_card)

        val args = Bundle()

        if (intent.hasExtra("SelectedNewsFeedActivity.ids")) {
            // The elvis operator turns a null read, such as a key holding a non-String value, into
            // an empty string. So when the key is present, the fragment never receives null for
            // it.
            args.putString("SelectedNewsFeedActivity.ids",
                    intent.getStringExtra("SelectedNewsFeedActivity.ids") ?: "")
        }

        if (intent.hasExtra("SelectedNewsFeedActivity.name")) {
            args.putString("SelectedNewsFeedActivity.name",
                    intent.getStringExtra("SelectedNewsFeedActivity.name") ?: "")
        }

        // Keeps the restored fragment after recreation instead of stacking a second copy over it.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SelectedNewsfeedFragment()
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
