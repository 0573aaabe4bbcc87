/*
 * Hosts a SettingsFragment in a container layout and passes it an optional page name and User
 * taken from the launching intent. The theme and system bar colors are applied before
 * super.onCreate. onResume restarts the activity when getActivityThemeId no longer matches
 * getThemeStyleRes, and otherwise applies them again. Up navigation goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.NavigationUtils.getActivityThemeId
import app.kontakt.extensions.getThemeStyleRes
import app.kontakt.extensions.goBackOrFinish
import app.settings.SettingsFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.model.User

class SettingsActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // These run before super.onCreate and setContentView, so whatever they set is in place
        // before the layout is inflated.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_under_card)

        val bundle = Bundle()

        if (intent.hasExtra("page_name")) {
            // A page_name extra that is present but null is passed on as an empty string, not as
            // null.
            bundle.putString("page_name", intent.getStringExtra("page_name") ?: "")
        }

        // The User arrives under the adapter key and is stored under the UserActivity key, the
        // same argument key UserActivity gives its fragment.
        if (intent.hasExtra("com.alsarex.kontakt.adapter.user")) {
            bundle.putParcelable(
                "com.alsarex.kontakt.activity.UserActivity.user",
                intent.getParcelableExtra<User>("com.alsarex.kontakt.adapter.user")
            )
        }

        // The fragment is added only when the container is empty. After a configuration change the
        // fragment manager restores the existing fragment, and adding another would stack a second
        // copy. In that case the bundle built above is unused.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            val f: Fragment = SettingsFragment()
            f.arguments = bundle
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, f).commit()
        }
    }

    companion object {}
    
    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

    override fun onResume() {
        super.onResume()

        // Recreate the screen when the chosen theme no longer matches the applied one
        val themeId = getActivityThemeId(this)
        // A zero id skips the check. When the ids differ, finish followed by startActivity(intent)
        // rebuilds the screen with the same extras under the new theme.
        if (themeId != 0 && themeId != getThemeStyleRes()) {
            finish()
            startActivity(intent)
        } else {
            // When the theme is unchanged, it is applied again on every resume.
            applyTheme()
            applySystemBarColors()
        }
    }
}
