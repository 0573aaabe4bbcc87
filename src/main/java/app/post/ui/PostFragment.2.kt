package app.post.ui

import android.content.DialogInterface
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import app.data.RealmDatabaseManager
import dialogs.DialogHelper
import emoji.EmojiSelectListener
import app.kontakt.extensions.applyCommentPadding
import app.kontakt.extensions.saveRecentEmoji
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import app.vk.api.WallApi

class CommentLikeCallback(private val comment: Comment, private val fragment: KontaktRecycleFragment2) : VKApiCallback<VKApiLikesResponse> {
    override fun success(result: VKApiLikesResponse) {
        comment.likes = result.likes
        // The like state is flipped locally rather than read from the response. Only the like
        // count comes from the server, so this assumes the request toggled the current state.
        comment.user_likes = !comment.user_likes
        // Liking this comment is enabled again once the response has been applied.
        comment.can_like = true

        if (fragment.getAdapter10() != null && fragment.getAdapter10() is PostAdapter) {
            val adapter = fragment.getAdapter10() as PostAdapter
            var isAdded = false
            // The first item with this id decides whether it is shown as a top-level comment or as a reply
            val pos = adapter.items.indexOfFirst {
                if (it is Comment && it.id == comment.id) {
                    true
                } else if (it is SubComment && it.id == comment.id) {
                    isAdded = true
                    true
                } else {
                    false
                }
            }
            // Nothing is redrawn when the comment is no longer in the list, for example after a
            // reload.
            if (pos >= 0) {
                // A reply is stored again as a new SubComment wrapping the updated comment, so it
                // keeps its reply layout. A top-level comment is stored as the comment itself.
                adapter.items[pos] = if (isAdded) {
                    SubComment(0, comment)
                } else {
                    comment
                }

                adapter.notifyItemChanged(pos)
            }
        }

    }

    override fun fail(error: VKApiExecutionException) {
        // A detached fragment has no context, so the error is dropped without a toast.
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}

class CommentActionCallback(private val fragment: KontaktRecycleFragment2, private val comment: Comment) : VKApiCallback<Boolean> {
    override fun success(result: Boolean) {
        reloadComment(result)
    }

    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    fun reloadComment(result: Boolean) {
        // The comment is reloaded after any successful call, whatever the returned flag says.
        if (fragment.getAdapter10() is PostAdapter) {
            fragment.updateCommentAt(comment.id)
        }
    }
}

class LoadReplyUsersCallback(private val adapter: PostAdapter) : VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        // Only comments that have a reply target but no resolved owner yet are filled in and
        // redrawn. Items that are already resolved are left alone, so calling this again is
        // harmless.
        for (pos in 0 until adapter.items.size) {
            if (adapter.items[pos] is Comment &&
                (adapter.items[pos] as Comment).reply_to_user != 0 &&
                (adapter.items[pos] as Comment).replyToUser == null
            ) {
                val comment = adapter.items[pos] as Comment
                // Positive ids are users, negative ids are groups
                comment.replyToUser = if ((adapter.items[pos] as Comment).reply_to_user > 0) {
                    // If the response lacks this id, the owner stays null and the item is picked
                    // up again on the next call.
                    result.users.get(comment.reply_to_user) as VKApiOwner?
                } else if ((adapter.items[pos] as Comment).reply_to_user < 0) {
                    // Group ids are stored negated, so a reply_to_user of -15 is looked up as
                    // groups[15].
                    result.groups.get(-comment.reply_to_user) as VKApiOwner?
                } else {
                    null
                }

                adapter.notifyItemChanged(pos)
            } else if (adapter.items[pos] is SubComment) {
                if ((adapter.items[pos] as SubComment).comment.reply_to_user != 0 &&
                    (adapter.items[pos] as SubComment).comment.replyToUser == null
                ) {
                    val comment = (adapter.items[pos] as SubComment).comment
                    comment.replyToUser = if ((adapter.items[pos] as SubComment).comment.reply_to_user > 0) {
                        result.users.get((adapter.items[pos] as SubComment).comment.reply_to_user) as VKApiOwner?
                    } else if ((adapter.items[pos] as SubComment).comment.reply_to_user < 0) {
                        result.groups
                                .get(-(adapter.items[pos] as SubComment).comment.reply_to_user) as VKApiOwner?
                    } else {
                        null
                    }

                    adapter.notifyItemChanged(pos)
                }
            }
        }
    }

    /**
     * On failure, reply owners simply stay unresolved.
     */
    override fun fail(error: VKApiExecutionException) {

    }
}

