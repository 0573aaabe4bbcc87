/*
 * Shows a preview of one image URI and returns it to the host activity as its result. The user can
 * open an external editor, which is offered only when some app handles the edit intent, or pick
 * another image through a chooser. Request code 200 marks the editor and 201 the picker; both
 * results are handled in onActivityResult. The URI and whether the gallery button is shown are
 * read from saved state first and from the arguments otherwise. Both are saved again in
 * onSaveInstanceState.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.alsarex.kontakt.R

class StoryPreviewFragment : Fragment() {

    private var photoUri: Uri? = null
    private lateinit var storyPreviewView: ImageView
    private lateinit var galleryButton: AppCompatButton

    /**
     * The read grant lets the editor app open photoUri. Assigning flags replaces any flags set
     * earlier.
     */
    private fun createEditIntent(): Intent {
        val i = Intent(Intent.ACTION_EDIT)
        i.setDataAndType(photoUri, "image/*")
        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        return i
    }

    /**
     * Returns false when detached; otherwise true if at least one activity accepts the default
     * edit intent for this image.
     */
    private fun canEditStory(): Boolean {
        val context = context ?: return false
        val infos = context.packageManager.queryIntentActivities(createEditIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        return infos.size > 0
    }

    private fun onCloseClick(v: View) {
        activity?.finish()
    }
    private fun onEditClick(v: View) {
        launchEditor()
    }
    private  fun onGalleryClick(v: View) {
        pickImage()
    }
    private fun onSendClick(v: View) {
        finishWithResult()
    }

    private fun launchEditor() {
        startActivityForResult(createEditIntent(), 200)
    }

    private fun pickImage() {
        // If the context is gone the chooser title is empty; the result comes back with code 201.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent,
            context?.getString(R.string.choose_an_app) ?: ""), 201)
    }
    /**
     * photoUri may still be null here, yet the result is still RESULT_OK.
     */
    private fun finishWithResult() {
        val data = Intent()
        data.data = photoUri // Uri to selected photo
        activity?.setResult(Activity.RESULT_OK, data)
        activity?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only codes 200 and 201 belong to this fragment; any other code goes to the superclass.
        if (requestCode != 201 && requestCode != 200) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // A cancelled editor or picker leaves the preview and the buttons as they were.
        if (resultCode != Activity.RESULT_OK) return
        // After editing, photoUri and the preview are not changed; only the gallery button
        // appears.
        if (requestCode == 200) {
            // show the gallery button once the editor returns successfully
            galleryButton.visibility = View.VISIBLE
        } else if (data != null) {
            // A pick result with no URI returns early and keeps the previous image.
            photoUri = data.data ?: return
            storyPreviewView.setImageURI(photoUri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Saved state wins, so an image picked before a rotation is not replaced by the original
        // argument.
        photoUri = savedInstanceState?.getParcelable("photo_uri") ?: arguments?.getParcelable("photo_uri")
        // containsKey lets a saved false override an argument of true, for example when the
        // gallery button was still hidden at save time.
        val afterEdit = if (savedInstanceState?.containsKey("after_edit") == true) {
            savedInstanceState.getBoolean("after_edit")
        } else {
            arguments?.getBoolean("after_edit", false) ?: false
        }

        val view = inflater.inflate(R.layout.fragment_story_preview, container, false)
        storyPreviewView = view.findViewById(R.id.story_preview)
        storyPreviewView.setImageURI(photoUri)

        view.findViewById<ImageView>(R.id.close).apply {
            setOnClickListener(::onCloseClick)
        }

        val editButton = view.findViewById<AppCompatButton>(R.id.edit_button).apply {
            if (canEditStory()) {
                visibility = View.VISIBLE
                setOnClickListener(::onEditClick)
            } else {
                // INVISIBLE keeps the button's layout space while hiding it.
                visibility = View.INVISIBLE
            }
        }
        galleryButton = view.findViewById<AppCompatButton>(R.id.gallery_button).apply {
            visibility = if (!afterEdit) View.INVISIBLE else View.VISIBLE
            setOnClickListener(::onGalleryClick)
        }
        view.findViewById<AppCompatButton>(R.id.send_button).apply {
            setOnClickListener(::onSendClick)
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photo_uri", photoUri)
        // State can be saved before onCreateView has run. Then the flag is skipped, and the next
        // onCreateView falls back to the arguments.
        if (::galleryButton.isInitialized) {
            outState.putBoolean("after_edit", galleryButton.visibility == View.VISIBLE)
        }
    }

    companion object {
    }
}
