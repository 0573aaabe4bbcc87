package outgoing

import com.alsarex.kontakt.model.Attachments
import com.quavito.flexinput.model.Attachment
import java.io.File

/**
 * Files and attachments of one outgoing item, kept in parallel lists per type; the upload chain
 * reads a file and its attachment by the same index and adds what it uploads to attachments.
 */
open class OutgoingAttachments(
        val attachments: Attachments = Attachments(),
        val videoFiles: List<File> = emptyList(),
        val photoFiles: List<File> = emptyList(),
        val docFiles: List<File> = emptyList(),
        val videoAttachments: List<Attachment<*>> = emptyList(),
        val photoAttachments: List<Attachment<*>> = emptyList(),
        val docAttachments: List<Attachment<*>> = emptyList()
) {

    var offset: Int = 0

    val results: Attachments
        get() = attachments

    val photos: List<File>
        get() = photoFiles

    val videos: List<File>
        get() = videoFiles

    /**
     * Share of all files done once the file at index of type is done; videos go first, then
     * photos, then documents. With 2 videos, 1 photo and 1 document, photo 0 gives 3 / 4.
     */
    fun getProgress(index: Int, type: String): Float {
        val done = when (type) {
            "video" -> index + 1
            "photo" -> videoFiles.size + index + 1
            else -> videoFiles.size + photoFiles.size + index + 1
        }
        return done.toFloat() / (videoFiles.size + photoFiles.size + docFiles.size)
    }
}
