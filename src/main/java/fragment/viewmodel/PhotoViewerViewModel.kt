/*
 * Holds the post, message or comment being viewed in LiveData, and runs two photo operations whose
 * progress goes into StateFlows of Resource. makeCover and moveToAnotherAlbum each set Loading,
 * call VKPhotos, publish an error or success from the result, yield once, then reset the flow to
 * Idle. observeOperationState picks the flow for the given Operation and passes each value to an
 * Observer while the owner is at least STARTED.
 */
package fragment.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import app.vk.api.VKPhotos
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import resource.Resource
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class PhotoViewerViewModel : ViewModel() {

    private val _post = MutableLiveData<Post>()
    private val _message = MutableLiveData<Message>()
    private val _comment = MutableLiveData<Comment>()
    private val albumState = MutableStateFlow<Resource<Boolean>>(Resource.Idle)
    private val coverState = MutableStateFlow<Resource<Boolean>>(Resource.Idle)

    val post: LiveData<Post> get() = _post
    val message: LiveData<Message> get() = _message
    val comment: LiveData<Comment> get() = _comment

    fun postPost(post: Post?) {
        _post.value = post
    }

    fun postMessage(message: Message?) {
        _message.value = message
    }

    fun postComment(comment: Comment?) {
        _comment.value = comment
    }

    fun makeCover(ownerId: Int, albumId: Int, photoId: Int) {
        viewModelScope.launch {
            coverState.value = Resource.Loading

            // A Failure becomes ErrorState with its error; any other result is cast to
            // Success<Boolean> and its result is published.
            when (val result = VKPhotos.makeCover(ownerId, albumId, photoId)) {
                is SyncResponse.Failure -> coverState.value = Resource.ErrorState(result.error)
                else -> coverState.value = Resource.SuccessState((result as SyncResponse.Success<Boolean>).result)
            }

            // Let current collectors receive the result before it is replaced.
            yield()

            // A StateFlow holds only its latest value, so a collector that has not run during the
            // yield gets Idle instead of the outcome. Later collectors start from Idle rather than
            // a stale result.
            coverState.value = Resource.Idle
        }
    }

    fun moveToAnotherAlbum(ownerId: Int, photoId: Int, albumId: Int) {
        viewModelScope.launch {
            albumState.value = Resource.Loading

            when (val result = VKPhotos.movePhoto(ownerId, photoId, albumId)) {
                is SyncResponse.Failure -> albumState.value = Resource.ErrorState(result.error)
                else -> albumState.value = Resource.SuccessState((result as SyncResponse.Success<Boolean>).result)
            }

            // Same order as makeCover: collectors get one turn to see the outcome before
            // albumState goes back to Idle.
            yield()
            albumState.value = Resource.Idle
        }
    }

    /**
     * Chooses which state flow observeOperationState reads: Cover reads coverState and MoveToAlbum
     * reads albumState.
     */
    sealed class Operation<T> {
        object Cover : Operation<Boolean>()
        object MoveToAlbum : Operation<Boolean>()
    }

    fun <T> observeOperationState(operation: Operation<out T>, owner: LifecycleOwner, observer: Observer<Resource<*>>) {
        // Adding this job to the launch context makes it the coroutine's parent in place of the
        // lifecycleScope job; repeatOnLifecycle still returns once the lifecycle is destroyed.
        val parentJob = SupervisorJob()
        owner.lifecycleScope.launch(owner.lifecycleScope.coroutineContext + parentJob) {
            // The block is cancelled whenever the lifecycle drops below STARTED and restarted when
            // it reaches STARTED again. Each restart receives the flow's current value first,
            // often Idle.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val flow = when (operation) {
                    is Operation.Cover -> coverState
                    is Operation.MoveToAlbum -> albumState
                }

                // Collecting a StateFlow never completes on its own, so this runs until
                // repeatOnLifecycle cancels it.
                flow.collect(observer::onChanged)
            }
        }
    }

}
