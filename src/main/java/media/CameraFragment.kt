package media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import app.picker.OnUriPicked
import app.picker.UriPicker
import com.alsarex.kontakt.R
import com.alsarex.kontakt.attachments.AttachmentReceiver
import com.alsarex.kontakt.utils.PhotoHandler
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.utils.SelectionCoordinator

/**
 * The attachment picker's camera page: its button takes a photo with the device's camera app
 * ([PhotoHandler.takePhoto], which keeps the photo in the gallery), and the photo joins the
 * attachments of the input that the picker belongs to, as one picked on the gallery page does.
 */
class CameraFragment : Fragment() {

    private val photoHandler = PhotoHandler()

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        photoHandler.permissionResultListener.onPermissionsResult(it)
    }

    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        photoHandler.activityResultListener.onActivityResult(it)
    }

    private val selectionCoordinator = SelectionCoordinator<Attachment<Any>, Attachment<Any>>()

    /** The picker has no editor: the photo goes on as the camera took it. */
    private val takenAsIs = object : UriPicker {
        override fun pickUri(context: Context, uri: Uri, listener: OnUriPicked) {
            listener.onPicked(uri)
        }
    }

    private val permissionDenied = object : PhotoHandler.PermissionFailedListener {
        override fun onCameraDenied() {
            context?.let { Toast.makeText(it, R.string.camera_permission_denied, Toast.LENGTH_LONG).show() }
        }

        override fun onStorageDenied() {
            context?.let { Toast.makeText(it, R.string.files_permission_denied, Toast.LENGTH_LONG).show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (parentFragment?.parentFragment as? AttachmentReceiver)?.collection?.bindSelection(selectionCoordinator)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.take_photo).setOnClickListener {
            photoHandler.takePhoto(it.context, takenAsIs, permissionDenied, permissionLauncher, captureLauncher, ::onPhotoTaken)
        }
    }

    /** [uri] is the photo's entry in the gallery. */
    @Suppress("UNCHECKED_CAST")
    private fun onPhotoTaken(uri: Uri) {
        val context = context ?: return
        val name = DocumentFile.fromSingleUri(context, uri)?.name ?: ""
        val photo = KeyboardFilePhotoVideo(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, ContentUris.parseId(uri), uri, name, null)
        selectionCoordinator.select(photo as Attachment<Any>, 0)
    }

    override fun onDestroy() {
        selectionCoordinator.close()
        super.onDestroy()
    }
}
