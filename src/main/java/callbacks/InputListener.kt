package callbacks

import com.quavito.flexinput.model.Attachment
import upload.UploadListener

/**
 * Sends what the input holds. isEdit and targetId are the input's record mode and the id it was
 * entered with; the return value is not used by the input.
 */
fun interface InputListener {
    fun send(text: CharSequence, attachments: List<Attachment<*>>, isEdit: Boolean, targetId: Int, selectedIndex: Int, uploadListener: UploadListener): Boolean
}
