/*
 * Sorts a mixed list of input attachments into output collections that the caller supplies. VK
 * model items go into the Attachments container, and links and forwarded messages go into their
 * own lists. Local files go into paired file and attachment lists for photos, videos and docs. For
 * each local file, collectAttachments uses the URI path directly when that file exists. Otherwise
 * addAttachmentFile first tries a path resolved by UriPathResolver and then a cache copy.
 * addToTypedLists is the one place that appends a file together with its attachment.
 */
package app.util

import android.content.Context
import android.net.Uri
import app.util2.UriPathResolver
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.ForwardMessage
import com.quavito.flexinput.model.KeyboardFilePhotoAttachment
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.model.KeyboardPostAttachment
import com.quavito.flexinput.model.KeyboardSharingFilePhoto
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.model.KeyboardVKProduct
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.model.KeyboardVkAudio
import com.quavito.flexinput.model.KeyboardVkLink
import com.vk.sdk.api.model.VKList
import java.io.File

object AttachmentSorter {
    /**
     * Each extension is matched case-insensitively against the end of the display name, so
     * "clip.mp4" and "CLIP.MP4" both count as video.
     */
    private val VIDEO_EXTENSIONS = listOf("AVI", "MP4", "3GP", "MPEG", "MOV", "FLV", "WMV")

    /**
     * The decision rests on the name alone; the file's content and MIME type are not examined.
     */
    private fun isVideoAttachment(attachment: Attachment<*>): Boolean {
        return VIDEO_EXTENSIONS.any { attachment.displayName.endsWith(it, true) }
    }

    /**
     * Appends the file and its attachment to the pair of lists chosen by attachmentType ("doc",
     * "photo" or "video"); any other string adds nothing. The video lists are nullable, so when
     * they are null a video is not stored anywhere and is not rerouted to another list.
     */
    private fun addToTypedLists(
        videosFiles: ArrayList<File>?,
        videoAttachments: ArrayList<Attachment<*>>?,
        photosFiles: ArrayList<File>,
        photoAttachments: ArrayList<Attachment<*>>,
        docsFiles: ArrayList<File>,
        docAttachments: ArrayList<Attachment<*>>,
        file: File,
        attachment: Attachment<*>,
        attachmentType: String
    ) {
        when (attachmentType) {
            "doc" -> {
                docsFiles.add(file)
                docAttachments.add(attachment)
            }
            "photo" -> {
                photosFiles.add(file)
                photoAttachments.add(attachment)
            }
            "video" -> {
                videosFiles?.add(file)
                videoAttachments?.add(attachment)
            }
        }
    }

    /**
     * Used when the attachment's URI path is empty or names no existing file. With a null context
     * nothing is added.
     */
    private fun addAttachmentFile(
        context: Context?,
        videosFiles: ArrayList<File>?,
        videoAttachments: ArrayList<Attachment<*>>?,
        photosFiles: ArrayList<File>,
        photoAttachments: ArrayList<Attachment<*>>,
        docsFiles: ArrayList<File>,
        docAttachments: ArrayList<Attachment<*>>,
        attachment: Attachment<*>,
        attachmentType: String
    ) {
        context ?: return
        // Tries the resolved file path first, then falls back to a cached copy.
        if (!addFromUri(attachment, attachmentType, videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, context)) {
            addFromCache(attachment, attachmentType, videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, context)
        }
    }

    /**
     * Returns true only if the URI resolves to a non-empty string whose path component names an
     * existing file. A false result makes the caller fall back to the cache copy.
     */
    private fun addFromUri(
        attachment: Attachment<*>,
        attachmentType: String,
        videosFiles: ArrayList<File>?,
        videoAttachments: ArrayList<Attachment<*>>?,
        photosFiles: ArrayList<File>,
        photoAttachments: ArrayList<Attachment<*>>,
        docsFiles: ArrayList<File>,
        docAttachments: ArrayList<Attachment<*>>,
        context: Context
    ): Boolean {
        val resolvedPath = UriPathResolver.getPath(context, attachment.uri)
        if (resolvedPath.isNullOrEmpty()) return false
        // The resolved string is parsed as a URI and only its path part is kept, so a "file:" form
        // and a plain path both end up as a filesystem path.
        val parsedUri = Uri.parse(resolvedPath) ?: return false
        val path = parsedUri.path ?: return false
        val file = File(path)
        if (!file.exists()) return false
        addToTypedLists(videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, file, attachment, attachmentType)
        return true
    }

