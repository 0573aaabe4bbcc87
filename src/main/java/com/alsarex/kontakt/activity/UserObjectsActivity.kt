/*
 * Hosts a UserObjectsFragment, copying a user id, a tab index and a User from the launching intent
 * into its arguments under the public keys declared in the companion object. Callers must put
 * these extras under those same keys. Up navigation goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.model.User
import app.settings.UserObjectsFragment

class UserObjectsActivity: PinLockActivity() {
    /**
     * These fields hold the values read from the intent. They keep their defaults of null, 0 and 0
     * when KEY_USER_ID is absent.
     */
    private var user: User? = null
    private var userId = 0
    private var tab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        val bundle = Bundle()
        if (intent != null) {
            // Only the user id extra is tested, yet all three values are copied. With only a user
            // id, the tab becomes 0 and the User null, and all three keys are still put into the
            // bundle.
            if (intent.hasExtra(KEY_USER_ID)) {
                user = intent.getParcelableExtra(KEY_USER)
                userId = intent.getIntExtra(KEY_USER_ID, 0)
                tab = intent.getIntExtra(KEY_TAB, 0)
                bundle.putInt(KEY_USER_ID, userId)
                bundle.putInt(KEY_TAB, tab)
                bundle.putParcelable(KEY_USER, user)
            }
        }

        // The fragment is created only when none was restored into the container, so the arguments
        // above apply only on a fresh start.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            val f: Fragment = UserObjectsFragment()
            f.arguments = bundle
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, f).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

    companion object {
        /**
         * The extra names and the fragment argument names are the same strings, so each value
         * keeps its key across both hops.
         */
        const val KEY_TAB = "com.alsarex.kontakt.activity.UserObjectsActivity.tab"
        const val KEY_USER_ID = "com.alsarex.kontakt.activity.UserObjectsActivity.user_id"
        const val KEY_USER = "com.alsarex.kontakt.activity.UserObjectsActivity.user"
    }
}
