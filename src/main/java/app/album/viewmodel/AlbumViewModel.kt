/*
 * Runs two album operations, deleting an album and uploading photos to one, in viewModelScope.
 * Each reports through its own state flow, which starts at Idle, moves to Loading, and ends in a
 * success or error state. UI code subscribes with the observe methods, which forward each value to
 * a plain Observer only while the owner is at least STARTED. Before uploading, a BitmapLoader
 * supplied by the caller may turn each resource into a loaded UriResource.
 */
package app.album.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.alsarex.kontakt.core.data.ResourceToUpload
import com.alsarex.kontakt.core.data.UriResource
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosAlbumUpload
import com.vk.api.sdk.VKApiProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ui.callback.Result as SyncResponse
import resource.Resource
import app.vk.api.VKPhotos
import java.util.concurrent.atomic.AtomicInteger

class AlbumViewModel : ViewModel() {

    private val deleteResult = MutableStateFlow<Resource<Boolean>>(Resource.Idle)

    private val uploadResult = MutableStateFlow<Resource<Boolean>>(Resource.Idle)

    fun deleteAlbum(albumId: Int, ownerId: Int? = null) {
        viewModelScope.launch {
            deleteResult.value = Resource.Loading
            // Any result that is not a Failure is treated as a Success, and its Boolean is passed
            // on as is.
            when (val result = VKPhotos.deleteAlbum(albumId, ownerId)) {
                is SyncResponse.Failure -> {
                    deleteResult.value = Resource.ErrorState(result.error)
                }
                else -> {
                    deleteResult.value = Resource.SuccessState((result as SyncResponse.Success<Boolean>).result)
                }
            }
        }
    }

    fun observeDeleteAlbumResult(owner: LifecycleOwner, observer: Observer<Resource<Boolean>>) {
        // repeatOnLifecycle cancels collection when the owner drops below STARTED and restarts it
        // on return. Because a StateFlow replays its latest value, the observer gets the current
        // state again on each restart.
        owner.lifecycleScope.launch(owner.lifecycleScope.coroutineContext + SupervisorJob()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                deleteResult.collect {
                    observer.onChanged(it)
                }
            }
        }
    }

    fun observeUploadPhotosAlbumResult(owner: LifecycleOwner, observer: Observer<Resource<Boolean>>) {
        owner.lifecycleScope.launch(owner.lifecycleScope.coroutineContext + SupervisorJob()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                uploadResult.collect {
                    observer.onChanged(it)
                }
            }
        }
    }

    fun uploadPhotosToAlbum(photos: List<ResourceToUpload>, albumId: Int, bitmapLoader: BitmapLoader) {
        viewModelScope.launch {
            uploadResult.value = Resource.Loading
            val counter = AtomicInteger(0)
            // Only the first photo's needsUpload decides whether the whole list goes through the
            // loader or is passed on unchanged.
            val loadedPhotos = if (!photos.first().needsUpload()) {
                photos
            } else {
                // The counter gives each loader call its own index (0, 1, 2, ...). Null results
                // are dropped, so three photos with one failed load leave two.
                photos.mapNotNull { photo ->
                    bitmapLoader.loadPhoto(photo.toUri().toString(), counter.getAndIncrement())
                }
            }

            // When nothing is left to upload, no request is sent and the outcome is
            // SuccessState(false) rather than an error.
            if (loadedPhotos.isEmpty()) {
                uploadResult.value = Resource.SuccessState(false)
                return@launch
            }

            when (val result = VKPhotosAlbumUpload(
                loadedPhotos,
                albumId,
                dispatcher = Dispatchers.IO,
                progressListener = VKApiProgressListener.EMPTY
            ).execute()) {
                is SyncResponse.Failure -> {
                    uploadResult.value = Resource.ErrorState(result.error)
                }
                else -> {
                    // Any non-failure upload result is reported as true.
                    uploadResult.value = Resource.SuccessState(true)
                }
            }
        }
    }

    /**
     * Implemented by the caller. Each loadPhoto call receives the photo's uri string and the
     * counter index.
     */
    interface BitmapLoader {

        /**
         * @param path string form of the photo's uri
         * @param index unique index
         *
         * @return loaded [UriResource], or null if nothing was loaded
         */
        suspend fun loadPhoto(path: String, index: Int): UriResource?

    }

}
