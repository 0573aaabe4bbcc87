/*
 * Sizes and fills the group's header image. bindGroup takes the first source that applies: the
 * group cover scaled to the screen width with its aspect ratio kept, else the first photo in the
 * list blurred, else the group's large photo blurred. Glide loads the chosen source into the
 * single cached ImageView. When none applies, the view's size and image are left as they were.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.pickPhotoSize
import app.glide.BlurTransformation

class GroupTopView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    private val coverView: ImageView

    init {
        coverView = inflate(context, R.layout.view_group_top, this).findViewById(R.id.groupCover)
    }

    fun bindGroup(group: Group?, photos: VKList<Photo>?, glide: RequestManager) {
        val metrics = resources.displayMetrics
        val cover = group?.getOptimalCover(metrics.widthPixels)
        if (cover != null) {
            // Integer arithmetic keeps the cover's aspect ratio: on a 1080 px wide screen a
            // 1600×400 cover gives 1080 * 400 / 1600 = 270 px.
            val height = (metrics.widthPixels * cover.height / cover.width)
            coverView.layoutParams = RelativeLayout.LayoutParams(metrics.widthPixels, height)
            glide.load(cover.url).into(coverView)
        } else if (photos != null && photos.size > 0) {
            // Without a cover, show a blurred image a fifth of the screen high
            coverView.layoutParams = RelativeLayout.LayoutParams(metrics.widthPixels, (metrics.heightPixels.toDouble() / 5).toInt())
            val optimalUrl = pickPhotoSize(metrics.widthPixels, photos.first().src)
            val optimalSrc = optimalUrl?.src
            // Falls back to the group's large photo when the picked size is missing or has an
            // empty URL.
            val url = if (optimalSrc.isNullOrEmpty()) group?.getLargePhoto() else optimalSrc
            glide.load(url).transform(BlurTransformation(7)).into(coverView)
        } else if (!group?.getLargePhoto().isNullOrEmpty()) {
            glide.load(group?.getLargePhoto()).transform(BlurTransformation(7)).into(coverView)
            coverView.layoutParams = RelativeLayout.LayoutParams(metrics.widthPixels, (metrics.heightPixels.toDouble() / 5).toInt())
        }
    }

}
