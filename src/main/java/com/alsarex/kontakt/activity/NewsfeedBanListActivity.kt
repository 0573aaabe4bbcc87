/*
 * Shows the newsfeed ban list by placing a BlacklistFragment2 in the container layout. The
 * activity takes no extras, and up navigation goes through goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.BlacklistFragment2

class NewsfeedBanListActivity(): PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)
        // The fragment is added only on the first creation. On recreation the fragment manager
        // restores the existing one, and this returns before any transaction.
        val fragment = if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            BlacklistFragment2()
        } else return
        supportFragmentManager.beginTransaction().replace(
                R.id.fragmentContainer, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

}
