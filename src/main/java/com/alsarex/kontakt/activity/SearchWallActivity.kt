/*
 * Shows SearchWallFragment under the activity_container_under_card layout and forwards an optional
 * owner id string from the intent under OWNER_ID. The id is also kept in the ownerId field.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SearchWallFragment

class SearchWallActivity : PinLockActivity() {

    companion object {
        const val OWNER_ID = "com.alsarex.kontakt.activity.SearchWallActivity.owner_id"
    }

    /**
     * Stays null until onCreate finds OWNER_ID in the intent. It is set once there and not changed
     * anywhere else in this class.
     */
    private var ownerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_under_card)

        var args = Bundle()

        if (intent.hasExtra(SearchWallActivity.OWNER_ID)) {
            // getStringExtra returns null if the key holds a non-String value, and in that case
            // both ownerId and the argument are null.
            ownerId = intent.getStringExtra(OWNER_ID)
            args.putString(OWNER_ID, ownerId)
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SearchWallFragment()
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
