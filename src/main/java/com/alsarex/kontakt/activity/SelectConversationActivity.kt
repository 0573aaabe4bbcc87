/*
 * Launches SelectConversationFragment and copies each recognised extra of the launching intent
 * into its arguments. These are repost flags, Post, Photo, Video and Product parcels, a forward
 * flag, and share-style action, type, data, text and image Uri values. The share-style extras are
 * removed from the intent once copied. The result starts as RESULT_CANCELED, and leaving with Back
 * empties the shared PendingList.pending collection.
 */
package com.alsarex.kontakt.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.activity.PinLockActivity
import app.data.PendingList
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.SelectConversationFragment
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video

class SelectConversationActivity : PinLockActivity() {

    companion object {
    }

    /**
     * PendingList is referenced as a single shared object, so anything queued there is dropped
     * when the user backs out. The clear runs before super.onBackPressed, which may finish the
     * activity.
     */
    override fun onBackPressed() {
        // Clear pending
        val pendingList = PendingList
        if (!pendingList.pending.isEmpty()) {
            pendingList.pending.clear()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // This key and the repost key expand to the fully qualified class name plus a suffix. The
        // photo, video and product keys below use the bare SelectConversationActivity prefix, so
        // callers must match each string exactly.
        if (intent.hasExtra("${SelectConversationActivity::class.java.name}.is_repost")) {
            args.putBoolean("${SelectConversationActivity::class.java.name}.is_repost",
                    intent.getBooleanExtra("${SelectConversationActivity::class.java.name}.is_repost", false))
        }

        if (intent.hasExtra("${SelectConversationActivity::class.java.name}.repost")) {
            args.putParcelable("${SelectConversationActivity::class.java.name}.repost",
                    intent.getParcelableExtra<Post>("${SelectConversationActivity::class.java.name}.repost"))
        }
        if (intent.hasExtra("SelectConversationActivity.repost_photo")) {
            args.putParcelable("SelectConversationActivity.repost_photo",
                    intent.getParcelableExtra<Photo>("SelectConversationActivity.repost_photo"))
        }
        if (intent.hasExtra("SelectConversationActivity.repost_video")) {
            args.putParcelable("SelectConversationActivity.repost_video",
                    intent.getParcelableExtra<Video>("SelectConversationActivity.repost_video"))
        }
        if (intent.hasExtra("SelectConversationActivity.repost_product")) {
            args.putParcelable("SelectConversationActivity.repost_product",
                    intent.getParcelableExtra<Product>("SelectConversationActivity.repost_product"))
        }
        if (intent.hasExtra("is_forward_message")) {
            args.putBoolean("is_forward_message", intent.getBooleanExtra("is_forward_message", false))
        }

        // From here on, each share extra is copied and then removed from the intent, so later
        // calls to getIntent in this activity no longer see it.
        if (intent != null &&
                intent.hasExtra("action")) {
            val action = intent.getStringExtra("action")
            intent.removeExtra("action")
            args.putString("action", action)
        }

        if (intent != null &&
                intent.hasExtra("type")) {
            val type = intent.getStringExtra("type")
            intent.removeExtra("type")
            args.putString("type", type)
        }

        if (intent != null &&
                intent.hasExtra("data")) {
            // The as? cast turns a Parcelable that is not a Uri into null. That null is still put
            // under data, so the key exists in the arguments even when it holds no usable Uri.
            val data = intent.getParcelableExtra<Parcelable>("data") as? Uri
            intent.removeExtra("data")
            args.putParcelable("data", data)
        }

        if (intent != null &&
                intent.hasExtra("text")) {
            val text = intent.getStringExtra("text")
            intent.removeExtra("text")
            args.putString("text", text)
        }

        if (intent != null &&
                intent.hasExtra("imageUri")) {
            val imageUri = intent.getParcelableExtra<Parcelable>("imageUri") as? Uri
            intent.removeExtra("imageUri")
            args.putParcelable("imageUri", imageUri)
        }

        if (intent != null &&
                intent.hasExtra("imageUris")) {
            // getParcelableArrayListExtra can return null, for example when the extra has another
            // type, and that null is stored as it is.
            val data = intent.getParcelableArrayListExtra<Uri>("imageUris")
            intent.removeExtra("imageUris")
            args.putParcelableArrayList("imageUris", data)
        }

        // Sets the default outcome before the fragment exists, so a caller waiting for a result
        // gets RESULT_CANCELED unless a later setResult replaces it before the activity finishes.
        setResult(Activity.RESULT_CANCELED)

        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val newFragment = SelectConversationFragment()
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
