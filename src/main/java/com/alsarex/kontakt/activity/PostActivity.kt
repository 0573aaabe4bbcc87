/*
 * Displays a single post, photo, video or product through a PostFragment, together with an
 * optional comment and the viewer's admin flag and level. onCreate converts the intent extras into
 * fragment arguments. The post extra is re-keyed from the adapter key to POST_TO_DISPLAY. The
 * comment keeps its adapter key. Every other value is passed on under the same key it arrived
 * with.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video

class PostActivity : RewardActivity(){

    /**
     * While a PostFragment is shown, the back press calls its finishLoading and the activity's
     * default back handling does not run.
     */
    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PostFragment)?.apply {
            return this.finishLoading()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)
        val args = Bundle()
        // The incoming post is read under the adapter's key but stored under POST_TO_DISPLAY. The
        // fragment must therefore read it with POST_TO_DISPLAY, not with the adapter key.
        if (intent.hasExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post"))
            args.putParcelable(POST_TO_DISPLAY, intent.getParcelableExtra<Post?>("com.alsarex.kontakt.adapter.FeedPostAdapter.post"))
        if (intent.hasExtra(PHOTO_TO_DISPLAY))
            args.putParcelable(PHOTO_TO_DISPLAY, intent.getParcelableExtra<Photo?>(PHOTO_TO_DISPLAY))
        if (intent.hasExtra(VIDEO_TO_DISPLAY))
            args.putParcelable(VIDEO_TO_DISPLAY, intent.getParcelableExtra<Video?>(VIDEO_TO_DISPLAY))
        if (intent.hasExtra(PRODUCT_TO_DISPLAY))
            args.putParcelable(PRODUCT_TO_DISPLAY, intent.getParcelableExtra<Product?>(PRODUCT_TO_DISPLAY))
        // Unlike the post, the comment is stored under the same adapter key it was read with.
        if (intent.hasExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment"))
            args.putParcelable("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", intent.getParcelableExtra<Comment?>("com.alsarex.kontakt.adapter.FeedPostAdapter.comment"))
        if (intent.hasExtra(IS_ADMIN))
            args.putBoolean(IS_ADMIN, intent.getBooleanExtra(IS_ADMIN, false))
        if (intent.hasExtra(ADMIN_LEVEL))
            args.putInt(ADMIN_LEVEL, intent.getIntExtra(ADMIN_LEVEL, 0))
        // The arguments are attached only when a new fragment is created here; a restored fragment
        // keeps the ones it had.
        val fragment = if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            PostFragment()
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
     * IS_ADMIN and ADMIN_LEVEL use the same plain strings as the NewPostActivity keys.
     */
    companion object PostCompanion {
        const val POST_TO_DISPLAY = "com.alsarex.kontakt.adapter.PostActivity.post"
        const val PHOTO_TO_DISPLAY = "com.alsarex.kontakt.adapter.PostActivity.photo"
        const val VIDEO_TO_DISPLAY = "com.alsarex.kontakt.adapter.PostActivity.video"
        const val PRODUCT_TO_DISPLAY = "com.alsarex.kontakt.adapter.PostActivity.product"
        const val IS_ADMIN = "is_admin"
        const val ADMIN_LEVEL = "admin_level"
    }
}
