/*
 * Hosts a UserAppsFragment and passes it an optional user id from the launching intent. The theme
 * and system bar colors are applied first, the fragment is added only on a fresh start, and Up
 * navigation goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.fragment.UserAppsFragment

class UserAppsActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_container_main)
        
        val fragmentArguments = Bundle()
        
        // Without a user_id extra, the fragment gets an empty bundle rather than a 0 id. The
        // fallback 0 applies only when the extra holds a value that is not an int.
        if (intent.hasExtra("user_id")) {
            fragmentArguments.putInt("user_id", intent.getIntExtra("user_id", 0))
        }
        
        // This guard stops a second fragment from being added on top of the one the fragment
        // manager restores after recreation.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragmentContainer, UserAppsFragment().apply {
                    arguments = fragmentArguments
                })
                .commit()
        }
    }

    companion object {}
    
    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
