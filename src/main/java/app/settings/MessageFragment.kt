package app.settings

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

class MessageFragment : Fragment() {

    class SpamReportCallback(private val message: Message, private val messageFragmentWr: MessageFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            var messageFragment = messageFragmentWr

            // The report counts as done only when the first returned id is this message's id. An
            // empty list or any other first id shows the generic error.
            if (result.successIds.size <= 0 || message.id != result.successIds.firstOrNull()) {
                // The context is null once the fragment is detached, and then no toast is shown.
                messageFragment?.context?.let { context ->
                    Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_SHORT)
                            .show()
                }
                return
            }

            messageFragment?.context?.let { context ->
                Toast.makeText(context, R.string.message_successfully_spam, Toast.LENGTH_SHORT)
                        .show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            var messageFragment = messageFragmentWr

            messageFragment?.context?.let { context ->
                Toast.makeText(context, error.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT)
                        .show()
            }
        }

    }

    /**
     * Refreshes the photos of message in place, matched by id. Photos missing from the response
     * keep their old fields, and extra photos in the response are ignored.
     */
    class PhotoLoadCallback(private val message: Message, private val callback: APIManager.ActionCallback?) : VKApiCallback<VKApiPhotoArrayResponse> {

        override fun success(result: VKApiPhotoArrayResponse) {
            val updatedPhotos = result
            val currentPhotos = message.photos

            for (up in updatedPhotos) {
                for (cp in currentPhotos) {
                    if (cp.id == up.id) {
                        cp.access_key = up.access_key
                        cp.tags = up.tags
                        cp.comments = up.comments
                        cp.likes = up.likes
                        cp.user_likes = up.user_likes
                        cp.reposts = up.reposts
                        cp.user_reposted = up.user_reposted
                        cp.can_comment = up.can_comment
                        cp.fields = up.fields
                        // Ids are taken as unique, so only the first matching photo is updated.
                        break
                    }
                }
            }
            callback?.onSuccess()
        }

        /**
         * On failure the callback is never invoked. The error is only logged.
         */
        override fun fail(error: VKApiExecutionException) {
            Log.e("MessageFragment", error.message ?: error.toString())
        }

    }

    class ProfileClickListener : ExpandableTextView.ExpandableTextListener {
        override fun onUserClick(v: View, id: Int) {
            // Only the id is real. The names are placeholder strings, so the opened screen must
            // load the full profile itself.
            val user = User(id, v.context.getString(R.string.profile_name), v.context.getString(R.string.profile_last_name))
            v.context?.startActivityWithParcelables(
                UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
        }

        override fun onGroupClick(v: View, id: Int) {
            val group = Group(id, v.context.getString(R.string.group_name))
            v.context?.startActivityWithParcelables(
                GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
        }

        /**
         * Post, comment and post-action clicks are deliberately ignored here.
         */
        override fun onPostClick(v: View, post: Post) {
        }

        override fun onCommentClick(v: View, comment: Comment) {
        }

        override fun onPostAction(v: View, post: Post) {
        }
    }

    private class ApplyMessageJob(private val msg: Message, private val cont: Context, private val msgCount: Int, private val freeSpaceH: Int) {
        fun execute() {
            addMessageView(msg, cont, msgCount, freeSpaceH)
        }
    }

    private class ResumeMessageJob(private val msg: Message, private val cont: Context, private val msgCount: Int, private val freeSpaceH: Int) {
        fun execute() {
            addMessageView(msg, cont, msgCount, freeSpaceH)
        }
    }

}
