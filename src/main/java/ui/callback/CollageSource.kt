package ui.callback

import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList

interface CollageSource {
    /**
     * Mixed entries as Pairs of attachment and Post.KLayoutSize; photos, videos and gif documents
     * also come as separate VKLists.
     */
    fun getCollageObject(): ArrayList<Pair<VKAttachments.VKApiAttachment, Post.KLayoutSize>>
    fun getCollagePhotos(): VKList<Photo>
    fun getCollageVideos(): VKList<Video>
    fun getCollageGifs(): VKList<Doc>
}
