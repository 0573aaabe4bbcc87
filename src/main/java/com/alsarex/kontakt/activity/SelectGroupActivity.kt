/*
 * Opens SelectGroupFragment and passes it an optional admin flag plus at most one each of a Photo,
 * Video, Product and Post parcel, all taken from the intent under SelectGroupActivity-prefixed
 * keys. The result is preset to RESULT_CANCELED, and the fragment is attached only on a first
 * start.
 */
package com.alsarex.kontakt.activity

import android.app.Activity
import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SelectGroupFragment
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video

class SelectGroupActivity : PinLockActivity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // Keys are copied only when present. The false default of getBooleanExtra matters only if
        // is_admin exists with a non-boolean value.
        if (intent.hasExtra("SelectGroupActivity.is_admin")) {
            args.putBoolean("SelectGroupActivity.is_admin",
                    intent.getBooleanExtra("SelectGroupActivity.is_admin", false))
        }
        // Several parcels can be present at once, and each is copied on its own. The fragment
        // receives whichever of photo, video, product and post the caller supplied.
        if (intent.hasExtra("SelectGroupActivity.photo")) {
            args.putParcelable("SelectGroupActivity.photo",
                    intent.getParcelableExtra<Photo>("SelectGroupActivity.photo"))
        }
        if (intent.hasExtra("SelectGroupActivity.video")) {
            args.putParcelable("SelectGroupActivity.video",
                    intent.getParcelableExtra<Video>("SelectGroupActivity.video"))
        }
        if (intent.hasExtra("SelectGroupActivity.product")) {
            args.putParcelable("SelectGroupActivity.product",
                    intent.getParcelableExtra<Product>("SelectGroupActivity.product"))
        }
        if (intent.hasExtra("SelectGroupActivity.post")) {
            args.putParcelable("SelectGroupActivity.post",
                    intent.getParcelableExtra<Post>("SelectGroupActivity.post"))
        }

        // A caller that started this activity for a result sees RESULT_CANCELED if the user leaves
        // before something else calls setResult.
        setResult(Activity.RESULT_CANCELED)

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SelectGroupFragment()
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
