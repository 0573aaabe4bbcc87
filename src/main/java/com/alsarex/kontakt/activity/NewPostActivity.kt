/*
 * Hosts the post composer, a NewPostFragment, and forwards every recognised launch extra into that
 * fragment's arguments. The extras fall into two groups. The user, group, edit and admin values
 * are copied and left on the intent. The share values (action, type, data, text and one or several
 * image URIs) are copied and then removed from the intent. The companion object defines the extra
 * keys that callers and the fragment share.
 */
package com.alsarex.kontakt.activity

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.NewPostFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post

class NewPostActivity : RewardActivity() {

    /**
     * While a NewPostFragment occupies the container, its handleBackPressed takes over the back
     * press and the default back handling is skipped. With any other fragment, or none, the normal
     * back behaviour runs.
     */
    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? NewPostFragment)?.apply {
            return this.handleBackPressed()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)
        var args = Bundle()
        // Each extra is guarded by hasExtra, so the default of 0 or false is never forwarded for
        // an absent key. An extra that is absent on the intent is also absent in the arguments.
        if (intent.hasExtra(USER_ID))
            args.putInt(USER_ID, intent.getIntExtra(USER_ID, 0))
        if (intent.hasExtra(GROUP_ID))
            args.putInt(GROUP_ID, intent.getIntExtra(GROUP_ID, 0))
        if (intent.hasExtra(GROUP_TYPE))
            args.putInt(GROUP_TYPE, intent.getIntExtra(GROUP_TYPE, 0))
        if (intent.hasExtra(POST_IS_EDIT)) args.putBoolean(POST_IS_EDIT, intent.getBooleanExtra(POST_IS_EDIT, false))
        if (intent.hasExtra(POST_TO_EDIT)) args.putParcelable(POST_TO_EDIT, intent.getParcelableExtra(POST_TO_EDIT) as Post?)
        if (intent.hasExtra(IS_ADMIN)) args.putBoolean(IS_ADMIN, intent.getBooleanExtra(IS_ADMIN, false))
        if (intent.hasExtra(ADMIN_LEVEL)) args.putInt(ADMIN_LEVEL, intent.getIntExtra(ADMIN_LEVEL, 0))

        // After each share extra is copied, it is removed from the intent so that later reads of
        // this activity's intent no longer return it. An intent that carries both IMAGE_URI and
        // IMAGE_URIS forwards both.
        if (intent?.hasExtra(NewPostActivity.ACTION) == true) {
            val action = intent.getStringExtra(NewPostActivity.ACTION)
            intent.removeExtra(NewPostActivity.ACTION)
            args.putString(NewPostActivity.ACTION, action)
        }

        if (intent?.hasExtra(NewPostActivity.TYPE) == true) {
            val type = intent.getStringExtra(NewPostActivity.TYPE)
            intent.removeExtra(NewPostActivity.TYPE)
            args.putString(NewPostActivity.TYPE, type)
        }

        if (intent?.hasExtra(NewPostActivity.DATA) == true) {
            val data = intent.getParcelableExtra<Uri?>(NewPostActivity.DATA)
            intent.removeExtra(NewPostActivity.DATA)
            args.putParcelable(NewPostActivity.DATA, data)
        }

        if (intent?.hasExtra(NewPostActivity.TEXT) == true) {
            val text = intent.getStringExtra(NewPostActivity.TEXT)
            intent.removeExtra(NewPostActivity.TEXT)
            args.putString(NewPostActivity.TEXT, text)
        }

        if (intent?.hasExtra(NewPostActivity.IMAGE_URI) == true) {
            // The extra is read as a generic Parcelable and safe-cast to Uri. A parcelable of any
            // other type becomes null, and null is stored under the key.
            val imageUri = intent.getParcelableExtra<Parcelable>(NewPostActivity.IMAGE_URI) as? Uri?
            intent.removeExtra(NewPostActivity.IMAGE_URI)
            args.putParcelable(NewPostActivity.IMAGE_URI, imageUri)
        }

        if (intent?.hasExtra(NewPostActivity.IMAGE_URIS) == true) {
            val imageUris = intent.getParcelableArrayListExtra<Uri?>(NewPostActivity.IMAGE_URIS)
            intent.removeExtra(NewPostActivity.IMAGE_URIS)
            args.putParcelableArrayList(NewPostActivity.IMAGE_URIS, imageUris)
        }

        // Returns early when a restored fragment already fills the container, so the arguments
        // built above are used only on the first creation.
        val fragment = if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            NewPostFragment()
        } else return
        fragment.arguments = args
        supportFragmentManager.beginTransaction().replace(
                R.id.fragmentContainer, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

    /**
     * ADMIN_LEVEL and IS_ADMIN hold the same strings as the matching PostActivity keys. Only
     * USER_ID, GROUP_ID and GROUP_TYPE carry a class prefix.
     */
    companion object NewPostCompanion {
        const val USER_ID = "NewPostActivity.user_id"
        const val GROUP_ID = "NewPostActivity.group_id"
        const val GROUP_TYPE = "NewPostActivity.group_type"
        const val ADMIN_LEVEL = "admin_level"
        const val IS_ADMIN = "is_admin"
        const val POST_TO_EDIT = "post"
        const val POST_IS_EDIT = "is_edit"
        const val ACTION = "action"
        const val TYPE = "type"
        const val DATA = "data"
        const val TEXT = "text"
        const val IMAGE_URI = "imageUri"
        const val IMAGE_URIS = "imageUris"
    }
}
