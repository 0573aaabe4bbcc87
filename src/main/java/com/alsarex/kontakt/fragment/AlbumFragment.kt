/*
 * Shows one owner's photo album as a paged grid, with add-photo, edit and delete actions offered
 * only to the album's owner. Arguments supply the album and owner ids, the title is fetched when
 * it is missing, and the base list fragment pulls pages through requestPage into refreshPhotos.
 * Pages are requested in steps of 42, and the next offset travels back as a string key. Deleting
 * and uploading go through the activity-scoped AlbumViewModel, whose Resource states drive a
 * progress dialog and what happens next. Refresh requests from ObserverRegistry wait until the
 * fragment is resumed.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.NewAlbumOrEditActivity
import com.alsarex.kontakt.activity.result.SelectPhotosToUploadInAlbumObserver
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.core.data.UriResource
import com.alsarex.kontakt.data.FileResourceToUpload
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiGetAlbumResponse
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import decoration.SpacingItemDecoration
import dialogs.DialogHelper
import app.data.ObserverRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.launch.ContextLauncher
import com.alsarex.kontakt.core.data.ResourceToUpload
import ui.callback.EndlessScrollListener
import ui.callback.Result as SyncResponse
import progress.LoadingDialog
import app.vk.api.VKPhotos
import resource.Resource
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.showAttachmentFragment
import app.kontakt.extensions.showOwnerInfo
import app.album.viewmodel.AlbumViewModel
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlin.coroutines.resume

class AlbumFragment : RefreshListFragment<Group>() {

    // Shared with the hosting activity.
    private val viewModel: AlbumViewModel by activityViewModels()

    private lateinit var mToolbar: Toolbar
    private var progressDialog: LoadingDialog? = null
    private var loadJob: Job? = null

    /**
     * Kept as a field because the adapter receives it only through a WeakReference, so this strong
     * reference keeps it reachable while the fragment exists.
     */
    private val itemActionListener: PhotosAdapter.OnPhotoClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View,
            post: Post?, message: Message?, comment: Comment?,
            attachmentPosition: Int, attachmentCount: Int, SOURCE: String?
        ) = showAttachmentFragment(attachmentPosition, attachmentCount, SOURCE, post, message, comment, childFragmentManager)
    }

    private var album: Album? = null
    /**
     * Zero until arguments or the album set it; zero blocks uploads in handleAddPhotoMenuItem and
     * hides the owner menu items.
     */
    private var albumId: Int = 0
    private var ownerId: Int = 0
    /**
     * Set when a refresh is requested while the fragment is not resumed; onResume consumes it.
     */
    private var pendingRefresh = false

    override fun getLayoutResId() = R.layout.fragment_album

    /**
     * Ignores the call while a load is running. On success the returned key becomes the next
     * query, so the following call continues from the new offset. Failures are kept in lastError,
     * and either outcome is forwarded to the optional callback after onLoadComplete.
     */
    fun loadMore(callback: VKApiCallback<String>?) {
        if (isLoading) return
        showLoading()
        refreshPhotos(query, object : VKApiCallback<String> {
            override fun success(result: String) {
                lastError = null
                query = result
                onLoadComplete()
                callback?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                lastError = error
                onLoadComplete()
                callback?.fail(error)
            }
        })
    }

    override fun requestPage(from: String?, callback: VKApiCallback<in String>?) {
        refreshPhotos(from, callback)
    }

    /**
     * A null query means a fresh first page: the offset is 0 and existing items are cleared.
     * Otherwise the query is the string offset from the previous success. For example, "84" loads
     * items 84 to 125 and reports "126" as the next key. After the end is reached, only a null
     * query reaches the API.
     */
    fun refreshPhotos(query: String?, callback: VKApiCallback<in String>?) {
        // Fails at once without a request, so paging stops after an empty page or an error.
        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7,
                "AlbumFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // The offset falls back to 0 when no PhotosAdapter is attached, because the success path
        // would fail in that case anyway.
        val offset = if(query == null  || adapter !is PhotosAdapter) 0 else query.toInt()
        // An album of type "all" is loaded with getAllPhotos for the owner. Any other album is
        // loaded by its id with getPhotos, and both branches handle the response the same way.
        if (album?.type == "all") {
            VKPhotos.getAllPhotos(ownerId, offset, 42, object : VKApiCallback<VKApiListPhotosResponse> {
                override fun success(result: VKApiListPhotosResponse) {
                    isEndReached = false
                    val adapter = adapter
                    if (adapter is PhotosAdapter) {
                        val goodsResponse = result.items
                        // The total count from the response is passed to setSourceId.
                        adapter.setSourceId(result.count)
                        // An empty page marks the end, so later non-null queries fail early in
                        // refreshPhotos.
                        if (goodsResponse.size == 0) {
                            isEndReached = true
                        }
                        if (query == null) adapter.items.clear()
                        adapter.items.addAll(goodsResponse)
                        callback?.success((offset + 42).toString())
                    } else
                        callback?.fail(VKApiExecutionException(-5,"AlbumFragment.willRefresh", false,"Произошла ошибка", Bundle.EMPTY))
                }

                override fun fail(error: VKApiExecutionException) {
                    // A failed request also sets the end flag; only a null-query refresh can page
                    // again after that.
                    isEndReached = true
                    callback?.fail(error)
                }
            })
        } else {
            VKPhotos.getPhotos(ownerId, albumId.toString(), offset, 42, object : VKApiCallback<VKApiListPhotosResponse> {
                override fun success(result: VKApiListPhotosResponse) {
                    isEndReached = false
                    val adapter = adapter
                    if (adapter is PhotosAdapter) {
                        val goodsResponse = result.items
                        adapter.setSourceId(result.count)
                        if (goodsResponse.size == 0) {
                            isEndReached = true
                        }
                        if (query == null) adapter.items.clear()
                        adapter.items.addAll(goodsResponse)
                        callback?.success((offset + 42).toString())
                    } else
                        callback?.fail(VKApiExecutionException(-5,"AlbumFragment.willRefresh", false,"Произошла ошибка", Bundle.EMPTY))
                }

                override fun fail(error: VKApiExecutionException) {
                    isEndReached = true
                    callback?.fail(error)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (adapter as? PhotosAdapter)?.glide = Glide.with(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_go_to_albums -> {
                openAlbumsPage()
                true
            }
            R.id.action_add_photo -> {
                addPhoto()
                true
            }
            R.id.action_delete_album -> {
                confirmDeleteAlbum()
                true
            }
            R.id.action_edit_album -> {
                openEditAlbum()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.album_menu, menu)

        val addPhotoItem = menu.findItem(R.id.action_add_photo)
        val editItem = menu.findItem(R.id.action_edit_album)
        val delete = menu.findItem(R.id.action_delete_album)
        // Albums with an id of 0 or below, or owned by someone other than the signed-in user, hide
        // all three editing actions.
        val isOwner = ownerId == APIManager.userId && albumId > 0
        addPhotoItem?.isVisible = isOwner
        editItem?.isVisible = isOwner
        delete?.isVisible = isOwner
    }

    // region Album init

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mToolbar = view.findViewById(R.id.toolbar)
        initAlbumViews()
    }

    private fun initAlbumViews() {
        // KEY_ALBUM is read first and sets albumId from the album; an explicit KEY_ALBUM_ID then
        // overrides it if present.
        arguments?.let { args ->
            if (args.containsKey(KEY_ALBUM)) {
                album = args.getParcelable(KEY_ALBUM)
                albumId = album!!.id
            }
            if (args.containsKey(KEY_ALBUM_ID))
                albumId = args.getInt(KEY_ALBUM_ID)
            if (args.containsKey(KEY_OWNER))
                ownerId = args.getInt(KEY_OWNER)
        }

        // Without a known title, getAlbumName fetches the album and sets the toolbar and adapter
        // text when it arrives.
        if (album == null || album?.title.isNullOrEmpty())
            getAlbumName()

        (activity as? AppCompatActivity)?.let { activity ->
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            activity.supportActionBar?.title=album?.title ?: ""
        }

        setHasOptionsMenu(true)
        context?.let {
            mToolbar.setBackgroundColor(requireContext().getToolbarColor())
        }

        // Records whether the adapter is new, so the first page is loaded only for a new adapter
        // and an existing one keeps its items.
        val adapterWasNull = adapter == null
        if (adapter == null)
            adapter = PhotosAdapter(Glide.with(this))
        (adapter as? PhotosAdapter)?.setListener(WeakReference(itemActionListener))
        (adapter as? PhotosAdapter)?.setText(album?.title ?: "")

        // Decoration and scroll listener are attached only when the RecyclerView has no adapter
        // yet, which keeps them from being added twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(SpacingItemDecoration(context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt()?:0))
            recyclerView.addOnScrollListener(AlbumScrollListener(layoutManager))
        }
        if (adapterWasNull)
            refresh()


        activity?.let { activity ->
            selectPhotosObserver = SelectPhotosToUploadInAlbumObserver(activity.activityResultRegistry).also {
                viewLifecycleOwner.lifecycle.addObserver(it)
            }
        }

        // Delete and upload results arrive through the shared view model. Both feed
        // handleSyncState, which tells them apart with the isDelete flag.
        viewModel.observeDeleteAlbumResult(this) { onDeleteAlbumState(it) }
        viewModel.observeUploadPhotosAlbumResult(this) { onUploadPhotosState(it) }
        ObserverRegistry.addObserver(refreshObserver)
    }

    private fun openAlbumsPage() {
        context?.showOwnerInfo(ownerId, 2, 2)
    }

    private fun openEditAlbum() {
        activity?.let { activity ->
            val albumActivity = Intent(activity, NewAlbumOrEditActivity::class.java)
            // The album goes into the "album" extra only when it is known; with only an id, the
            // edit screen opens without it.
            album?.let { album ->
                albumActivity.putExtra("album", album)
            }
            activity.startActivity(albumActivity)
        }
    }

    /**
     * Only the positive button starts deletion. The outcome comes back through
     * observeDeleteAlbumResult, not from this dialog.
     */
    private fun confirmDeleteAlbum() {
        context?.let { context ->
            DialogHelper.showTwoButtonDialog(context,
                getString(R.string.title_album_delete),
                getString(R.string.label_album_are_you_sure_delete),
                getString(R.string.yes), getString(R.string.no),
                ({ dialog: DialogInterface, _: Int -> dialog.dismiss(); viewModel.deleteAlbum(albumId) }),
                ({ dialog: DialogInterface, _: Int -> dialog.dismiss() }))
        }
    }

    private fun getAlbumName() {
        // Any earlier title request is cancelled first, so only the latest one writes album and
        // the toolbar.
        loadJob?.cancel()
        // The block waits until the fragment is at least started before running. On failure a
        // toast shows the error and album keeps its previous value.
        loadJob = lifecycleScope.launchWhenStarted {
            val result = VKPhotos.getAlbumById(ownerId, albumId)
            if (result is SyncResponse.Failure) {
                context?.let { Toast.makeText(it, result.error, Toast.LENGTH_SHORT).show() }
                return@launchWhenStarted
            }
            album = (result as SyncResponse.Success<VKApiGetAlbumResponse>).result.album
            val title = album?.title
            mToolbar.title = title
            mToolbar.invalidate()
            (adapter as? PhotosAdapter)?.setText(title)
        }
    }

    /**
     * Given to the view model with an upload. It turns a photo URL into a temporary PNG file
     * wrapped as an upload resource, on the IO dispatcher.
     */
    private inner class PhotoUploadSource : AlbumViewModel.BitmapLoader {
        override suspend fun loadPhoto(url: String, index: Int): UriResource? = withContext(Dispatchers.IO) {
            downloadAndSaveBitmap(url, index)?.let { FileResourceToUpload(it) }
        }
    }

    /**
     * Resumes with null when the fragment has no context or writing the PNG throws. Otherwise it
     * resumes with the file in the cache directory, whose suffix carries the index, for example
     * "3.png" for index 3.
     */
    private suspend fun downloadAndSaveBitmap(url: String, index: Int): File? = suspendCancellableCoroutine { continuation ->
        val context = this.context ?: run {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        // submit().get() blocks the calling thread until Glide has decoded the image, so this must
        // run off the main thread.
        val bitmap = Glide.with(context).asBitmap().load(url).submit().get()
        val file = File.createTempFile("kontakt_upload", "$index.png", context.cacheDir)
        val saved = try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        } catch (e: Exception) {
            null
        }
        continuation.resume(saved)
    }

    private var selectPhotosObserver: ContextLauncher? = null

    private fun addPhoto() {
        context?.let { ctx ->
            PopupMenu(ctx, mToolbar, Gravity.TOP or Gravity.RIGHT).apply {
                inflate(R.menu.add_photo_to_album_menu)
                setOnMenuItemClickListener { item -> handleAddPhotoMenuItem(ctx, item) }
            }.show()
        }
    }

    private fun handleAddPhotoMenuItem(ctx: Context, item: MenuItem): Boolean {
        // Every item other than the device-gallery entry is treated as the camera choice.
        val forCamera = item.itemId != R.id.action_add_from_device
        // The album object's id is preferred over the argument id; with neither set, the click is
        // consumed without opening a picker.
        val id = album?.id ?: albumId
        if (id == 0)
            return true
        selectPhotosObserver?.launch(ctx, forCamera) { data -> onPhotosSelected(id, data) }
        return true
    }

    private fun onPhotosSelected(albumId: Int, data: Intent) {
        // A missing "photos" extra counts as empty, and no upload is started.
        val values = data.getParcelableArrayListExtra<ResourceToUpload>("photos") ?: emptyList()
        if (values.isNotEmpty())
            viewModel.uploadPhotosToAlbum(values, albumId, PhotoUploadSource())
    }

    // endregion

    // region Delete / upload observers

    private fun onDeleteAlbumState(state: Resource<Boolean>) = handleSyncState(state, isDelete = true)
    private fun onUploadPhotosState(state: Resource<Boolean>) = handleSyncState(state, isDelete = false)

    /**
     * Loading opens a new LoadingDialog. Error and success both dismiss it, and an error also
     * shows its message. A successful delete closes the hosting activity, and a successful upload
     * reloads the list.
     */
    private fun handleSyncState(state: Resource<Boolean>, isDelete: Boolean) {
        when (state) {
            Resource.Idle -> {}
            is Resource.ErrorState -> {
                progressDialog?.dismiss()
                context?.let { Toast.makeText(it, state.message, Toast.LENGTH_SHORT).show() }
            }
            Resource.Loading -> context?.let { progressDialog = LoadingDialog(it).apply { show(it.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black) } }
            is Resource.SuccessState -> {
                progressDialog?.dismiss()
                if (isDelete) {
                    context?.let { Toast.makeText(it, it.getString(R.string.message_deleted), Toast.LENGTH_SHORT).show() }
                    activity?.finish()
                } else {
                    refresh()
                }
            }
        }
    }

    // endregion

    // region Lifecycle

    private fun refreshIfResumed() {
        // Refreshing only when resumed avoids reloading a hidden list; otherwise the request is
        // deferred to onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) refresh() else pendingRefresh = true
    }

    override fun onResume() {
        super.onResume()
        // The toolbar colour is applied again on every resume, not only in initAlbumViews.
        context?.let { mToolbar.setBackgroundColor(requireContext().getToolbarColor()) }
        // The flag is cleared before refresh, so several deferred requests lead to a single
        // reload.
        if (pendingRefresh) {
            pendingRefresh = false
            refresh()
        }
    }

    /**
     * Registered in initAlbumViews and removed in onDestroy.
     */
    private val refreshObserver = ObserverRegistry.Observer { refreshIfResumed() }

    override fun onDestroy() {
        super.onDestroy()
        ObserverRegistry.removeObserver(refreshObserver)
    }

    // endregion

    private inner class AlbumScrollListener(layoutManager: RecyclerView.LayoutManager?)
        : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        /**
         * The page number and item count are ignored; load(true) continues from the stored query.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object {
        /**
         * Holds the same value as the extra name used in openEditAlbum.
         */
        const val KEY_ALBUM = "album"
        const val KEY_ALBUM_ID = "com.alsarex.kontakt.activity.AlbumActivity.album_id"
        const val KEY_OWNER = "FriendsGroupsFragment.user"
    }
}
