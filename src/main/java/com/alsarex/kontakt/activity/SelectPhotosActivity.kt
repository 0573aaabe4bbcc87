/*
 * Chooses between two photo pickers based on the int source extra: 0 starts SelectVkPhotosFragment
 * and any other value starts SelectPhotosFragment. The source value is passed on as an argument.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.SelectPhotosFragment
import app.settings.SelectVkPhotosFragment
import com.alsarex.kontakt.R

class SelectPhotosActivity : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        var source = 0
        // Without a source extra, finish() is only requested and onCreate keeps running with
        // source still 0. SelectVkPhotosFragment is therefore still created, with empty arguments.
        if (intent.hasExtra("source")) {
            source = intent.getIntExtra("source", 0)
            args.putInt("source", source)
        } else {
            finish()
        }

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment: Fragment
            // For example, a source of 1 or -1 gives SelectPhotosFragment, while 0, or a source
            // key holding a non-int value, gives SelectVkPhotosFragment.
            if (source == 0) {
                newFragment = SelectVkPhotosFragment()
            } else {
                newFragment = SelectPhotosFragment()
            }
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
