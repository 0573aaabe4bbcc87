/*
 * Opens a DetailedGroupInfoFragment and passes it a Group from the intent. The extra key is the
 * activity's full class path, and it is reused unchanged as the argument key. The fragment is
 * added once, and Up uses NavigationUtils.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import app.settings.DetailedGroupInfoFragment

class DetailedGroupInfoActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // Once the key exists, the group is stored even when its value is null.
        if (intent.hasExtra("com.alsarex.kontakt.activity.DetailedGroupInfoActivity")) {
            val group = intent.getParcelableExtra<Group>("com.alsarex.kontakt.activity.DetailedGroupInfoActivity")
            args.putParcelable("com.alsarex.kontakt.activity.DetailedGroupInfoActivity", group)
        }

        // The fragment is added only when the container holds none, which keeps the fragment
        // restored after recreation.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = DetailedGroupInfoFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * Returning true tells the framework that Up was handled by NavigationUtils.
     */
    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }

    companion object
}
