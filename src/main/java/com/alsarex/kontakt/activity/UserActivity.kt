/*
 * Hosts a UserFragment for the User passed under the adapter key and flags it as shown inside this
 * activity. The User is kept in a field so that Up navigation can compare it with
 * APIManager.getCurrentUser and choose between onBackPressed and goBackOrFinish. onResume restarts
 * the activity when the stored theme id differs from the applied theme.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.NavigationUtils.getActivityThemeId
import app.kontakt.extensions.getThemeStyleRes
import app.kontakt.extensions.goBackOrFinish
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.fragment.UserFragment
import com.alsarex.kontakt.model.User

class UserActivity : RewardActivity() {
    
    /**
     * This is set only when the intent carries the user extra and stays null otherwise.
     */
    private var user: User? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_container)
        
        val fragmentArguments = Bundle()
        
        if (intent.hasExtra("com.alsarex.kontakt.adapter.user")) {
            // The User is stored both in the field and under the UserActivity key that
            // SettingsActivity also uses for its fragment.
            user = intent.getParcelableExtra("com.alsarex.kontakt.adapter.user")
            fragmentArguments.putParcelable("com.alsarex.kontakt.activity.UserActivity.user", user)
        }
        
        if (intent.hasExtra("com.alsarex.kontakt.activity.UserActivity.back")) {
            fragmentArguments.putBoolean(
                "com.alsarex.kontakt.activity.UserActivity.back",
                intent.getBooleanExtra("com.alsarex.kontakt.activity.UserActivity.back", true)
            )
        }
        
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            val fragment: Fragment = UserFragment()

            // is_activity is added only when a new fragment is created here. A restored fragment
            // keeps the arguments it was saved with.
            fragmentArguments.putBoolean("com.alsarex.kontakt.activity.UserActivity.is_activity", true)
            fragment.arguments = fragmentArguments
            
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, fragment).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Recreate the screen when the chosen theme no longer matches the applied one
        val themeId: Int = getActivityThemeId(this)
        // Unlike SettingsActivity, there is no else branch here, so the theme is not applied again
        // on an ordinary resume. A zero id skips the check.
        if (themeId != 0 && themeId != getThemeStyleRes()) {
            finish()
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The comparison uses equals. With no user extra, the field is null, so this branch is
        // taken whenever getCurrentUser also returns null.
        if (user == APIManager.getCurrentUser()) {
            onBackPressed()
        } else {
            goBackOrFinish(this)
        }
        
        return true
    }

    companion object

}
