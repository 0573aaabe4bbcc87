/*
 * Shows one comment thread of a wall post or other item in a recycler list, and lets the user
 * reply, edit, like, report and delete comments from it. Loading goes through loadComments, which
 * is guarded by isLoadingThread and pages by lastCommentId, and it hands results to
 * CommentsResponseHandler. Text submitted from the FlexInputFragment may first add a local
 * placeholder comment. Video, photo and document files are then uploaded one at a time in that
 * order, each finished upload starting the next from its coroutine, and the comment is finally
 * sent or edited through APIManager. The nested callback classes keep a reference to the fragment
 * and change CommentsAdapter items in place when server replies arrive.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import app.settings.BaseRecyclerFragment
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.adapter.PostAdapter
import app.data.PendingList
import upload.UploadListener
import tasks.AbstractTask
import app.util.FileDownloader
import keyboard.InputController
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.SubComment
import ui.callback.Result
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import android.content.Context
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveRecentEmoji
import app.kontakt.extensions.applyCommentPadding
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.alsarex.kontakt.model.MainComment
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import io.realm.Realm
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import input.EmojiSelectListener
import android.view.MenuItem
import android.widget.PopupMenu
import com.alsarex.kontakt.navigation.ThemeUtils
import android.util.DisplayMetrics
import com.vk.sdk.api.model.VKList
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openLikesForObject
import app.util.AppUtils
import app.util.AttachmentSorter
import app.vk.api.LikesApi
import app.vk.api.WallApi
import callbacks.InputListener
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.CommentView
import com.bumptech.glide.Glide
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.Attachment
import outgoing.OutgoingAttachments
import java.lang.ref.WeakReference
import java.util.Date

/**
 * ownerId, sourceType, post and rootComment are fixed in onCreate from the arguments, and every
 * API call below reads them. They must be set before onViewCreated starts the first load.
 */
class TreeCommentsFragment : BaseRecyclerFragment<Comment>() {

    /**
     * Set by loadComments before a request is made, and cleared on failure by
     * WallCommentsCallback. While it is true, loadComments returns without sending anything, so
     * overlapping scroll and refresh triggers produce one request.
     */
    internal var isLoadingThread = false
    internal var inputFragment: FlexInputFragment? = null
    internal var rootComment: Comment? = null
    /**
     * Paging cursor passed to WallApi.getComments. Null asks for the first page, and a refreshing
     * load resets it to null before the request.
     */
    internal var lastCommentId: Int? = null
    internal var ownerId = 0
    /**
     * Object type string sent with comment, like, report, edit and delete calls. It keeps "post"
     * unless a post argument supplies its own post_type.
     */
    internal var sourceType = "post"
    private var post: Post? = null
    private var isAdmin = false
    private var showParent = false

    /**
     * Bundles everything one submit needs across the upload chain. When isEdit is true,
     * replyToCommentId carries the id of the comment being edited, because sendPlainCommentFor
     * passes it to APIManager.editComment. comment is the local placeholder row, or null when none
     * was inserted.
     */
    class CommentSendParams(
        val isEdit: Boolean = false,
        val replyToCommentId: Int = 0,
        val text: String? = "",
        val comment: Comment? = null,
        attachments: Attachments = Attachments(),
        videoFiles: List<File> = emptyList(),
        photoFiles: List<File> = emptyList(),
        docFiles: List<File> = emptyList(),
        videoAttachments: List<Attachment<*>> = emptyList(),
        photoAttachments: List<Attachment<*>> = emptyList(),
        docAttachments: List<Attachment<*>> = emptyList()
    ) : OutgoingAttachments(attachments, videoFiles, photoFiles, docFiles, videoAttachments, photoAttachments, docAttachments)

    /**
     * Resolved on every read. For example, with no post argument and a rootComment whose post_id
     * is 300, it gives 300; with neither argument it gives 0.
     */
    private val itemId: Int
        get() = post?.id ?: rootComment?.post_id ?: 0