class RepostPostCallback(private val dialog: DialogInterface, private val fragment: KontaktRecycleFragment2) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        // The input dialog is closed first, even when the fragment has no context left.
        dialog.dismiss()

        if (fragment.context != null) {
            Toast.makeText(fragment.context, R.string.wall_post_reposted, Toast.LENGTH_SHORT).show()
        }

        // Only the feed adapter holds a news item whose counters mirror the repost.
        if (fragment.getAdapter10() is FeedPostAdapter) {
            fragment.getNewsItem()?.reposts_count = result.repostCount
            fragment.getNewsItem()?.likes_count = result.likesCount

            // Position 0 is redrawn only if it exists, so an empty adapter gets no change
            // notification.
            if ((fragment.getAdapter10()?.itemCount ?: 0) > 0) {
                fragment.getAdapter10()?.notifyItemChanged(0)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.message, Toast.LENGTH_SHORT).show()
        }
    }
}

class RepostPostListener(private val post: Post, private val group: Group, val fragment: KontaktRecycleFragment2) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The post is reposted to the chosen group, with the entered text as the message.
        WallApi.repost(post.toAttachmentString().toString(), text, group.id, callback = RepostPostCallback(dialog, fragment))
    }
}

class ComplaintCallback(private val fragment: KontaktRecycleFragment2) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)

        if (fragment.context != null) {
            // The exception may be null, and then a generic error message is shown instead.
            val msg = if (e != null) e.toString() else fragment.context?.getString(R.string.an_error_occurred)
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, fragment.getString(R.string.complained), Toast.LENGTH_SHORT).show()
        }
    }
}

class UpdateCollageAction(private val adapter: PostAdapter) {
    operator fun invoke() {
        adapter.notifyDataSetChanged()
    }
}

class RepostVideoCallback(private val dialog: DialogInterface, private val fragment: KontaktRecycleFragment2) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()

        fragment.getVideo()?.reposts_count = result.repostCount
        // The video's likes are overwritten with the like count from the repost response.
        fragment.getVideo()?.likes = result.likesCount

        // The updated counters are applied to the fragment's views before row 0 is redrawn.
        fragment.getVideo()?.let { fragment.mapVideo(it) }

        if ((fragment.getAdapter10()?.itemCount ?: 0) > 0) {
            fragment.getAdapter10()?.notifyItemChanged(0)
        }

        if (fragment.context != null) {
            Toast.makeText(fragment.context, R.string.wall_video_reposted, Toast.LENGTH_SHORT).show()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}

class RepostVideoListener(private val video: Video, private val group: Group, val fragment: KontaktRecycleFragment2) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        WallApi.repost(video.toAttachmentString().toString(), text, group.id, callback = RepostVideoCallback(dialog, fragment))
    }
}

class UpdateCommentCoroutine(
    private val shouldUpdate: Boolean,
    private val old: Int,
    private val new: Int,
    private val comment: Comment,
    private val activity: FragmentActivity,
    private val bubble: Int
) {
    operator fun invoke() {
        // When shouldUpdate is set, the old padding is applied; otherwise the new one is.
        val extra = if (shouldUpdate) old else new
        comment.applyCommentPadding(activity, extra, bubble)
    }
}

class EmojiSelectHandler : EmojiSelectListener {
    override fun onEmojiSelected(emoji: String) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // The transaction is started on the main thread, and its outcome is only logged.
                RealmDatabaseManager.runTransaction(
                    { realm ->
                        realm.saveRecentEmoji(emoji, APIManager.getUserId())
                    },
                    { Log.i("PostFragment", "Success mEmojiListener") },
                    { Log.e("PostFragment", "Error mEmojiListener") }
                )
            }
            // The event is posted on the IO thread once the main-thread block returns. If the
            // transaction finishes asynchronously, the event can arrive before the recent emoji is
            // saved.
            EventBus.getDefault().post(UpdateRecentEmojiEvent())
        }
    }
}
