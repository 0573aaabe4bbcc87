/*
 * Holds a user and a photo list that starts empty. setPhotos assigns a new list and notifies
 * observers. addPhoto and appendPhotos change the held list in place without assigning a value, so
 * observers are not notified of those changes.
 */
package fragment.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKList

class UserPhotosViewModel : ViewModel() {

    private val _user = MutableLiveData<User>()
    private val _photos = MutableLiveData<VKList<Photo>>()

    init {
        _photos.value = VKList()
    }

    val photos: LiveData<VKList<Photo>> get() = _photos
    val user: LiveData<User> get() = _user

    fun addPhoto(photo: Photo?) {
        if (_photos.value == null) _photos.value = VKList()

        _photos.value!!.add(photo)
    }

    fun appendPhotos(updatedPhotos: VKList<Photo>) {
        // If the value were null, the photos would be dropped, whereas addPhoto first creates a
        // list.
        _photos.value?.addAll(updatedPhotos)
    }

    /**
     * The passed list itself becomes the held list, so later adds also change the caller's list.
     */
    fun setPhotos(updatedPhotos: VKList<Photo>) {
        _photos.value = updatedPhotos
    }

    fun setUser(user: User?) {
        _user.value = user
    }

}