    override fun getLayoutResId(): Int = R.layout.fragment_tree_comments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the "comment", "post", "is_admin" and "show_parent" arguments. The flags default
        // to false when they are absent.
        arguments?.let { args ->
            rootComment = args.getParcelable("comment")
            post = args.getParcelable("post")
            isAdmin = args.getBoolean("is_admin", false)
            showParent = args.getBoolean("show_parent", false)
        }
        // Prefers the post's owner, then the root comment's owner, else 0. sourceType only changes
        // when a post is present and its post_type is not null.
        ownerId = post?.owner_id ?: rootComment?.owner_id ?: 0
        sourceType = post?.post_type ?: sourceType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(view.findViewById(R.id.toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // An adapter that already exists means this fragment instance kept its list while the view
        // was recreated. In that case the items are reused and no new load is started.
        val restored = adapter != null
        if (!restored) {
            adapter = CommentsAdapter(Glide.with(this)).apply {
                if (showParent) parentComment = rootComment
                // The adapter only gets weak references. The fragment's own listener fields keep
                // them reachable for as long as the fragment exists.
                commentListener = WeakReference(this@TreeCommentsFragment.commentListener)
                moreListener = WeakReference(this@TreeCommentsFragment.loadMoreListener)
            }
        }
        // A recreated view has a fresh RecyclerView with no adapter, so the kept adapter is
        // attached again here.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }
        // Runs on every view creation, so the child input fragment is rebound to this fragment's
        // submit listener and keyboard controller each time.
        setupInputFragment()
        if (!restored) {
            loadComments(true)
        }
    }

    /**
     * Starts a load and reports the cursor at once, before the request finishes. On a refresh
     * (query null), loadComments has just set lastCommentId to null, so the callback receives "".
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        loadComments(query == null)
        callback?.success(lastCommentId?.toString() ?: "")
    }

    internal fun loadComments(refresh: Boolean) {
        if (isLoadingThread) return
        isLoadingThread = true
        // A refresh drops the cursor so the request starts from the first page again.
        if (refresh) lastCommentId = null
        // Asks for up to 100 comments with up to 10 thread items each, limited to the root
        // comment's thread when one was passed.
        WallApi.getComments(ownerId, itemId, lastCommentId, count = 100, commentId = rootComment?.id, threadItemsCount = 10,
            callback = WallCommentsCallback(CommentsResponseHandler(this, refresh), this))
    }

    internal fun loadCommentPage(commentId: Int, callback: VKApiCallback<VKApiGetCommentsResponse>) {
        WallApi.getCommentAsync(ownerId, commentId, callback)
    }

    /**
     * Each top-level comment goes to CommentFlattener with depth 0 and its position. The collected
     * list is then reversed in place, so whatever was added last ends up first.
     */
    internal fun buildCommentItems(comments: List<Comment>): ArrayList<Parcelable> {
        val flattener = CommentFlattener(ArrayList())
        for (i in comments.indices) {
            flattener.flatten(0, i, comments[i])
        }
        flattener.list.reverse()
        return flattener.list
    }

    internal fun scrollToPosition(position: Int) {
        recyclerView.scrollToPosition(position)
    }

    /**
     * Finds the row by reference identity, not by id, because a placeholder has no server id yet.
     * It writes commentId into that row and refreshes it. Only the first match is changed, and a
     * null comment does nothing.
     */
    internal fun loadRepliesInto(comment: Comment?, adapter: CommentsAdapter, commentId: Int) {
        if (comment == null) return
        for (i in adapter.items.indices) {
            val item = adapter.items[i]
            if (item is Comment && comment === item) {
                item.commentId = commentId
                adapter.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Pads the new comment to the screen width and the photo height dimension, then puts it in the
     * list.
     */
    internal fun insertReply(sendingComment: Comment?, comment: Comment, adapter: CommentsAdapter, commentId: Int) {
        context?.let {
            comment.applyCommentPadding(it, resources.displayMetrics.widthPixels, resources.getDimensionPixelSize(R.dimen.desired_photo_height))
        }
        // Matches either the sending placeholder by identity or an item that already carries the
        // server id, so a reply that arrives twice replaces its row instead of adding a duplicate.
        val index = adapter.items.indexOfFirst { it === sendingComment || (it is Comment && it.id == commentId) }
        if (index >= 0) {
            adapter.items[index] = comment
            adapter.notifyItemChanged(index)
        } else {
            adapter.items.add(comment)
            adapter.notifyItemInserted(adapter.items.size - 1)
        }
        // Always scrolls to the last row, whether the item was replaced or appended.
        scrollToPosition(adapter.items.size - 1)
    }

    /**
     * Matches a plain Comment by id or a SubComment by the id of the comment it wraps. Only the
     * first match is removed, and nothing happens when there is no match or the adapter is not a
     * CommentsAdapter.
     */
    internal fun removeCommentFromList(commentId: Int) {
        val adapter = adapter as? CommentsAdapter ?: return
        val index = adapter.items.indexOfFirst { (it is Comment && it.id == commentId) || (it is SubComment && it.comment.id == commentId) }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    internal fun editComment(comment: Comment) {
        inputFragment?.enterRecordMode(comment.id)
        inputFragment?.setInputText(comment.text)
    }

    /**
     * A first back press closes the add-content panel of the input when it is open. Only a back
     * press with the panel closed finishes the activity.
     */
    fun onBackPressedAction() {
        val input = inputFragment
        if (input != null && input.isAddContentVisible()) {
            input.hideAddContent()
        } else {
            activity?.finish()
        }
    }

    /**
     * Builds the placeholder shown while a comment is being sent, authored by the current user.
     */
    private fun createLocalComment(text: String?, replyToCommentId: Int): Comment {
        return Comment().apply {
            from_id = APIManager.getUserId()
            from = APIManager.getCurrentUser()
            reply_to_comment = replyToCommentId
            text?.let {
                this.text = it
                // The mention map is built only when there is text, after that text has been set.
                createMentionMap()
            }
            // Converts milliseconds to whole seconds, as the server dates are stored. For example,
            // 12_345_678 ms gives 12_345.
            date = Date().time / 1000
            // While isSending is true, liking and deleting this row are refused in onLikeClick and
            // CommentMenuListener.
            isSending = true
        }
    }

    /**
     * Returns true on every path, including the empty-input case, and starts the upload chain
     * without waiting for it.
     */
    private val editorSubmitListener = InputListener { data, attachments, isEdit, targetId, _, uploadListener ->
        if (data.isEmpty() && attachments.isEmpty()) {
            return@InputListener true
        }
        val text = data.toString().trim()
        val documentAtts = Attachments()
        val videoFiles = ArrayList<File>()
        val photoFiles = ArrayList<File>()
        val docFiles = ArrayList<File>()
        val videoAtts = ArrayList<Attachment<*>>()
        val photoAtts = ArrayList<Attachment<*>>()
        val docAtts = ArrayList<Attachment<*>>()
        // Splits the raw attachments into document attachments and per-kind file and attachment
        // lists. The matching file and attachment lists are indexed together during uploads.
        AttachmentSorter.collectAttachments(context, attachments, documentAtts, videoFiles, photoFiles, docFiles,
            videoAtts, photoAtts, docAtts, VKList<Link>(), null)
        // An edit keeps targetId as the edited comment's id. A new comment replies to targetId
        // when it is non-zero, else to the root comment, else to 0. For example, targetId 0 with a
        // root comment id of 55 gives 55.
        val replyTo = if (isEdit) targetId else targetId.takeIf { it != 0 } ?: rootComment?.id ?: 0
        var newComment: Comment? = null
        // A placeholder is inserted only for new comments without attachments, so edits and
        // comments with attachments show nothing until the server answers.
        if (!isEdit && attachments.isEmpty()) {
            newComment = createLocalComment(text, replyTo)
            (adapter as? CommentsAdapter)?.let { adapter ->
                context?.let { newComment.applyCommentPadding(it, resources.displayMetrics.widthPixels, resources.getDimensionPixelSize(R.dimen.desired_photo_height)) }
                adapter.items.add(newComment)
                adapter.notifyItemInserted(adapter.items.size - 1)
                scrollToPosition(adapter.items.size - 1)
            }
        }
        val params = CommentSendParams(isEdit, replyTo, text, newComment, documentAtts, videoFiles, photoFiles, docFiles, videoAtts, photoAtts, docAtts)
        // Videos start the chain when present. Otherwise it moves straight on to photos, documents
        // or the final send.
        if (videoFiles.isNotEmpty()) {
            uploadVideos(videoFiles[0], params, uploadListener, AtomicInteger(0))
        } else {
            uploadPhotosOrDocs(params, uploadListener)
        }
        true
    }

    // Videos go first, then photos, then documents, the order getProgress counts them in
    private fun uploadPhotosOrDocs(params: CommentSendParams, listener: UploadListener?) {
        // The index starts at 0 for each kind, and the upload functions advance it as each file
        // finishes.
        if (params.photoFiles.isNotEmpty()) {
            uploadPhotos(params.photoFiles[0], params, listener, AtomicInteger(0))
        } else {
            uploadDocsOrSend(params, listener)
        }
    }

    private fun uploadDocsOrSend(params: CommentSendParams, listener: UploadListener?) {
        if (params.docFiles.isNotEmpty()) {
            uploadDocs(params.docFiles[0], params, listener, AtomicInteger(0))
        } else {
            sendPlainCommentFor(params, listener)
        }
    }

    /**
     * Final step of every submit once all uploads are done. The success and failure of the request
     * are reported to the same UploadListener that received the upload progress.
     */
    internal fun sendPlainCommentFor(params: CommentSendParams, listener: UploadListener?) {
        if (params.isEdit) {
            // For an edit, replyToCommentId is passed as the id of the comment to change. On
            // success the whole list is reloaded from the first page.
            APIManager.editComment(ownerId, params.replyToCommentId, params.text, params.attachments, sourceType, object : APIManager.ActionCallback() {
                override fun onSuccess() {
                    listener?.onSuccess()
                    loadComments(true)
                }

                override fun onError(e: VKApiExecutionException?) {
                    listener?.onError()
                }
            })
        } else {
            // New comments go through CommentSendCallback, which receives the text so it can be
            // put back into the input if sending fails.
            APIManager.sendComment(params.text, params.attachments, itemId, ownerId, params.replyToCommentId, sourceType,
                accessKey = null, callback = CommentSendCallback(this, params.comment, listener, params.text ?: ""))
        }
    }

    /**
     * Called after each successful document upload. It marks that document as complete and reports
     * the overall progress, then either sends the comment or uploads the next file. With 3
     * documents, indexes 0 and 1 move on, and index 2 equals size - 1 and triggers the send.
     */
    private fun uploadNext(listener: UploadListener?, params: CommentSendParams, index: AtomicInteger) {
        listener?.onAttachmentProgress(params.docAttachments[index.get()], 1f)
        listener?.onProgress(params.getProgress(index.get(), "doc"))
        if (params.docFiles.size - 1 == index.get()) {
            sendPlainCommentFor(params, listener)
        } else {
            uploadDocs(params.docFiles[index.incrementAndGet()], params, listener, index)
        }
    }

    /**
     * Returns without binding anything when the fragment has no context, and inputFragment then
     * stays as it was.
     */
    private fun setupInputFragment() {
        val context = context ?: return
        // Reuses the child fragment that the fragment manager restored, so recreation does not
        // stack a second input.
        var input = childFragmentManager.findFragmentById(R.id.message_input) as? FlexInputFragment
        if (input == null) {
            input = FlexInputFragment()
            // commitNow attaches the child synchronously, so the setters below run on a fragment
            // that is already added.
            childFragmentManager.beginTransaction().add(R.id.message_input, input).commitNow()
        }
        input.setAccentColor(context.getSelectedColor())
        input.setMessageSender(editorSubmitListener)
        input.setInputController(KeyboardCallback(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager, this))
        inputFragment = input
    }

    /**
     * Paging from the adapter always appends. It never resets the cursor.
     */
    private val loadMoreListener: PostAdapter.LoadMoreListener = object : PostAdapter.LoadMoreListener {
        override fun onLoadMore() {
            loadComments(false)
        }
    }

    private val commentListener: CommentView.CommentActionListener = object : CommentView.CommentActionListener {
        override fun onMoreClick(view: View, comment: Comment, moreFlag: Boolean, photoColumns: Int) {
            PopupMenu(view.context, view).apply {
                inflate(R.menu.comment_menu)
                // Edit is offered only for the user's own comments posted within the last 86400
                // seconds (24 hours) that are not just a sticker.
                menu?.findItem(R.id.more_edit)?.setVisible(comment.from_id == APIManager.getUserId() && !AppUtils.isOlderThanSeconds(comment.date, 86400L) && !comment.containsOnlySticker())
                // Delete is offered for the user's own comments, or for any comment when the
                // is_admin argument was true.
                menu?.findItem(R.id.more_delete)?.setVisible(comment.from_id == APIManager.getUserId() || isAdmin)
                setOnMenuItemClickListener(CommentMenuListener(this@TreeCommentsFragment, view, comment, view.context))
            }.show()
        }

        override fun onReplyClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?) {
            // A user author gives their first name, a group gives its name, and anything else
            // gives an empty name.
            val name = (comment.from as? User)?.first_name ?: (comment.from as? Group)?.name ?: ""
            inputFragment?.setReplyPreview(view, "", name, comment.text, comment.id, ownerId, sourceType)
        }

        override fun onLikeClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?) {
            // Sends the opposite of the current user_likes flag, so one tap adds a like and the
            // next removes it. Rows that are still sending or that failed to send have no server
            // id to like.
            if (!comment.isSending && !comment.isFailedSending) {
                LikesApi.addOrDeleteLike(!comment.user_likes, sourceType, true, comment.id, ownerId, "", LikeCommentCallback(comment, this@TreeCommentsFragment))
            } else {
                Toast.makeText(context, R.string.comment_cant_like, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Forwards a successful response to the lambda. A failure is only shown as a toast, and only
     * while the fragment still has a context.
     */
    class CommentsCallback(private val callback: (VKApiGetCommentsResponse) -> Unit, private val fragment: TreeCommentsFragment):
            VKApiCallback<VKApiGetCommentsResponse> {
        override fun success(result: VKApiGetCommentsResponse) {
            callback(result)
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let {
                Toast.makeText(it, error.errorMsg ?: "error VKWall.getComment", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Passes a successful response to the handler lambda. Whatever the lambda does decides when a
     * successful load ends.
     */
    class WallCommentsCallback(private val callback: (WallTreeCommentsResponse) -> Unit, private val fragment: TreeCommentsFragment):
            VKApiCallback<WallTreeCommentsResponse> {
        override fun success(result: WallTreeCommentsResponse) {
            callback(result)
        }

        override fun fail(error: VKApiExecutionException) {
            // Clears the guard so a later scroll or refresh can request again. Without this, one
            // failed request would block all further loading.
            fragment.isLoadingThread = false
        }
    }

    /**
     * Fills in the replied-to author for rows that have a reply_to_user id but no resolved object
     * yet, whether the row is a Comment or wraps one as a SubComment.
     */
    class UsersGroupsCallback(private val adapter: CommentsAdapter) : VKApiCallback<KontactUsersGroupsResponse> {
        override fun success(result: KontactUsersGroupsResponse) {
            val list = ArrayList<Int>()
            adapter.items.forEachIndexed { i, any ->
                if (any is Comment && any.reply_to_user != 0 && any.replyToUser == null) {
                    // A positive id looks in the users map and a negative id looks in the groups
                    // map with the sign removed. For example, -42 reads groups[42].
                    any.replyToUser =
                            if (any.reply_to_user > 0) result.users[any.reply_to_user]
                            else if (any.reply_to_user < 0) result.groups[-any.reply_to_user]
                            else null
                    list.add(i)
                }
                else if (any is SubComment) {
                    val item = any.comment
                    if (item.reply_to_user != 0 && item.replyToUser == null) {
                        item.replyToUser =
                                if (item.reply_to_user > 0) result.users[item.reply_to_user]
                                else if (item.reply_to_user < 0) result.groups[-item.reply_to_user]
                                else null
                        list.add(i)
                    }
                }
            }
            // Rows are refreshed after the loop, and only those whose author was resolved here.
            list.forEach {
                adapter.notifyItemChanged(it)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            Log.e("TreeCommentsFragment", error.errorMsg ?: "error getUsersAndGroupsById")
        }
    }

    /**
     * Resetting the task empties the shared PendingList.pending collection.
     */
    class CacheClearingTask: AbstractTask() {
        override fun reset() {
            PendingList.pending.clear()
        }
    }

    class KeyboardCallback(private val manager: InputMethodManager, private val fragment: TreeCommentsFragment)
        : InputController {
        /**
         * A null field is ignored, and no keyboard is requested.
         */
        override fun showKeyboard(editText: EditText?) {
            if(editText == null) return
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        override fun hideKeyboard() {
            // The window token comes from the input fragment's view. If that view does not exist,
            // the token passed is null.
            manager.hideSoftInputFromWindow(fragment.inputFragment?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private suspend fun restoreComment(comment: Comment) {
        coroutineScope {
            // Round trip through the IO dispatcher before the adapter is updated
            val task = async(Dispatchers.IO) {
                context?.let { }
            }
            task.await()
            (adapter as? CommentsAdapter)?.let { adapter ->
                var index = -1
                // The loop does not stop at the first match, so when several rows qualify, the
                // last DeletedComment with this id is the one restored.
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    // Restoring replaces the DeletedComment placeholder with the Comment it wraps,
                    // at the same position.
                    if (item is DeletedComment && item.comment.id == comment.id) {
                        index = i
                    }
                }
                if (index >= 0) {
                    val item = adapter.items[index]
                    if (item is DeletedComment) {
                        adapter.items[index] = item.comment
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    private suspend fun restoreSubComment(comment: SubComment) {
        coroutineScope {
            // Round trip through the IO dispatcher before the adapter is updated
            val task = async(Dispatchers.IO) {
                context?.let { }
            }
            task.await()
            (adapter as? CommentsAdapter)?.let { adapter ->
                var index = -1
                // As in restoreComment, the last DeletedSubComment with a matching id wins and is
                // swapped back to its wrapped SubComment.
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    if (item is DeletedSubComment && item.comment.id == comment.id) {
                        index = i
                    }
                }
                if (index >= 0) {
                    val item = adapter.items[index]
                    if (item is DeletedSubComment) {
                        adapter.items[index] = item.comment
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Downloads the sticker image, uploads it as a photo and sends a comment whose only attachment
     * is that photo.
     */
    private suspend fun sendKontactSticker(sticker: KSticker, listener: UploadListener? = null, reply_to_comment_id: Int? = null) {
        val ext = sticker.originalUri?.let {
            // Takes the text after the last '/' as the file suffix. For "a/b/c.png", lastIndexOf
            // gives 3, so it starts at 4 and yields "c.png". A URI with no '/' is used whole.
            return@let it.substring(minOf(it.lastIndexOf('/') + 1, it.lastIndex))
        }
        // The download runs on the IO dispatcher. A null file ends the send quietly, without
        // telling the listener.
        val file = withContext(Dispatchers.IO) {
            FileDownloader.downloadFile(context, sticker.originalUri, "sticker${sticker.id}$ext")
        } ?: return

        val stickerImage = VKPhotosUpload(
            file,
            file.name,
            progressListener = UploadProgressListener(listener),
            dispatcher = Dispatchers.IO
        ).execute()

        // The local copy is deleted after the upload whether it succeeded or failed.
        file.delete()
        when(stickerImage) {
            is Result.Failure -> listener?.onError()
            is Result.Success -> {
                val attachments = Attachments().apply {
                    add(stickerImage.result)
                }
                // The reply target falls back to the root comment, then to 0, as for typed
                // comments.
                val id = reply_to_comment_id ?: rootComment?.id ?: 0
                sendPlainCommentFor(CommentSendParams(replyToCommentId = id, attachments = attachments), listener)
            }
        }
    }

    class UploadProgressListener(private val listener: UploadListener?): VKApiProgressListener {
        override fun onProgress(uploaded: Int, length: Int) {
            // Converts byte counts to a fraction. For example, 512 of 2048 gives 0.25.
            listener?.onProgress(uploaded.toFloat() / length.toFloat())
        }
    }


    /**
     * The Realm write runs on IO. The event that refreshes recent-emoji views is posted on the
     * main thread once that block returns.
     */
    private val mEmojiListener = object : EmojiSelectListener {
        override fun onEmojiSelected(emoji: String) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction(
                        Realm.Transaction { realm ->
                            realm.saveRecentEmoji(emoji, APIManager.getUserId())
                        },
                        { Log.i("TreeCommentsFragment", "Success mEmojiListener") },
                        { _: Throwable -> Log.e("TreeCommentsFragment", "Error mEmojiListener") }
                    )
                }
                EventBus.getDefault().post(UpdateRecentEmojiEvent())
            }
        }
    }

    /**
     * Pads the comment on the IO dispatcher, then writes the server id into the matching row on
     * the main thread, so the adapter is only touched from Main.
     */
    private fun updateCommentId(comment: Comment, commentId: Int, ownerId: Int, itemId: Int) {
        (adapter as? CommentsAdapter)?.let { adapter ->
            CoroutineScope(Dispatchers.Main).launch {
                val task = async(Dispatchers.IO) {
                    context?.let { comment.applyCommentPadding(it, ownerId, itemId) }
                }
                task.await()

                // Only the very same comment instance gets the new id
                for (i in adapter.items.indices) {
                    val item = adapter.items[i] as Parcelable
                    if (item is Comment && comment === item) {
                        item.commentId = commentId
                        adapter.notifyItemChanged(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Uploads one document on IO and adds every saved object in the response to the shared
     * results: documents, audio messages and graffiti. uploadNext then decides what comes next.
     */
    private fun uploadDocs(docFile: File,
                           holder: CommentSendParams,
                           listener: UploadListener?,
                           index: AtomicInteger) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = VKDocsUpload(docFile, docFile.name,
                dispatcher = Dispatchers.IO,
                progressListener = DocsUploadProgressListener(listener, holder, index),
                uploadType = VKDocsUpload.TYPE_WALL)
                .execute()
            if (result is Result.Success) {
                // The success value is cast to DocsSaveResponse, the type a wall document upload
                // gives here.
                val response = result.result as DocsSaveResponse
                for (doc in response.docs) {
                    holder.results.add(doc)
                }
                for (message in response.audioMessages) {
                    holder.results.add(message)
                }
                for (graffiti in response.graffities) {
                    holder.results.add(graffiti)
                }
            } else {
                listener?.onError()
                return@launch
            }
            // This runs only after a successful upload; a failed file reports an error and stops
            // the queue.
            uploadNext(listener, holder, index)
        }
    }

    // A failed video or photo stops the send with an error, as a failed document does
    private fun uploadVideos(videoFile: File,
                             holder: CommentSendParams,
                             listener: UploadListener?,
                             index: AtomicInteger) {
        // A successful upload returns only the video id. The Video added to the results is owned
        // by the current user, so it can be attached to the comment.
        CoroutineScope(Dispatchers.Main).launch {
            val result = VKVideoUpload(videoFile, Dispatchers.IO, AttachmentProgressReporter(listener, holder.videoAttachments, index))
                .execute()
            if (result is Result.Success) {
                holder.results.add(Video().apply {
                    owner_id = APIManager.getUserId()
                    id = result.result
                })
            } else {
                listener?.onError()
                return@launch
            }
            // Marks the current video as complete and reports the overall progress, counting
            // videos first.
            listener?.onAttachmentProgress(holder.videoAttachments[index.get()], 1f)
            listener?.onProgress(holder.getProgress(index.get(), "video"))
            // The last video hands over to photos. Any earlier one advances the shared index and
            // uploads the next file. For 2 videos, index 0 continues and index 1 hands over.
            if (holder.videoFiles.size - 1 == index.get()) {
                uploadPhotosOrDocs(holder, listener)
            } else {
                uploadVideos(holder.videoFiles[index.incrementAndGet()], holder, listener, index)
            }
        }
    }

    /**
     * Mirrors uploadVideos for photos. Each uploaded photo is added to results, and after the last
     * one the chain moves on to documents or the final send.
     */
    private fun uploadPhotos(photoFile: File,
                             holder: CommentSendParams,
                             listener: UploadListener?,
                             index: AtomicInteger) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = VKPhotosUpload(photoFile, photoFile.name,
                dispatcher = Dispatchers.IO,
                progressListener = MediaUploadProgressListener(listener, holder, index))
                .execute()
            if (result is Result.Success) {
                holder.results.add(result.result)
            } else {
                listener?.onError()
                return@launch
            }
            listener?.onAttachmentProgress(holder.photoAttachments[index.get()], 1f)
            listener?.onProgress(holder.getProgress(index.get(), "photo"))
            if (holder.photoFiles.size - 1 == index.get()) {
                uploadDocsOrSend(holder, listener)
            } else {
                uploadPhotos(holder.photoFiles[index.incrementAndGet()], holder, listener, index)
            }
        }
    }

    /**
     * Applies the server's like count and flips the local flag on the same Comment object that was
     * tapped, then refreshes its row.
     */
    class LikeCommentCallback(private val comment: Comment,
                              private val fragment: TreeCommentsFragment) : VKApiCallback<VKApiLikesResponse> {

        override fun success(result: VKApiLikesResponse) {
            comment.likes = result.likes
            comment.user_likes = !comment.user_likes
            // After a successful toggle the comment is treated as likeable again.
            comment.can_like = true

            (fragment.adapter as? CommentsAdapter)?.let { adapter ->
                var index = -1
                // Top-level comments are stored wrapped in MainComment
                var isMainDataType = true
                val items = adapter.items
                for (i in items.indices) {
                    val comment = items[i] as Parcelable
                    if (comment is Comment && comment.id == this.comment.id) {
                        index = i
                        isMainDataType = false
                        break
                    } else if (comment is MainComment && comment.id == this.comment.id) {
                        index = i
                        break
                    }
                }

                if (index >= 0) {
                    // The row keeps its original form. A match found as a MainComment is wrapped
                    // again with 0 as its first argument, and a plain Comment is stored directly.
                    adapter.items[index] = if (isMainDataType) MainComment(0, this.comment) else this.comment
                     adapter.notifyItemChanged(index)
                }
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let {
                Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reports the result of a complaint with a toast. The toast appears only while the view that
     * opened the menu is still attached to a context.
     */
    class ComplaintCallback(private val view: View?,
                            private val context: Context,
                            private val fragment: TreeCommentsFragment) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            // The base class handling runs before the toast, on every error.
            super.onError(e)
            if (view?.context != null) {
                Toast.makeText(context,
                    e?.toString() ?: fragment.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        override fun onSuccess() {
            if (view?.context != null) {
                Toast.makeText(context, fragment.getString(R.string.complained), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    class DeleteCommentCallback(private val fragment: TreeCommentsFragment,
                                private val comment: Comment,
                                private val view: View?) : VKApiCallback<Boolean> {

        /**
         * A false result from the server leaves the list unchanged and is only logged. A true
         * result removes the row.
         */
        override fun success(result: Boolean) {
            if (result) {
                if ((fragment.adapter as? CommentsAdapter) != null) {
                    fragment.removeCommentFromList(comment.id)
                }
            } else {
                Log.e("TreeCommentsFragment", "deleteComment failed")
            }
        }

        override fun fail(error: VKApiExecutionException) {
            view?.context?.let {
                Toast.makeText(it,
                    error.message ?: it.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Reads the shared index on every callback, so progress always goes to the document being
     * uploaded at that moment, as uploadNext advances the same counter.
     */
    class DocsUploadProgressListener(private val listener: UploadListener?,
                                     private val holder: CommentSendParams,
                                     private val index: AtomicInteger) : VKApiProgressListener {

        override fun onProgress(progress: Int, total: Int) {
            listener?.onAttachmentProgress(holder.docAttachments[index.get()], progress.toFloat() / total)
        }
    }

    /**
     * Same as the document listener, but it reports against photoAttachments, the list
     * uploadPhotos advances through.
     */
    class MediaUploadProgressListener(private val listener: UploadListener?,
                                      private val holder: CommentSendParams,
                                      private val index: AtomicInteger) : VKApiProgressListener {

        override fun onProgress(progress: Int, total: Int) {
            listener?.onAttachmentProgress(holder.photoAttachments[index.get()], progress.toFloat() / total)
        }
    }


    /**
     * Handles the comment popup menu: edit, eight complaint types, viewing likes, and delete.
     */
    internal class CommentMenuListener(val fragment: TreeCommentsFragment, val view: View?, val comment: Comment, val context: Context): PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.more_edit -> {
                    fragment.editComment(comment)
                }
                R.id.action_complain_extrimism,
                R.id.action_complain_child_porno,
                R.id.action_complain_drugs_propaganda,
                R.id.action_complain_spam,
                R.id.action_complain_suicide,
                R.id.action_complain_material_for_adults,
                R.id.action_complain_violence,
                R.id.action_complain_insult -> {
                    // type: 0 - spam; 1 - child porno; 2 - extremism; 3 - violence; 4 - drug propaganda; 5 - adult material; 6 - insult; 8 - suicide
                    val reason: Int = when (item.itemId) {
                        R.id.action_complain_spam -> 0
                        R.id.action_complain_child_porno -> 1
                        R.id.action_complain_extrimism -> 2
                        R.id.action_complain_violence -> 3
                        R.id.action_complain_drugs_propaganda -> 4
                        R.id.action_complain_material_for_adults -> 5
                        R.id.action_complain_insult -> 6
                        R.id.action_complain_suicide -> 8
                        else -> return false
                    }
                    // Sends the mapped reason code with the fragment's owner and type. The result
                    // is shown by ComplaintCallback.
                    APIManager
                        .reportComment(fragment.ownerId, comment.id, fragment.sourceType, reason, ComplaintCallback(view, context, fragment))
                }
                R.id.more_who_liked -> {
                    view?.context?.run {
                        openLikesForObject(comment = comment, type = fragment.sourceType, repostsOnly = false)
                    }
                }
                R.id.more_delete -> {
                    // Rows still sending or that failed to send exist only locally, so deletion is
                    // refused with a toast.
                    if (!comment.isSending && !comment.isFailedSending) {
                        APIManager
                            .deleteComment(fragment.ownerId, comment.id, fragment.sourceType, DeleteCommentCallback(fragment, comment, view))
                    } else {
                        Toast.makeText(context, R.string.comment_cant_delete, Toast.LENGTH_SHORT).show()
                    }
                }
                else -> return false
            }
            return false
        }

    }

    /**
     * Finishes a new comment send. comment is the placeholder row, or null when the comment had
     * attachments. progress is the input's upload listener, and text is restored into the input on
     * failure.
     */
    class CommentSendCallback(val fragment: TreeCommentsFragment, val comment: Comment?, val progress: UploadListener?, val text: String): VKApiCallback<Int> {
        override fun success(response: Int) {
            val adapter = fragment.adapter as? CommentsAdapter

            // Clearing both flags lets the placeholder be liked and deleted like any other row.
            comment?.isSending = false
            comment?.isFailedSending = false

            if (adapter != null) {
                // The placeholder gets the server id first. Then the comment is fetched back by
                // that id, and SentCommentReloadCallback receives the result.
                fragment.loadRepliesInto(comment, adapter, response)
                fragment.loadCommentPage(response, SentCommentReloadCallback(this, adapter, response))
            }

            progress?.onSuccess()
        }

        override fun fail(error: VKApiExecutionException) {
            progress?.onError()

            // The row stays in the list, marked as failed, and only that row is redrawn, found by
            // identity. With no placeholder, nothing is redrawn.
            comment?.isSending = false
            comment?.isFailedSending = true

            (fragment.adapter as? CommentsAdapter)?.let { adapter ->
                val index = adapter.items.indexOfFirst { comment != null && it === comment }
                if (index >= 0) adapter.notifyItemChanged(index)
            }

            val input = fragment.inputFragment

            if (input != null) {
                // Puts the unsent text back into the input so the user can retry.
                input.setInputText(text)
            }

            val context = fragment.getContext()
            if (context != null) {
                var message = error.message
                if (message == null)
                    message = fragment.getContext()?.getString(R.string.an_error_occurred)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Walks each comment's thread_items depth-first. It pads every reply and records the authors
     * being replied to into the caller's userIds and groupIds lists.
     */
    internal class CommentTreeWalker(private val context: Context,
                            handler: CommentsResponseHandler,
                            metrics: DisplayMetrics,
                            private val sourceType: Int,
                            private val userIds: ArrayList<Int>,
                            private val groupIds: ArrayList<Int>,
                            response: VKList<*>): (Int, Comment, Int)->Unit {

        // Prepares all replies recursively and collects the user and group ids they reply to
        fun processThread(i: Int, comment: Comment, width: Int) {
            for (reply in comment.thread_items) {
                reply.applyCommentPadding(context, width, sourceType)

                // A positive reply_to_user goes to userIds, and a negative one goes to groupIds
                // with the sign removed. 0 adds nothing.
                if (reply.reply_to_user > 0)
                    userIds.add(reply.reply_to_user)
                else if (reply.reply_to_user < 0)
                    groupIds.add(-reply.reply_to_user)

                // Recurses with the depth raised by one, so nested replies at any level are
                // handled as well.
                processThread(i + 1, reply, width)
            }
        }

        /**
         * Function form of processThread, taking the depth, the comment and the width.
         */
        override fun invoke(p1: Int, p2: Comment, p3: Int) {
            processThread(p1, p2, p3)
        }

    }

    /**
     * Controller for showing/hiding the soft keyboard.
     */
    class SoftInputController(
        private val imm: InputMethodManager,
        private val fragment: TreeCommentsFragment
    ) : InputController {
        /**
         * A null field returns at once. Otherwise the keyboard is requested with SHOW_IMPLICIT.
         */
        override fun showKeyboard(v: EditText?) {
            v ?: return
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * The token comes from the input fragment's view, and it is null when that view is gone.
         */
        override fun hideKeyboard() {
            imm.hideSoftInputFromWindow(fragment.inputFragment?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
