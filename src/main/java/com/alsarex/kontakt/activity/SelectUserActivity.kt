/*
 * Opens SelectUserFragment with filters from the launching intent: a sex number, watching and
 * group flags, a preselected user id list and a show_search flag. The first three are also kept in
 * fields, and the result starts as RESULT_CANCELED.
 */
package com.alsarex.kontakt.activity

import android.app.Activity
import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SelectUserFragment

class SelectUserActivity : PinLockActivity() {

    companion object {
    }

    /**
     * These mirror the extras read in onCreate and keep these defaults when the intent lacks the
     * matching key.
     */
    private var sex = 0
    private var watching = false
    private var group = false

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        if (intent.hasExtra("SelectUserActivity.sex")) {
            sex = intent.getIntExtra("SelectUserActivity.sex", 0)
            args.putInt("SelectUserActivity.sex", sex)
        }

        if (intent.hasExtra("SelectUserActivity.watching")) {
            watching = intent.getBooleanExtra("SelectUserActivity.watching", false)
            args.putBoolean("SelectUserActivity.watching", watching)
        }

        if (intent.hasExtra("SelectUserActivity.group")) {
            group = intent.getBooleanExtra("SelectUserActivity.group", false)
            args.putBoolean("SelectUserActivity.group", group)
            // The preselected list is forwarded only inside the group branch, so it is dropped
            // whenever the group extra is absent, even if the list itself was sent.
            if (intent.hasExtra("SelectUserActivity.preselected_users")) {
                args.putIntegerArrayList("SelectUserActivity.preselected_users",
                        intent.getIntegerArrayListExtra("SelectUserActivity.preselected_users"))
            }
        }

        if (intent.hasExtra("SelectUserActivity.show_search")) {
            // A show_search key holding a non-boolean value falls back to true. The other flags
            // fall back to false instead.
            args.putBoolean("SelectUserActivity.show_search",
                    intent.getBooleanExtra("SelectUserActivity.show_search", true))
        }

        setResult(Activity.RESULT_CANCELED)

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SelectUserFragment()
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
