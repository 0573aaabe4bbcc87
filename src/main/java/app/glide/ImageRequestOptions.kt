package app.glide

import com.bumptech.glide.request.RequestOptions

object ImageRequestOptions {

    fun defaultOptions(): RequestOptions = RequestOptions().centerCrop()
}
