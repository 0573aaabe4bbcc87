/*
 * Starts SearchByDialogFragment and passes along an optional peer_id long from the launching
 * intent. Setup runs the theme, the bar colors, super.onCreate and the layout in that order, and
 * the fragment is attached only once per container.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SearchByDialogFragment

class SearchByDialogActivity : PinLockActivity() {

    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        var args = Bundle()

        // The key expands to com.alsarex.kontakt.activity.SearchByDialogActivity.peer_id, which is
        // the fully qualified class name plus a suffix. Renaming or moving the class therefore
        // changes the key that callers must send.
        if (intent.hasExtra("${SearchByDialogActivity::class.java.name}.peer_id")) {
            args.putLong("${SearchByDialogActivity::class.java.name}.peer_id",
                    intent.getLongExtra("${SearchByDialogActivity::class.java.name}.peer_id", 0))
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SearchByDialogFragment()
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
