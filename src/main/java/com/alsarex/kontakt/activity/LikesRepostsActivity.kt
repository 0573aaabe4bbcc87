/*
 * Shows likes or reposts for one object by hosting LikesRepostsFragment. Unlike the other
 * containers, onCreate always fills all four arguments, using a default when an extra is missing,
 * and then attaches the fragment once.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import app.settings.LikesRepostsFragment

class LikesRepostsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling precedes super.onCreate and setContentView so the inflated views use it.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()
        val bundle = this.intent

        // Each value is always written: a missing type becomes an empty string, the missing ids
        // become 0 and a missing REPOSTS_ONLY becomes false, so the fragment never finds these
        // keys absent.
        arguments.putString("type", bundle.getStringExtra("type") ?: "")
        arguments.putInt("owner_id", bundle.getIntExtra("owner_id", 0))
        arguments.putInt("object_id", bundle.getIntExtra("object_id", 0))
        arguments.putBoolean(REPOSTS_ONLY, bundle.getBooleanExtra(REPOSTS_ONLY, false))

        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            // The arguments are set before the commit, and the fragment is built only when the
            // container is empty.
            val fragment = LikesRepostsFragment().apply { setArguments(arguments) }

            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    companion object {
        /**
         * This key is read from the intent and also written into the fragment's arguments, so
         * callers and the fragment must use this same constant.
         */
        const val REPOSTS_ONLY = "LikesRepostsActivity.repostsOnly"
    }

}
