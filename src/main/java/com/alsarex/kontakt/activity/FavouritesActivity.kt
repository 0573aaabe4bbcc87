/*
 * Shows a TabsFragment in the container and passes it an optional starting page number. The
 * fragment is added only on a fresh start, and Up goes through NavigationUtils.goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import app.settings.TabsFragment

class FavouritesActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        val args = Bundle()

        // With no page_num in the intent, the fragment receives no key at all and not a 0.
        if (intent.hasExtra("page_num")) {
            args.putInt("page_num", intent.getIntExtra("page_num", 0))
        }

        // This avoids stacking a second TabsFragment after recreation.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = TabsFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }

    companion object
}
