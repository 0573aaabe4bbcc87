/*
 * Shows a photo picker that reuses the MessagesFragment list with videos turned off and returns
 * the chosen photos to the calling activity. The selection coordinator from the parent reports
 * each pick and unpick to the listener set in onStart. That listener keeps selectedPhotos in step
 * and invalidates the options menu, so onCreateOptionsMenu shows OK and Clear only while something
 * is selected. OK turns each selected uri into an upload resource and finishes the activity with
 * RESULT_OK and a "photos" extra; Clear empties both the local list and the coordinator.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.core.data.ResourceToUpload
import com.alsarex.kontakt.data.UriFileResourceToUpload
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.utils.SelectionCoordinator
import media.MessagesFragment

class SelectPhotosFragment : MessagesFragment() {
    /**
     * This list mirrors the coordinator's selection through the callbacks set in onStart. Its emptiness
     * decides whether OK and Clear are shown.
     */
    private val selectedPhotos = ArrayList<KeyboardFilePhotoVideo>()
    private lateinit var toolbar: Toolbar

    init {
        // This is called in the initializer, before any lifecycle method of the parent runs.
        setIncludeVideos(false)
    }

    private fun clearSelection() {
        selectedPhotos.clear()
        // Clearing the coordinator as well keeps its selection consistent with the emptied local
        // list.
        selectionCoordinator?.clear()
        // Rebuilding the menu hides OK and Clear again, because onCreateOptionsMenu reads the now
        // empty list.
        getActivity()?.invalidateOptionsMenu()
    }

    private fun submitSelection() {
        getActivity()?.also { activity ->
            val intent = Intent()
            val buildResourcesToUpload = buildResourcesToUpload(activity)
            // The result carries the list under the "photos" key, in the order the photos were
            // selected.
            intent.putParcelableArrayListExtra("photos", buildResourcesToUpload)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    private fun buildResourcesToUpload(context: Context): ArrayList<ResourceToUpload> {
        val filePhotos = selectedPhotos.map { attachment ->
            val d = DocumentFile.fromSingleUri(context, attachment.uri)
            // The name comes from the document provider; when it cannot be resolved, the literal
            // "temp file" is used, so two unnamed picks both get that same name.
            UriFileResourceToUpload(attachment.uri, d?.name ?: "temp file")
        }
        return ArrayList(filePhotos)
    }

    //region Lifecycle

    override fun onStart() {
        super.onStart()
        // The listener is registered again on each onStart. Both callbacks cast to
        // KeyboardFilePhotoVideo, so an item of any other type throws ClassCastException.
        selectionCoordinator?.setListener(object : SelectionCoordinator.Listener<Attachment<Any>> {
            override fun onDeselected(item: Attachment<Any>) {
                selectedPhotos.remove(item as KeyboardFilePhotoVideo)
                getActivity()?.invalidateOptionsMenu()
            }

            override fun onSelected(item: Attachment<Any>) {
                selectedPhotos.add(item as KeyboardFilePhotoVideo)
                getActivity()?.invalidateOptionsMenu()
            }

            override fun unregister() {
                super.unregister()
            }
        })
    }

    override fun getLayoutResId(): Int = R.layout.fragment_album

    override fun getRefreshContainerId(): Int = R.id.refreshContainer

    override fun getRecyclerViewId(): Int = R.id.recyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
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
            val isItemVisible = selectedPhotos.isNotEmpty()
            findItem(R.id.action_ok)?.isVisible = isItemVisible
            findItem(R.id.action_clear)?.isVisible = isItemVisible
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> getActivity()?.goBackOrFinish()
            R.id.action_ok -> submitSelection()
            R.id.action_clear -> clearSelection()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    //endregion
}
