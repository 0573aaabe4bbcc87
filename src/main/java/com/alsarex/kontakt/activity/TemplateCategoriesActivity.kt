/*
 * Shows a TemplateCategoriesFragment, without arguments, in the main container layout. The theme
 * and system bar colors are applied before super.onCreate, and Up navigation goes to
 * goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.fragment.TemplateCategoriesFragment

class TemplateCategoriesActivity : RewardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        // The check stops a second fragment from being added when the activity is recreated and
        // the fragment manager has already restored the first.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            val f: Fragment = TemplateCategoriesFragment()
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, f).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
