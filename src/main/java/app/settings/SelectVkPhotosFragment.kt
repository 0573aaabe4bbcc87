/*
 * Shows a picker over the photo tab list, with spanCount set to 1, and returns the picked photos
 * to the calling activity. The listener set in onStart mirrors the coordinator's picks and unpicks
 * into selectedPhotos and rebuilds the menu. The menu's OK and Clear items appear only while that
 * list is non-empty. OK wraps each photo's uri string in ExternalResourceToUpload and finishes
 * with RESULT_OK and a "photos" extra.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.emoji.PhotosTabFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.data.ExternalResourceToUpload
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.utils.SelectionCoordinator

class SelectVkPhotosFragment : PhotosTabFragment() {
    private val selectedPhotos = ArrayList<KeyboardVKPhoto>()
    private lateinit var toolbar: Toolbar

    init {
        spanCount = 1
    }

    private fun clearSelection() {
        selectedPhotos.clear()
        selectionCoordinator?.clear()
        getActivity()?.invalidateOptionsMenu()
    }

    private fun submitSelection() {
        getActivity()?.also { activity ->
            val intent = Intent()
            val photos = selectedPhotos.map { photo ->
                ExternalResourceToUpload(photo.uri.toString())
            }
            intent.putParcelableArrayListExtra("photos", ArrayList(photos))
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    //region Lifecycle

    override fun onStart() {
        super.onStart()
        // The listener is replaced on every onStart. Each callback casts to KeyboardVKPhoto, so an
        // item of another type throws ClassCastException.
        selectionCoordinator?.setListener(object : SelectionCoordinator.Listener<Attachment<Any>> {
            override fun onDeselected(item: Attachment<Any>) {
                selectedPhotos.remove(item as KeyboardVKPhoto)
                getActivity()?.invalidateOptionsMenu()
            }

            override fun onSelected(item: Attachment<Any>) {
                selectedPhotos.add(item as KeyboardVKPhoto)
                getActivity()?.invalidateOptionsMenu()
            }

            override fun unregister() {
                super.unregister()
            }
        })
    }

    override fun getLayoutResId(): Int = R.layout.fragment_album

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.let {
            // userVisible becomes true only when the arguments contain a "source" key, whatever
            // its value; with no arguments it keeps the parent's value.
            userVisible = it.containsKey("source")
        }

        toolbar = view.findViewById(R.id.toolbar)

        (getActivity() as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.setTitle(R.string.title_select_photos)
        }

        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.select_photos_menu, menu)
        with(menu) {
            // This is read on every rebuild, so each invalidateOptionsMenu from the listener shows
            // or hides OK and Clear to match the list.
            val isItemVisible = selectedPhotos.isNotEmpty()
            findItem(R.id.action_ok)?.isVisible = isItemVisible
            findItem(R.id.action_clear)?.isVisible = isItemVisible
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_ok -> {
                submitSelection()
                true
            }
            R.id.action_clear -> {
                clearSelection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //endregion
}
