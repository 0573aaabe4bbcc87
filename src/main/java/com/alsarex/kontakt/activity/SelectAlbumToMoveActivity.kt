/*
 * Hosts SelectAlbumToMoveFragment with no arguments at all and reads nothing from the intent.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SelectAlbumToMoveFragment

class SelectAlbumToMoveActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        // After recreation the FragmentManager has already restored the fragment, so it is added
        // only on a first start. The fragment then has null arguments, not an empty bundle.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SelectAlbumToMoveFragment()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, newFragment)
                    .commit()
        }

    }

    /**
     * Returning true tells the framework that the Up press is handled; the actual back or finish
     * step is left to goBackOrFinish.
     */
    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish()
        return true
    }

}