    /**
     * Copies the URI content into the cache as a last resort. When copyUriToCache returns null,
     * the attachment is left out of every list.
     */
    private fun addFromCache(
        attachment: Attachment<*>,
        attachmentType: String,
        videosFiles: ArrayList<File>?,
        videoAttachments: ArrayList<Attachment<*>>?,
        photosFiles: ArrayList<File>,
        photoAttachments: ArrayList<Attachment<*>>,
        docsFiles: ArrayList<File>,
        docAttachments: ArrayList<Attachment<*>>,
        context: Context
    ) {
        val file = AppUtils.copyUriToCache(context, attachment.uri)
        if (file != null) {
            addToTypedLists(videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, file, attachment, attachmentType)
        }
    }

    /**
     * Fills the caller's collections in place without clearing them first, so new items are
     * appended after whatever the lists already hold. Within each list, items keep the order of
     * attachments.
     */
    fun collectAttachments(
        context: Context?,
        attachments: List<Attachment<*>>,
        vkAttachments: Attachments,
        videosFiles: ArrayList<File>?,
        photosFiles: ArrayList<File>,
        docsFiles: ArrayList<File>,
        videoAttachments: ArrayList<Attachment<*>>?,
        photoAttachments: ArrayList<Attachment<*>>,
        docAttachments: ArrayList<Attachment<*>>,
        links: VKList<Link>,
        forwardMessages: VKList<Message>?
    ) {
        attachments.forEach { attachment ->
            when (attachment) {
                is KeyboardVKPhoto -> {
                    // The as? cast skips an item whose data has another type rather than throwing.
                    val photo = attachment.data as? Photo
                    if (photo != null) vkAttachments.add(photo)
                }
                is KeyboardVKVideo -> {
                    val video = attachment.data as? Video
                    if (video != null) vkAttachments.add(video)
                }
                is KeyboardVKDoc -> {
                    val doc = attachment.data as? Doc
                    if (doc != null) vkAttachments.add(doc)
                }
                is KeyboardVkAudio -> {
                    val audio = attachment.data as? Audio
                    if (audio != null) vkAttachments.add(audio)
                }
                is KeyboardVkLink -> {
                    val link = attachment.data as? Link
                    if (link != null) links.add(link)
                }
                is KeyboardVKProduct -> {
                    val product = attachment.data as? Product
                    if (product != null) vkAttachments.add(product)
                }
                is ForwardMessage -> {
                    // The data is read as a list. Entries that are not Message are skipped, and a
                    // null forwardMessages drops all of them.
                    val items = attachment.data as? ArrayList<*>
                    items?.forEach { item ->
                        if (item is Message) forwardMessages?.add(item)
                    }
                }
                is KeyboardPostAttachment -> {
                    // Each Post in the list is added to vkAttachments on its own.
                    val posts = attachment.data as? ArrayList<*>
                    posts?.forEach { post ->
                        if (post is Post) vkAttachments.add(post)
                    }
                }
                else -> {
                    // Any attachment not matched above is treated as a local file, and only
                    // KeyboardFilePhotoVideo is checked by name for video. For example, "trip.mov"
                    // gives "video" and "trip.jpg" gives "photo"; types not listed default to
                    // "doc".
                    val attachmentType = when (attachment) {
                        is KeyboardFilePhotoVideo -> if (isVideoAttachment(attachment)) "video" else "photo"
                        is KeyboardFilePhotoAttachment, is KeyboardSharingFilePhoto -> "photo"
                        else -> "doc"
                    }

                    // An existing file at a non-empty URI path is used directly, while an empty
                    // path or a missing file goes through the resolver and cache fallbacks.
                    val attachmentPath = attachment.uri.path
                    if (attachmentPath.isNullOrEmpty()) {
                        addAttachmentFile(context, videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, attachment, attachmentType)
                    } else {
                        val file = File(attachment.uri.path!!)
                        if (file.exists()) {
                            addToTypedLists(videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, file, attachment, attachmentType)
                        } else {
                            addAttachmentFile(context, videosFiles, videoAttachments, photosFiles, photoAttachments, docsFiles, docAttachments, attachment, attachmentType)
                        }
                    }
                }
            }
        }
    }
}
