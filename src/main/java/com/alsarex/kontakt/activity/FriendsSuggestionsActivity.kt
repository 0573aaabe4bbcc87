/*
 * Shows friend suggestions by hosting FriendsSuggestionsFragment in the main container layout. The
 * fragment gets no arguments, and Up navigation goes to navigateBack.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.FriendsSuggestionsFragment

class FriendsSuggestionsActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Styling comes before super.onCreate and setContentView so it affects the inflated
        // layout.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        // Skips the transaction when a restored fragment already fills the container, so
        // recreation keeps the existing instance.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, FriendsSuggestionsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

}
