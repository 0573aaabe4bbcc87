package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.album.viewmodel.NewAlbumOrEditViewModel
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.openAlbumById
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.vk.api.model.photos.VKApiPhotosCreateAlbumResponse
import progress.LoadingDialog
import resource.Resource

/**
 * Screen for entering an album's name, description and two privacy choices. It is prefilled when
 * an album is passed in, and submits through a view model shared with the hosting activity. It
 * then shows a loading dialog, an error toast, or closes the activity on success.
 */
class NewAlbumFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var albumNameEdit: AppCompatEditText
    private lateinit var albumDescriptionEdit: AppCompatEditText
    private lateinit var whoCanSeeAlbumSpinner: AppCompatSpinner
    private lateinit var whoCanCommentAlbumSpinner: AppCompatSpinner
    private var progressDialog: LoadingDialog? = null

    /**
     * Stays 0 unless an album argument supplies its id; it is passed unchanged to
     * createOrEditAlbum along with the form values.
     */
    private var albumId: Int = 0
    /**
     * Scoped to the hosting activity, so this fragment and anything else in that activity see the
     * same instance and its results.
     */
    private val viewModel by activityViewModels<NewAlbumOrEditViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the save
        // action never appears.
        setHasOptionsMenu(true)

        (activity as? AppCompatActivity)?.apply {
            // toolbar is assigned in onCreateView, which runs before onViewCreated, so the
            // lateinit field is ready here.
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                // This default title is set before populateFromArguments, so an album passed in
                // replaces it with its own title.
                title = getString(R.string.title_new_album)
            }
        }

        // Runs after onCreateView, so the edit fields it fills already exist.
        arguments?.let { args ->
            populateFromArguments(args)
        }

        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.new_album_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Binds every lateinit view used by the other methods; each spinner gets its own adapter over
     * the same privacy_values array.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_new_album, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        albumNameEdit = view.findViewById(R.id.album_name_edit)
        albumDescriptionEdit = view.findViewById(R.id.album_description_edit)
        whoCanSeeAlbumSpinner = view.findViewById(R.id.who_can_see_album_spinner)
        whoCanCommentAlbumSpinner = view.findViewById(R.id.who_can_comment_album_spinner)

        whoCanSeeAlbumSpinner.adapter = createPrivacyAdapter()
        whoCanCommentAlbumSpinner.adapter = createPrivacyAdapter()

        context?.let { currentContext ->
            (activity as? AppCompatActivity)?.apply {
                setSupportActionBar(toolbar)
                supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeButtonEnabled(true)
                }
            }
            toolbar.setBackgroundColor(currentContext.getToolbarColor())
        }

        return view
    }

    /**
     * Returning true consumes the save tap; other items, such as home, fall through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_save -> {
            submitAlbum()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun createPrivacyAdapter(): ArrayAdapter<String> {
        val ctx = requireContext()
        // If resources are unavailable the adapter is empty, and the spinner then reports no
        // selected position.
        val privacyValues = ctx.resources?.getStringArray(R.array.privacy_values) ?: arrayOf()
        return ArrayAdapter<String>(ctx, R.layout.spinner_field_item, privacyValues).apply {
            setDropDownViewResource(R.layout.spinner_item)
        }
    }

    private fun populateFromArguments(args: Bundle) {
        // Without an "album" entry nothing is prefilled and albumId keeps its 0.
        val album = args.getParcelable<Album>("album")
        if (album != null) {
            albumId = album.id
            albumNameEdit.setText(album.title)
            albumDescriptionEdit.setText(album.description)
            (activity as? AppCompatActivity)?.supportActionBar?.title = album.title
        }
    }

    private fun observeViewModel() {
        // Create and edit results go to the same handler, which distinguishes them by the type of
        // the success data.
        viewModel.observeAlbumCreatedResult(this) { handleResult(it) }
        viewModel.observeAlbumEditedResult(this) { handleResult(it) }
    }

    private fun submitAlbum() {
        val albumName = albumNameEdit.text.toString()
        // Checks length only: "A" is rejected with a toast and nothing is sent, while "AB" passes.
        if (albumName.length < 2) {
            context?.let { ctx ->
                Toast.makeText(ctx, R.string.error_album_name_is_too_short, Toast.LENGTH_SHORT).show()
            }
            return
        }

        val albumDescription = albumDescriptionEdit.text.toString()
        // Positions in the privacy_values list are sent as plain indices, not the displayed
        // strings.
        val whoCanSeeIndex = whoCanSeeAlbumSpinner.selectedItemPosition
        val whoCanCommentIndex = whoCanCommentAlbumSpinner.selectedItemPosition

        viewModel.createOrEditAlbum(albumId, albumName, albumDescription, whoCanSeeIndex, whoCanCommentIndex)
    }

    private fun <T> handleResult(result: Resource<T>) {
        when (result) {
            is Resource.Idle -> {}
            is Resource.Loading -> {
                // Each Loading state creates a new dialog and overwrites the field, so later
                // dismiss calls reach only the most recent one.
                context?.let { ctx ->
                    progressDialog = LoadingDialog(ctx).apply { show(ctx.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black) }
                }
            }
            is Resource.ErrorState -> {
                progressDialog?.dismiss()
                context?.let { ctx ->
                    Toast.makeText(ctx, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            is Resource.SuccessState -> {
                progressDialog?.dismiss()
                val data = result.data
                // A Boolean means an edit result: true shows the renamed message and false shows a
                // generic error. In both cases the activity is still finished below.
                if (data is Boolean) {
                    context?.let { ctx ->
                        Toast.makeText(ctx, if (data) R.string.info_album_renamed else R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Anything that is not a rename result must be a newly created album
                    val response = data as VKApiPhotosCreateAlbumResponse
                    // The new album's id, owner id and title let openAlbumById open it directly.
                    val albumId = response.id
                    val ownerId = response.ownerId
                    val title = response.title

                    context?.let { ctx ->
                        openAlbumById(ctx, albumId, ownerId, title)
                    }
                }
                // Reached after either success branch, so the form closes once the album is opened
                // or the rename toast is shown.
                activity?.finish()
            }
        }
    }
}
