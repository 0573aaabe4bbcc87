/*
 * Sends album create and edit requests to the VK photos API and exposes each outcome as a state
 * flow that screens observe. createOrEditAlbum chooses the path by album id and converts both
 * privacy indexes to API strings. It then sets the matching flow to Loading and afterwards stores
 * either the error or the success result there. Create and edit results use separate flows, so an
 * observer of one never sees the other's updates.
 */
package app.album.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import api.APIManager
import app.vk.api.VKPhotos
import com.alsarex.kontakt.vk.api.model.photos.VKApiPhotosCreateAlbumResponse
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import resource.Resource
import ui.callback.Result

class NewAlbumOrEditViewModel: ViewModel() {
    /**
     * Starts at Idle, so an observer that subscribes before any request first receives Idle.
     */
    private val createAlbumState = MutableStateFlow<Resource<VKApiPhotosCreateAlbumResponse>>(Resource.Idle)
    private val editAlbumState = MutableStateFlow<Resource<Boolean>>(Resource.Idle)

    // An album id of 0 means a new album is created, otherwise the existing album is edited
    fun createOrEditAlbum(albumId: Int, name: String, description: String, privacy: Int, commentPrivacy: Int) {
        // Launched in viewModelScope, the request keeps running while observers come and go and is
        // cancelled only when the ViewModel is cleared.
        viewModelScope.launch {
            if (albumId == 0) {
                createNewAlbum(name, description, privacy, commentPrivacy)
            } else {
                editAlbum(albumId, name, description, privacy, commentPrivacy)
            }
        }
    }


    fun observeAlbumCreatedResult(owner: LifecycleOwner, observer: Observer<Resource<VKApiPhotosCreateAlbumResponse>>) {
        owner.lifecycleScope.launch(owner.lifecycleScope.coroutineContext + SupervisorJob()) {
            // Collection restarts each time the owner reaches STARTED and stops when it falls
            // below. After a stop and start, the observer receives the current value again.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                createAlbumState.collect {
                    observer.onChanged(it)
                }
            }
        }
    }

    fun observeAlbumEditedResult(owner: LifecycleOwner, observer: Observer<Resource<Boolean>>) {
        owner.lifecycleScope.launch(owner.lifecycleScope.coroutineContext + SupervisorJob()) {
            // Same STARTED-bound collection as the create observer, applied to the edit flow.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                editAlbumState.collect {
                    observer.onChanged(it)
                }
            }
        }
    }

    private suspend fun createNewAlbum(title: String, description: String, privacy: Int, commentsPrivacy: Int) {
        // Loading is published before the network call so observers can show progress. The flow
        // then holds the final success or error until the next request.
        createAlbumState.value = Resource.Loading
        val privacyStr = privacyToString(privacy)
        val commentsPrivacyStr = privacyToString(commentsPrivacy)
        val vkCreateAlbumResponse = VKPhotos.createAlbum(title, description = description, privacyView = privacyStr, privacyComment = commentsPrivacyStr)
        if (vkCreateAlbumResponse is Result.Failure) {
            createAlbumState.value = Resource.ErrorState(vkCreateAlbumResponse.error)
        } else {
            createAlbumState.value = Resource.SuccessState((vkCreateAlbumResponse as Result.Success).result)
        }
    }

    private suspend fun editAlbum(albumId: Int, title: String, description: String, privacy: Int, commentsPrivacy: Int) {
        editAlbumState.value = Resource.Loading
        // The edit call passes the current user's id together with the album id.
        val userId = APIManager.getUserId()
        val privacyStr = privacyToString(privacy)
        val commentsPrivacyStr = privacyToString(commentsPrivacy)
        val vkEditAlbumResponse = VKPhotos.editAlbum(userId, albumId, title, description, privacyStr, commentsPrivacyStr)
        if (vkEditAlbumResponse is Result.Failure) {
            editAlbumState.value = Resource.ErrorState(vkEditAlbumResponse.error)
        } else {
            editAlbumState.value = Resource.SuccessState((vkEditAlbumResponse as Result.Success).result)
        }
    }

    // Maps the selected privacy index to the VK API privacy value
    private fun privacyToString(privacy: Int) = when(privacy) {
        // Indexes 0 to 3 map to the four VK privacy keywords. Any other index, such as 5, yields
        // an empty string that is passed to the API unchanged.
        0 -> "all"
        1 -> "friends"
        2 -> "friends_of_friends"
        3 -> "only_me"
        else -> ""
    }
}
