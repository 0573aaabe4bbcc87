/*
 * Hosts a BoardFragment and forwards topic, group, title, closed state and admin details from the
 * intent as fragment arguments. The system back key is handed to the fragment whenever it is
 * present, while the toolbar Up button skips the fragment and uses NavigationUtils.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.RewardActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.BoardFragment

/**
 * This screen extends RewardActivity, unlike the PinLockActivity base used by most screens here.
 */
class BoardActivity : RewardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        // Each key is copied only when the intent contains it, so when a flag is absent the
        // fragment sees it as missing rather than as false or 0.
        val bundle = Bundle()

        if (intent.hasExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id")) {
            bundle.putInt(
                "com.alsarex.kontakt.activity.BoardActivity.topic_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", 0)
            )
        }

        if (intent.hasExtra("com.alsarex.kontakt.activity.BoardActivity.group_id")) {
            bundle.putInt(
                "com.alsarex.kontakt.activity.BoardActivity.group_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", 0)
            )
        }

        if (intent.hasExtra("com.alsarex.kontakt.activity.BoardActivity.title")) {
            bundle.putString(
                "com.alsarex.kontakt.activity.BoardActivity.title",
                intent.getStringExtra("com.alsarex.kontakt.activity.BoardActivity.title")
            )
        }

        // The false and 0 fallbacks in these reads only take effect when a present value has the
        // wrong type.
        if (intent.hasExtra("com.alsarex.kontakt.activity.BoardActivity.closed")) {
            bundle.putBoolean(
                "com.alsarex.kontakt.activity.BoardActivity.closed",
                intent.getBooleanExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)
            )
        }

        if (intent.hasExtra("is_admin")) {
            bundle.putBoolean("is_admin", intent.getBooleanExtra("is_admin", false))
        }

        if (intent.hasExtra("admin_level")) {
            bundle.putInt("admin_level", intent.getIntExtra("admin_level", 0))
        }

        // The fragment is created only on a fresh start; after recreation the restored fragment
        // keeps its original arguments.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = BoardFragment().apply { arguments = bundle }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * Up does not call handleBackPress, so whatever the fragment does on back is skipped when the
     * toolbar arrow is used.
     */
    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While a BoardFragment fills the container, back is fully delegated to it and super is
        // never called, so the activity closes only if the fragment itself triggers that.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? BoardFragment
        if (fragment != null) {
            fragment.handleBackPress()
        } else {
            super.onBackPressed()
        }
    }

    companion object
}
