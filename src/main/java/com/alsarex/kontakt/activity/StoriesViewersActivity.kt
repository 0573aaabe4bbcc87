/*
 * Hosts a StoriesViewersFragment and passes it the owner id and Story from the launching intent as
 * arguments. The fragment is created only on a fresh start, and Up navigation goes to
 * goBackOrFinish.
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
import com.alsarex.kontakt.fragment.StoriesViewersFragment
import com.alsarex.kontakt.model.Story

class StoriesViewersActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        // The container is looked up before the arguments are built. When a fragment is already
        // restored, the bundle below is built but never used.
        val fragment = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)

        val bundle = Bundle()
        if (intent != null) {
            if (intent.hasExtra("ownerId")) {
                // Because of the hasExtra check, the fallback 0 applies only when the extra exists
                // but is not an int. A missing ownerId leaves the key absent altogether.
                bundle.putInt("ownerId", intent.getIntExtra("ownerId", 0))
            }
            if (intent.hasExtra("story")) {
                bundle.putParcelable("story", intent.getParcelableExtra<Story>("story"))
            }
        }

        // This guard keeps a second fragment from being stacked on the one restored after a
        // configuration change.
        if (fragment == null) {
            val f: Fragment = StoriesViewersFragment()
            f.arguments = bundle
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, f).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
