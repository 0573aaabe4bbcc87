/*
 * Shows the comments of one group discussion-board topic in a paged RecyclerView and lets the user
 * post, edit, like, delete and reply to them through a FlexInputFragment. onViewCreated reads the
 * group, topic, title, closed and admin arguments, loads the topic header, builds or reuses a
 * CommentListAdapter and wires scroll, swipe and input listeners, while pages arrive through the
 * overridden requestPage. Sending runs from editorSubmitListener to sendCommentWithAttachments,
 * which either posts at once through sendPlainComment or first chains video, photo and document
 * uploads, each adding server results to a CommentDraft. After a post succeeds, the local
 * placeholder receives its server id, or the new comment is fetched by id and merged in through
 * TopicCommentsCallback and CommentRefresher. isReversed is shared by paging, layout, the FAB and
 * insert positions, so toggling it reconfigures the layout and reloads the list.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.settings.BaseRecyclerFragment
import callbacks.InputListener
import callbacks.InputTextListener
import callbacks.MediaListener
import callbacks.TextListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.SuggestStickerInfo
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.ToolbarEditView
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiTopicsResponse
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.Attachment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import dialogs.DialogHelper
import app.emoji.EmojiStickerPagerFragment
import app.kontakt.extensions.applyCommentPadding
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.attachmentTabs
import app.kontakt.extensions.getPaidStickerPacks
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isFastSendEnabled
import app.kontakt.extensions.isSuggestionsEnabled
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.openLikesForObject
import app.kontakt.extensions.showAttachmentFragment
import app.kontakt.extensions.showStickersPack
import app.kontakt.extensions.addAttachmentsToInput
import app.kontakt.extensions.tintButton
import billing.FeatureFlags
import files.FileUploadHandlerStub
import app.res.ChatHost
import attachments.AttachmentAdapter
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import outgoing.OutgoingAttachments
import progress.LoadingDialog
import app.vk.api.BoardApi
import app.vk.api.LikesApi
import sending.AfterSendListener
import input.EmojiSelectListener
import upload.UploadListener
import app.adapter.StickerSuggestAdapter
import app.suggest.SuggestStickerHandler
import swipe.ReplySwipeCallback
import swipe.SwipeButtonsActions
import app.util.AppUtils
import app.util.AttachmentSorter
import app.chat.recentStickersCoroutine
import android.util.Log
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiProgressListener
import com.vk.sdk.api.model.VKApiVideo
import kotlinx.coroutines.async
import ui.callback.Result as SyncResponse
import ui.callback.EndlessScrollListener

/**
 * Acts as the chat host, the toolbar's edit listener and the input's after-send listener at once.
 * Because onCreate sets retainInstance, fields such as the adapter, groupId and isReversed outlive
 * a configuration change, and onViewCreated uses a non-null adapter to tell a restored view from a
 * fresh one.
 */
class BoardFragment : BaseRecyclerFragment<User>(), ChatHost, ToolbarEditView.EditListener, AfterSendListener {

    /**
     * Positive group id read from the arguments. Calls that take an owner id, such as the
     * adapter's ownerId, likes and reply previews, get its negation, so group 123 becomes owner
     * -123.
     */
    internal var groupId = 0
    /**
     * Topic within groupId; together they address every board request in this fragment.
     */
    internal var topicId = 0
    /**
     * Chooses list order. When false, new comments are put at index 0 and the layout is reversed
     * so index 0 sits at the bottom; when true, index 0 is at the top, pages are merged by date
     * and fetched comments are appended at the end.
     */
    private var isReversed = false
    /**
     * Passed to the adapter and used to show the delete item for comments written by others.
     */
    private var isAdmin = false
    private var adminLevel = 0
    /**
     * Initial value comes from the arguments and is replaced by the server value once loadTopic
     * succeeds; it only drives the closed banner.
     */
    private var isClosed = false

    /**
     * Refreshed from APIManager before each send and used as the author of local placeholder
     * comments, so the placeholder shows the sender's name before the server answers.
     */
    private var currentUser: User? = null
    /**
     * Set to the first topic returned by loadTopic.
     */
    private var topic: Topic? = null

    /**
     * Bound in onCreateView; every later method assumes it is initialized, so none of them may run
     * before the view exists.
     */
    private lateinit var mToolbar: ToolbarEditView
    private lateinit var mClosedView: TextView
    private lateinit var mFabMove: FloatingActionButton
    /**
     * Set at the end of setupInputFragment; the sticker and text listeners look it up again by id
     * when it is still null.
     */
    internal var inputFragment: FlexInputFragment? = null

    /**
     * Empty on a fresh instance because arguments are read only in onViewCreated; later filled
     * from the arguments or from the loaded topic.
     */
    private var title = ""

    /**
     * init in onViewCreated binds it to the suggestion list views; its adapter is set only on a
     * fresh setup, so a retained instance keeps the adapter from before.
     */
    private var stickerSuggestHelper = SuggestStickerHandler()

    /**
     * Layout inflated by the base class; it must contain the toolbar, closed, fab_move,
     * message_input and sticker suggestion views looked up below.
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_board
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu supplies the reorder action handled in onOptionsItemSelected.
        setHasOptionsMenu(true)
        // Keeps this instance and its loaded adapter across configuration changes, so the list is
        // not fetched again after a rotation.
        retainInstance = true
    }

    /**
     * Binds the toolbar and FAB right after the base class inflates the layout, before arguments
     * are read, so only state kept on a retained instance can be applied here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        mToolbar = view.findViewById(R.id.toolbar)
        mClosedView = view.findViewById(R.id.closed)
        mFabMove = view.findViewById(R.id.fab_move)
        (activity as? AppCompatActivity)?.setSupportActionBar(mToolbar)
        mToolbar.listener = this
        // Only a retained instance has a title at this point; on a fresh instance the text is set
        // later in onViewCreated.
        if (title.isNotEmpty()) {
            mToolbar.setText(title)
        }
        // A toolbar left in edit mode keeps Up disabled, so pressing it cannot finish the activity
        // while a comment is being edited.
        if (mToolbar.isEditMode()) {
            disableHomeButton()
            if (mToolbar.isEditMode()) {
                mToolbar.enterEditMode()
            }
        } else {
            enableHomeButton()
        }
        return view
    }

    /**
     * Order matters here: arguments are read first, because showClosedState, the adapter setup and
     * requestPage all depend on groupId, topicId, isClosed and the admin values.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read arguments
        if (arguments != null) {
            val args = arguments as Bundle
            // Each key is read only when present, so a missing key keeps the field's current
            // value, which on a retained instance is the value from before.
            if (args.containsKey("com.alsarex.kontakt.activity.BoardActivity.group_id")) {
                groupId = args.getInt("com.alsarex.kontakt.activity.BoardActivity.group_id")
            }
            if (args.containsKey("com.alsarex.kontakt.activity.BoardActivity.topic_id")) {
                topicId = args.getInt("com.alsarex.kontakt.activity.BoardActivity.topic_id")
            }
            if (args.containsKey("com.alsarex.kontakt.activity.BoardActivity.title")) {
                // A null string falls back to the current title instead of clearing it.
                title = args.getString("com.alsarex.kontakt.activity.BoardActivity.title") ?: title
            }
            if (args.containsKey("com.alsarex.kontakt.activity.BoardActivity.closed")) {
                isClosed = args.getBoolean("com.alsarex.kontakt.activity.BoardActivity.closed", false)
            }
            if (args.containsKey("is_admin")) {
                isAdmin = args.getBoolean("is_admin", false)
            }
            if (args.containsKey("admin_level")) {
                adminLevel = args.getInt("admin_level", 0)
            }
        }
        (activity as? AppCompatActivity)?.run {
            // The action bar title is blanked so only the toolbar's own text shows the topic name.
            setSupportActionBar(mToolbar)
            // Enable the Up button
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = ""
            // Toolbar
            mToolbar.setText(this@BoardFragment.title)
        }
        // Colors come from the user's selected theme color; onResume applies them again in case
        // they changed while paused.
        context?.let {
            it.applyAppBarColor(toolbar = mToolbar)
            it.tintButton(mFabMove)
        }
        mToolbar.listener = this
        if (mToolbar.isEditMode()) {
            disableHomeButton()
            if (mToolbar.isEditMode()) {
                mToolbar.enterEditMode()
            }
        } else {
            enableHomeButton()
        }
        // Closed status
        currentUser = APIManager.getCurrentUser()
        // Shows the banner from the argument value until loadTopic brings the server's value.
        showClosedState(isClosed)
        // Setup Widgets
        listenerRef = WeakReference(this)
        // Must run before the first page is laid out, or the first page would be drawn in the
        // wrong direction.
        applyReverseLayout()
        // Setup loading
        var restored = false
        // The adapter is null only on a fresh instance. A retained one keeps its adapter and
        // items, so neither loadTopic nor refresh runs, and restored also makes setupInputFragment
        // skip its one-time adapter setup.
        if (adapter == null) {
            loadTopic()
            adapter = CommentListAdapter(0, Glide.with(this))
        } else {
            restored = true
        }
        val topicAdapter = adapter as CommentListAdapter
        // The listeners are fields of this fragment, so these weak references stay valid for as
        // long as the fragment lives and do not let the adapter keep the fragment alive.
        topicAdapter.setPhotoListener(WeakReference(postListener))
        topicAdapter.setVideoListener(WeakReference(videoListener))
        topicAdapter.setAttachmentActionListener(WeakReference(documentListener))
        topicAdapter.setCommentListener(WeakReference(commentListener))
        topicAdapter.setLoadMoreListener(WeakReference(loadMoreListener))
        // Compared with comment authors inside the adapter.
        topicAdapter.currentId = APIManager.getUserId()
        // Groups are owners with negative ids, so group 42 becomes -42.
        topicAdapter.ownerId = -groupId
        topicAdapter.setAdminRights(isAdmin)
        topicAdapter.setAdminLevel(adminLevel)
        context?.let {
            val displayMetrics = it.resources.displayMetrics
            // The horizontal margin is counted twice, once for each side: with a 16 px margin the
            // value is 32, and on a 1080 px wide screen the layout width becomes 1048.
            topicAdapter.setHorizontalMargin(it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin))
            topicAdapter.setLayoutWidth(displayMetrics.widthPixels - topicAdapter.getHorizontalMargin())
        }
        // Scroll listeners, the swipe helper and the decoration are attached only while this
        // RecyclerView has no adapter, so they are not stacked on the same view twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = topicAdapter
            val scrollListener = LoadMoreScrollListener(this, layoutManager)
            // Loading starts once 15 or fewer items remain beyond the visible ones.
            scrollListener.visibleThreshold = 15
            recyclerView.addOnScrollListener(scrollListener)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val manager = layoutManager as? LinearLayoutManager
                    // Hides the jump button once item 0 is fully visible, since the FAB scrolls
                    // exactly there.
                    if (manager?.findFirstCompletelyVisibleItemPosition() == 0) {
                        mFabMove.hide()
                    }
                }
            })
            // Swiping a comment starts a reply with a mention of its author
            val swipeButtonsActions = object : SwipeButtonsActions() {
                override fun onLeftClicked(viewHolder: RecyclerView.ViewHolder) {
                    // Both comment holders and sub-comment holders can be swiped; any other holder
                    // type is ignored.
                    if (viewHolder is CommentListAdapter.CommentViewHolder) {
                        viewHolder.comment?.let {
                            insertMention(it)
                        }
                    } else if (viewHolder is PostAdapter.SubCommentHolder) {
                        viewHolder.subComment?.comment?.let {
                            insertMention(it)
                        }
                    }
                }
            }
            // The same callback is shared with the decoration below, so the drawn swipe state
            // matches the touch state.
            val replySwipeCallback = ReplySwipeCallback(swipeButtonsActions)
            ItemTouchHelper(replySwipeCallback).attachToRecyclerView(recyclerView)
            recyclerView.addItemDecoration(CanvasItemDecoration(replySwipeCallback))
        }
        // Jumps straight to item 0, which is the newest comment in the default order and the first
        // one when reversed, then stops any fling still running.
        mFabMove.setOnClickListener {
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            mFabMove.hide()
            recyclerView.stopScroll()
        }
        // A retained instance already has its comments, so only a fresh one loads the first page.
        if (!restored) {
            refresh()
        }
        // END Setup Widgets
        setupInputFragment(restored)
        val suggestStickersList = view.findViewById<RecyclerView>(R.id.sticker_suggest_list)
        val suggestStickersContainer = view.findViewById<LinearLayout>(R.id.sticker_suggest_layout_container)
        // The helper needs both the list and its container so it can hide the whole strip, not
        // just clear the items.
        stickerSuggestHelper.init(suggestStickersList, suggestStickersContainer)
    }

    /**
     * The text is set on every call and visibility follows the flag, so the same method both shows
     * and hides the banner.
     */
    private fun showClosedState(closed: Boolean) {
        val context = context
        if (context != null) {
            mClosedView.text = context.getString(R.string.comments_closed)
        }
        mClosedView.visibility = if (closed) View.VISIBLE else View.GONE
    }

    /**
     * Fetches only this topic's header. An empty result or a failure falls back to resetToolbar,
     * which keeps the title and closed state taken from the arguments.
     */
    private fun loadTopic() {
        BoardApi.getTopicsById(groupId, arrayListOf(topicId), callback = object : VKApiCallback<VKApiTopicsResponse> {
            override fun success(result: VKApiTopicsResponse) {
                if (result.items.isNotEmpty()) {
                    topic = result.items.first()
                    // The local shadows the field with the same first item, so applyTopic receives
                    // a non-null Topic.
                    val topic = result.items.first()
                    applyTopic(topic)
                } else {
                    resetToolbar()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                resetToolbar()
            }
        })
    }

    /**
     * Copies the server's title and closed flag into the fields and the toolbar, and writes them
     * back into the arguments.
     */
    private fun applyTopic(topic: Topic) {
        title = topic.title
        isClosed = topic.isClosed
        // Update arguments
        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.BoardActivity.title")) {
                it.remove("com.alsarex.kontakt.activity.BoardActivity.title")
            }
            if (it.containsKey("com.alsarex.kontakt.activity.BoardActivity.closed")) {
                it.remove("com.alsarex.kontakt.activity.BoardActivity.closed")
            }
        }
        arguments?.apply {
            putString("com.alsarex.kontakt.activity.BoardActivity.title", topic.title)
        }
        arguments?.apply {
            putBoolean("com.alsarex.kontakt.activity.BoardActivity.closed", topic.isClosed)
        }
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = ""
            mToolbar.setText(topic.title)
        }
        // The banner follows the server value, not the argument value read earlier.
        showClosedState(closed = topic.isClosed)
    }

    /**
     * Loads one page of comments and hands the next start value to the callback as a string. A
     * null startFrom means a refresh: the adapter is cleared and the first page requested with no
     * offset.
     */
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, any request for a further page fails at once with error -7; a
        // refresh, with startFrom null, is never blocked.
        if (isEndReached && startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "BoardFragment.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // Without a context the request ends here and the callback is never called.
        val currentContext = context ?: return
        var offset: Int? = null
        if (startFrom != null && adapter != null && adapter is CommentListAdapter) {
            // startFrom is parsed with toInt, so it must be a decimal integer string; any other
            // text throws.
            offset = startFrom.toInt()
        }
        // Images in comments are sized to the screen width minus both horizontal margins, the same
        // width the adapter was given in onViewCreated.
        val displayMetrics = resources.displayMetrics
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val widthPadding = currentContext.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + currentContext.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val imageMaxWidth = displayMetrics.widthPixels - widthPadding
        // The fourth argument is 1 when an offset is given and 0 on refresh; each page asks for 30
        // comments.
        BoardApi.getTopicComments(isReversed, groupId, topicId, if (offset != null) 1 else 0, 30, offset, object : VKApiCallback<VKApiTopicCommentsResponse> {
            override fun success(result: VKApiTopicCommentsResponse) {
                // A successful response clears the end flag; only an empty page sets it again.
                isEndReached = false
                val items = result.items
                val topicAdapter = adapter as? CommentListAdapter
                if (topicAdapter != null) {
                    if (items.size == 0) {
                        isEndReached = true
                    }
                    if (startFrom == null) {
                        // On refresh the old items are removed before the new page goes in, so the
                        // page replaces the list instead of extending it.
                        topicAdapter.items.clear()
                    }
                    topicAdapter.setTotalCount(result.count)
                    // Each comment is measured before it is shown so its photos fit imageMaxWidth
                    // and the desired height.
                    for (comment in items) {
                        if (comment != null) {
                            this@BoardFragment.context?.let {
                                comment.applyCommentPadding(it, imageMaxWidth, desiredPhotoHeight)
                            }
                        }
                    }
                    // Reversed pages are merged by date. itemPosition is -2 when a shown comment
                    // has the same id, which skips it; otherwise it is one past the last shown
                    // comment dated at or before it. With shown dates 10, 20, 30, a comment dated
                    // 25 gets position 2 and the list becomes 10, 20, 25, 30.
                    if (isReversed) {
                        val last = items.size
                        for (i in 0 until last) {
                            // Skip comments that are already shown, keep the rest ordered by date
                            val comment = items[i]
                            var itemPosition = -1
                            val topicAdapterSize = topicAdapter.items.size
                            for (j in 0 until topicAdapterSize) {
                                // Items that are not comments are passed over and never match.
                                val comment2 = topicAdapter.items[j] as? Comment ?: continue
                                if (comment2.id == comment.id) {
                                    itemPosition = -2
                                    break
                                }
                                if (comment2.date <= comment.date) {
                                    itemPosition = j + 1
                                }
                            }
                            // -1 means no shown comment is dated at or before this one, which
                            // includes an empty list; the comment is then appended.
                            if (itemPosition == -1) {
                                topicAdapter.items.add(comment)
                            } else if (itemPosition >= 0) {
                                topicAdapter.items.add(itemPosition, comment)
                            }
                        }
                    } else {
                        // In the default order the page is appended as it came.
                        topicAdapter.items.addAll(items)
                    }
                    // True when the list held nothing before this page: adding 30 comments to an
                    // empty list gives 30 - 30 = 0, so the view jumps to item 0.
                    if (topicAdapter.items.size - items.size <= 0) {
                        recyclerView.scrollToPosition(0)
                    }
                    // The next start value becomes the id of the page's last comment; an empty
                    // page leaves it as the response set it.
                    if (items.size > 0) {
                        if (isReversed) {
                            result.setNextFrom(items.last().id)
                        } else {
                            result.setNextFrom(items.last().id)
                        }
                    }
                    callback?.success(result.getNextFrom().toString())
                } else {
                    callback?.fail(VKApiExecutionException(-7, "BoardFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
                }
            }

            // A failed page marks the end, so further page requests fail at once until a later
            // success clears the flag.
            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * Shows the title and closed state already held in the fields, used when the topic could not
     * be loaded.
     */
    private fun resetToolbar() {
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = ""
            mToolbar.setText(this@BoardFragment.title)
        }
        showClosedState(closed = isClosed)
    }

    /**
     * The menu is inflated before the base class adds its own items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.topic_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Always returns true, so every item, including ones not listed here, counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up leaves the board by finishing the whole activity.
                activity?.finish()
            }
            R.id.action_reorder -> {
                // Switches order and reloads the list from its start.
                toggleReverseOrder()
            }
        }
        return true
    }

    /**
     * Document taps open the document menu; audio message taps do nothing here.
     */
    private val documentListener: AttachmentListener = object : AttachmentListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu(view, document)
        }

        override fun onAudioMessageClick(view: View, message: Message, audioMessage: AudioMessage) {
        }
    }

    /**
     * Photos open in the attachment viewer hosted by this fragment's child fragment manager,
     * together with the post or comment they belong to.
     */
    private val postListener: PhotosAdapter.OnPhotoClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, photos: Int, positionIndex: Int, imageUrl: String?) {
            val fragmentManager = childFragmentManager
            showAttachmentFragment(photos, positionIndex, imageUrl, post, comment = comment, fragmentManager = fragmentManager)
        }
    }

    /**
     * Videos open in the video viewer.
     */
    private val videoListener: VideoListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }
    }

    /**
     * Menu, reply and like actions from each comment view.
     */
    private val commentListener: CommentView.CommentActionListener = object : CommentView.CommentActionListener {
        override fun onMoreClick(view: View, comment: Comment, isReply: Boolean, commentId: Int) {
            showCommentMenu(view, view.context, comment, this@BoardFragment.isAdmin)
        }

        override fun onReplyClick(view: View, comment: Comment, commentId: Int, replies: String?) {
            insertMention(comment)
        }

        // A like request is sent only for a comment that is neither pending nor failed, and that
        // the user has already liked or is allowed to like; anything else shows a toast.
        override fun onLikeClick(view: View, comment: Comment, commentId: Int, commentReplies: String?) {
            if (!comment.isSending && !comment.isFailedSending
                    && (comment.user_likes || comment.can_like && !comment.user_likes)) {
                // Passes the negation of user_likes, so a liked comment is unliked and an unliked
                // one is liked; CommentLikeCallback receives the comment and this fragment.
                LikesApi.addOrDeleteLike(!comment.user_likes, "topic", true,
                        comment.id, -groupId, "",
                        CommentLikeCallback(comment, this@BoardFragment))
            } else {
                Toast.makeText(context, R.string.comment_cant_like, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The adapter's own load-more trigger follows the same path as the scroll listener,
     * load(true).
     */
    private val loadMoreListener: CommentListAdapter.LoadMoreListener = object : CommentListAdapter.LoadMoreListener {
        override fun onLoadMore() {
            load(true)
        }
    }

    /**
     * Builds the per-comment popup and decides which actions the current user may take.
     */
    private fun showCommentMenu(view: View, context: Context, comment: Comment, isAdmin: Boolean) {
        PopupMenu(context, view).apply {
            inflate(R.menu.comment_menu)
            // The complaint item is always hidden on board comments.
            menu?.findItem(R.id.more_complain)?.setVisible(false)
            // Editing is offered only for the user's own comment, not older than 86400 seconds (24
            // hours) from comment.date, and not made of a sticker alone.
            menu?.findItem(R.id.more_edit)?.setVisible(comment.from_id == APIManager.getUserId() && !AppUtils.isOlderThanSeconds(comment.date, 86400L) && !comment.containsOnlySticker())
            // Deleting is offered for the user's own comments, and for any comment when isAdmin is
            // true.
            menu?.findItem(R.id.more_delete)?.setVisible(comment.from_id == APIManager.getUserId() || isAdmin)

            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.more_delete -> {
                        // Pending or failed local comments have no server id yet, so deleting them
                        // sends nothing, yet the click still counts as handled.
                        if (!comment.isSending && !comment.isFailedSending) {
                            BoardApi.deleteComment(groupId, topicId, comment.id, CommentDeleteCallback(this@BoardFragment, comment, view))
                        }
                        true
                    }
                    R.id.more_edit -> {
                        editComment(comment)
                        true
                    }
                    R.id.more_who_liked -> {
                        // Opens the list of users who liked this comment, using the topic object
                        // type.
                        context.openLikesForObject(comment = comment, type = "topic", repostsOnly = false)
                        true
                    }
                    else -> false
                }
            }
        }.show()
    }

    /**
     * Receives the input's submit. Empty text with no attachments returns true without sending;
     * otherwise the text is trimmed and passed on with the attachments and the input's upload
     * listener.
     */
    private val editorSubmitListener = InputListener { data, attachments, isReply, commentId, _, uploadListener ->
        if (data.isEmpty() && attachments.isEmpty()) {
            return@InputListener true
        }
        val text = data.toString().trim()
        sendCommentWithAttachments(isReply, commentId, text, attachments, uploadListener)
        true
    }

    /**
     * Leaves the input's edit mode and brings Up back, undoing what editComment set.
     */
    override fun onCancelInput() {
        inputFragment?.exitRecordMode()
        enableHomeButton()
    }

    /**
     * Loads a comment into the input for editing: Up is disabled, the toolbar enters edit mode and
     * the text and every attachment kind are copied back into the input.
     */
    private fun editComment(comment: Comment) {
        val photos = comment.photos
        val videos = comment.videos
        val audios = comment.audios
        val docs = comment.docs
        val gifs = comment.gifs
        val text = comment.text

        disableHomeButton()

        mToolbar.enterEditMode()
        // The comment id given here marks which comment the edit belongs to.
        inputFragment?.enterRecordMode(comment.id)
        inputFragment?.setInputText(text)
        inputFragment?.addAttachmentsToInput(context, photos = photos, videos = videos, docs = docs, audios = audios, gifs = gifs)
    }

    /**
     * Builds the reply markup for a comment's author and shows it as a reply preview. For user 5
     * named Ann in group 7 and commentId 42 the markup is [id5:bp-7_42|Ann]; groups use club
     * instead of id, and any other author yields empty strings.
     */
    private fun insertMention(comment: Comment) {
        val fromObject = comment.from
        val launchName: String
        val launch: String
        when (fromObject) {
            is User -> {
                launch = "[id${fromObject.id}:bp-${groupId}_${comment.commentId}|${fromObject.first_name}]"
                launchName = fromObject.fullName()
            }
            is Group -> {
                launch = "[club${fromObject.id}:bp-${groupId}_${comment.commentId}|${fromObject.name}]"
                launchName = fromObject.name
            }
            else -> {
                launch = ""
                launchName = ""
            }
        }
        // The current user's full name is shown in the preview; without a user it is empty.
        val user = APIManager.getCurrentUser()
        inputFragment?.let {
            val currentName = user?.fullName() ?: ""
            // The preview gets the comment's server id, the owner -groupId and the object type
            // topic.
            it.setReplyPreview(view, launch, launchName, currentName, comment.id, -groupId, "topic")
        }
    }

    /**
     * When the host hides its bottom navigation, the FAB follows the order instead: shown when
     * reversed, hidden otherwise.
     */
    override fun hideBottomNavigation() = updateFabVisibility()

    /**
     * The opposite mapping: hidden when reversed, shown otherwise.
     */
    override fun showBottomNavigation() = toggleFabVisibility()

    fun toggleFabVisibility() {
        if (isReversed) {
            mFabMove.hide()
        } else {
            mFabMove.show()
        }
    }

    fun updateFabVisibility() {
        if (isReversed) {
            mFabMove.show()
        } else {
            mFabMove.hide()
        }
    }

    /**
     * Closing the toolbar editor cancels the input's edit mode and leaves toolbar edit mode.
     */
    override fun onClose() {
        onCancelInput()
        mToolbar.exitEditMode()
    }

    /**
     * The suggestion views go away with the view, so the helper is hidden and cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stickerSuggestHelper.hideSuggestions()
        stickerSuggestHelper.clearSuggestions()
    }

    /**
     * Reapplies theme color, send-on-enter and widths, since settings or screen size may have
     * changed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            // Refresh colors
            it.applyAppBarColor(toolbar = mToolbar)
            it.tintButton(mFabMove)
            val inputFragment = childFragmentManager.findFragmentById(R.id.message_input) as? FlexInputFragment
            inputFragment?.setAccentColor(it.getSelectedColor())
            inputFragment?.setEnterSendsMessage(it.isFastSendEnabled())
            val displayMetrics = it.resources.displayMetrics
            val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val widthPadding = it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            val imageMaxWidth = displayMetrics.widthPixels - widthPadding
            val topicAdapter = adapter as? CommentListAdapter
            if (topicAdapter != null) {
                topicAdapter.setHorizontalMargin(widthPadding)
                topicAdapter.setLayoutWidth(imageMaxWidth)
                // Redraws right away with the new widths, before comments are measured again.
                topicAdapter.notifyDataSetChanged()
                if (topicAdapter.items.size > 0) {
                    // Measure the loaded comments again for the current width
                    CoroutineScope(Dispatchers.Main).launch {
                        val currentContext = this@BoardFragment.context ?: return@launch
                        for (item in topicAdapter.items) {
                            if (item is Comment) {
                                item.applyCommentPadding(currentContext, imageMaxWidth, desiredPhotoHeight)
                            }
                        }
                        topicAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        // The player is set up here and destroyed in onPause, so it exists only while the fragment
        // is resumed.
        playerRecyclerView.setupPlayer()
        // Brings back the suggestion container that onPause hid while keeping its state.
        stickerSuggestHelper.restoreContainer()
    }

    override fun onPause() {
        super.onPause()
        playerRecyclerView.destroy()
        stickerSuggestHelper.hideContainerKeepState()
    }

    /**
     * A new view needs a Glide request manager tied to this fragment, so image loading follows the
     * fragment's lifecycle again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val glide = Glide.with(this)
        (adapter as? CommentsAdapter)?.glide = glide
        stickerSuggestHelper.setGlide(glide)
        if (context != null) {
            // The input receives a new attachment adapter built on the same Glide instance.
            inputFragment?.setAttachmentAdapter(AttachmentAdapter(glide))
        }
    }

    /**
     * Flips the order, swaps the FAB arrow, tinted with the selected color, and refreshes, since
     * the loaded pages no longer match the new order. Going from false to true shows the up arrow.
     */
    private fun toggleReverseOrder() {
        isReversed = !isReversed
        val selectedColor = mFabMove.context.getSelectedColor()
        if (isReversed) {
            mFabMove.setImageResource(R.drawable.ic_arrow_up_24dp)
        } else {
            mFabMove.setImageResource(R.drawable.ic_arrow_down_24dp)
        }
        mFabMove.setColorFilter(selectedColor)
        applyReverseLayout()
        refresh()
    }

    /**
     * Default order uses a reversed layout anchored at the end, so item 0, the newest, sits at the
     * bottom like a chat. Reversed order lays item 0 at the top.
     */
    private fun applyReverseLayout() {
        val layout = layoutManager as LinearLayoutManager
        if (isReversed) {
            layout.reverseLayout = false
            layout.stackFromEnd = false
        } else {
            layout.reverseLayout = true
            layout.stackFromEnd = true
        }
    }

    /**** Send and Edit Comment ****/

    private class CommentRefresher(
        private val mActivity: WeakReference<Activity>,
        private val mFragment: WeakReference<BoardFragment>,
        private val mSendingComment: WeakReference<Comment?>,
        private val mNewComment: WeakReference<Comment>,
        private val commentId: Int,
        private val imageMaxWidth: Int,
        private val desiredPhotoHeight: Int,
        private val isReversed: Boolean,
        private val mAdapter: WeakReference<CommentListAdapter>
    ) : Runnable {
        /**
         * Every reference is weak so a pending refresh holds neither activity, fragment nor
         * adapter. run only posts the work to the main thread; the swap happens later.
         */
        override fun run() {
            val activity = mActivity.get()
            val fragment = mFragment.get()
            val topicAdapter = mAdapter.get()
            val sendingComment = mSendingComment.get()
            val newComment = mNewComment.get()
            // Needs the new comment, adapter and activity; the fragment is checked inside the
            // coroutine, and if any of them is gone nothing changes.
            if (newComment != null && topicAdapter != null && activity != null) {
                // Replace the locally shown comment with the one received from the server
                CoroutineScope(Dispatchers.Main).launch {
                    fragment ?: return@launch
                    newComment.commentId = commentId
                    newComment.applyCommentPadding(activity, imageMaxWidth, desiredPhotoHeight)
                    // The placeholder is found with indexOf, so its equals decides the match;
                    // without a placeholder the index is -1.
                    val index = if (sendingComment != null) topicAdapter.items.indexOf(sendingComment) else -1
                    if (index >= 0) {
                        // A found placeholder is replaced in place so the list does not jump.
                        topicAdapter.items[index] = newComment
                        topicAdapter.notifyItemChanged(index)
                    } else {
                        // Otherwise the comment is inserted where new comments belong: at the end
                        // when reversed, at index 0 otherwise.
                        val position = if (isReversed) topicAdapter.items.size else 0
                        topicAdapter.items.add(position, newComment)
                        topicAdapter.notifyItemInserted(position)
                    }
                }
            }
        }
    }

    /**
     * Measures for the current screen and hands the swap to CommentRefresher.
     * TopicCommentsCallback calls it with a null sendingComment, so a fetched comment is always
     * inserted.
     */
    internal fun updateSentComment(sendingComment: Comment?, newComment: Comment, topicAdapter: CommentListAdapter, commentId: Int) {
        val displayMetrics = resources.displayMetrics
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val widthPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val imageMaxWidth = displayMetrics.widthPixels - widthPadding
        CommentRefresher(WeakReference<Activity>(activity), WeakReference(this), WeakReference(sendingComment), WeakReference(newComment),
                commentId, imageMaxWidth, desiredPhotoHeight, isReversed, WeakReference(topicAdapter)).run()
    }

    /**
     * Finds the placeholder by identity, not equals, writes the server id into its commentId and
     * redraws only that row. A null comment does nothing.
     */
    internal fun setSentCommentId(comment: Comment?, topicAdapter: CommentListAdapter, commentId: Int) {
        if (comment == null) {
            return
        }
        val size = topicAdapter.items.size
        for (i in 0 until size) {
            val item = topicAdapter.items[i]
            if (item is Comment && comment === item) {
                item.commentId = commentId
                topicAdapter.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Shows a new comment at index 0 before the server has it and scrolls there; in the default
     * order index 0 is the bottom row. Without a context or a CommentListAdapter nothing is shown.
     */
    private fun prepareCommentLayout(comment: Comment) {
        val context = context ?: return
        val displayMetrics = resources.displayMetrics
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val widthPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + margin
        val imageMaxWidth = displayMetrics.widthPixels - widthPadding
        val topicAdapter = adapter as? CommentListAdapter ?: return

        // Show the comment locally while it is being sent
        CoroutineScope(Dispatchers.Main).launch {
            topicAdapter.setHorizontalMargin(widthPadding)
            topicAdapter.setLayoutWidth(imageMaxWidth)
            comment.applyCommentPadding(context, imageMaxWidth, desiredPhotoHeight)
            topicAdapter.items.add(0, comment)
            topicAdapter.notifyItemInserted(0)
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * date is in Unix seconds, like server comments. Dividing milliseconds by 1000 turns
     * 1_500_000_000_000 into 1_500_000_000. The mention map is only built when there is text.
     * commentId stays 0 until setSentCommentId stores the server's id.
     */
    private fun createLocalComment(text: String?): Comment {
        return Comment().apply {
            from_id = APIManager.getUserId()
            text?.let {
                this.text = it
                createMentionMap()
            }
            from = currentUser
            date = Date().time / 1000
        }
    }

    /**
     * One outgoing comment: whether it edits an existing comment, that comment's id, the text, the
     * shown placeholder or edited comment, and the attachments grouped for upload. Upload results
     * and getProgress come from OutgoingAttachments.
     */
    class CommentDraft(
        val isReply: Boolean = false,
        val commentId: Int = 0,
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
     * Counts the items one by one; more than 10 blocks sending, so 10 attachments pass and 11 do
     * not.
     */
    private fun hasTooManyAttachments(attachmentList: List<Attachment<*>>): Boolean {
        var count = 0
        val iterator = attachmentList.iterator()
        while (iterator.hasNext()) {
            iterator.next()
            count++
        }
        if (count > 10) {
            return true
        }
        return false
    }

    /**
     * Checks and sorts the input's attachments, shows a placeholder for a new comment without
     * attachments, then sends at once or starts the upload chain.
     */
    private fun sendCommentWithAttachments(isReply: Boolean, commentId: Int, text: String?, attachmentList: List<Attachment<*>>, uploadListener: UploadListener?) {
        // Null or empty text with no attachments reports an error to the input and stops.
        if (text.isNullOrEmpty() && attachmentList.isEmpty()) {
            uploadListener?.onError()
            return
        }
        // Too many attachments shows an error dialog, reports an error and sends nothing.
        if (hasTooManyAttachments(attachmentList)) {
            context?.let {
                DialogHelper.showConfirmDialog(it, getString(R.string.an_error_occurred), getString(R.string.board_cant_send_attachments), getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            }
            uploadListener?.onError()
            return
        }
        val documentAtts = Attachments()
        val vkList = VKList<Link>()
        val attFiles = ArrayList<File>()
        val newAttFiles = ArrayList<File>()
        val audioAttFiles = ArrayList<File>()
        val attList = ArrayList<Attachment<*>>()
        val newAttList = ArrayList<Attachment<*>>()
        val audioAttList = ArrayList<Attachment<*>>()
        val atts = ArrayList<Any?>()

        // Sorts the attachments into the VK attachment set, the link list and three file groups
        // with their matching input items.
        AttachmentSorter.collectAttachments(context, attachmentList, documentAtts, attFiles, newAttFiles, audioAttFiles,
            attList, newAttList, audioAttList, vkList, null)

        // Keeps each attachment whose data is not already in atts.
        val docsWithoutDuplicates = ArrayList<Attachment<*>>()
        for (att in attachmentList) {
            if (!atts.contains(att.data)) {
                docsWithoutDuplicates.add(att)
            }
        }
        // Empty, non-null text with no links, no new attachments and no kept attachments also
        // reports an error.
        if (text != null && text.isEmpty() && vkList.isEmpty() && newAttList.isEmpty() && docsWithoutDuplicates.isEmpty()) {
            uploadListener?.onError()
            return
        }

        var newComment: Comment? = null
        if (!isReply) {
            // A new comment gets a local placeholder only when it has no attachments, so posts
            // with uploads appear only once fetched from the server.
            if (docsWithoutDuplicates.isEmpty()) {
                newComment = createLocalComment(text)
            }
        } else {
            // For an edit, newComment becomes the adapter's existing comment with the same server
            // id; if none matches it stays null.
            val topicAdapter = adapter as? CommentListAdapter
            var commentPosition = -1
            if (topicAdapter != null) {
                for (i in 0 until topicAdapter.items.size) {
                    val item = topicAdapter.items[i]
                    if (item is Comment && item.id == commentId) {
                        commentPosition = i
                        break
                    }
                }
            }
            if (commentPosition >= 0) {
                val data = topicAdapter?.items
                if (data != null && commentPosition >= 0 && commentPosition < data.size) {
                    newComment = data[commentPosition] as? Comment
                }
            }
        }
        // Only new comments get a placeholder row; an edit changes a row already shown.
        if (!isReply && newComment != null) {
            prepareCommentLayout(newComment)
        }
        // Arguments go positionally, so attFiles, newAttFiles and audioAttFiles become the draft's
        // videoFiles, photoFiles and docFiles, and the three item lists pair with them in the same
        // order.
        val outgoingComment = CommentDraft(isReply, commentId, text, newComment, documentAtts, attFiles, newAttFiles, audioAttFiles,
            attList, newAttList, audioAttList)
        // No kept attachments, or no attachment in any group, means nothing to upload; otherwise
        // dispatchUploads runs first.
        if (docsWithoutDuplicates.isEmpty()) {
            sendPlainComment(outgoingComment, uploadListener)
        } else if (documentAtts.isEmpty() && vkList.isEmpty() && newAttFiles.isEmpty() && audioAttFiles.isEmpty() && attFiles.isEmpty()) {
            sendPlainComment(outgoingComment, uploadListener)
        } else {
            dispatchUploads(outgoingComment, uploadListener)
        }
    }

    /**
     * Final step for both direct sends and finished uploads. A new comment goes through
     * createComment, an edit through editComment with the draft's commentId, and the input's
     * listener hears success or error.
     */
    internal fun sendPlainComment(outgoingComment: CommentDraft, uploadListener: UploadListener?) {
        if (outgoingComment.text.isNullOrEmpty() && outgoingComment.attachments.isNullOrEmpty()) {
            uploadListener?.onError()
            return
        }
        // Refreshes the author used by later placeholders.
        currentUser = APIManager.getCurrentUser()
        if (!outgoingComment.isReply) {
            BoardApi.createComment(groupId, topicId, outgoingComment.text, outgoingComment.attachments, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    val topicAdapter = adapter as? CommentListAdapter
                    if (topicAdapter != null) {
                        // A placeholder only receives its server id in place; without one the new
                        // comment is fetched by that id. The edit path below reloads the whole list instead.
                        setSentCommentId(outgoingComment.comment, topicAdapter, result)
                        if (outgoingComment.comment == null) {
                            // Asks for one comment starting at the new id, so the callback can
                            // insert exactly the comment just created.
                            BoardApi.getTopicComments(true, groupId, topicId, count = 1, startCommentId = result,
                                    callback = TopicCommentsCallback(this@BoardFragment, topicAdapter, result))
                        }
                    }
                    uploadListener?.onSuccess()
                }

                override fun fail(error: VKApiExecutionException) {
                    uploadListener?.onError()
                }
            })
        } else {
            BoardApi.editComment(groupId, topicId, outgoingComment.commentId, outgoingComment.text, outgoingComment.attachments, object : VKApiCallback<Boolean> {
                override fun success(result: Boolean) {
                    uploadListener?.onSuccess()
                    // After an edit the whole list is reloaded instead of patching one row.
                    refresh()
                }

                override fun fail(error: VKApiExecutionException) {
                    uploadListener?.onError()
                }
            })
        }
    }

    /**
     * Reached when the upload chain has no more files; sends with whatever attachments the uploads
     * produced.
     */
    private fun onUploadsFinished(outgoingComment: CommentDraft, uploadListener: UploadListener?) {
        sendPlainComment(outgoingComment, uploadListener)
    }

    /**
     * Starts the chain at the first non-empty group, videos, then photos, then documents, each
     * with a counter at 0; with no files at all the comment is sent as is.
     */
    private fun dispatchUploads(outgoingComment: CommentDraft, uploadListener: UploadListener?) {
        if (outgoingComment.videoFiles.isNotEmpty()) {
            uploadVideos(outgoingComment, AtomicInteger(0), uploadListener)
        } else if (outgoingComment.photoFiles.isNotEmpty()) {
            uploadPhotos(outgoingComment, AtomicInteger(0), uploadListener)
        } else if (outgoingComment.docFiles.isNotEmpty()) {
            uploadDocs(outgoingComment, AtomicInteger(0), uploadListener)
        } else {
            sendPlainComment(outgoingComment, uploadListener)
        }
    }

    // Videos go first, then photos, then documents
    private fun uploadVideos(outgoingComment: CommentDraft, position: AtomicInteger, uploadListener: UploadListener?) {
        // Photos always follow videos, starting again at index 0.
        fun startPhotoUploads() {
            uploadPhotos(outgoingComment, AtomicInteger(0), uploadListener)
        }
        if (outgoingComment.videoFiles.isEmpty()) {
            startPhotoUploads()
            return
        }
        val context = context
        // Without a context the chain stops with an error and nothing is sent.
        if (context == null) {
            uploadListener?.onError()
            return
        }
        // position indexes videoAttachments and videoFiles together, so both lists must be the
        // same length and in the same order.
        val videoUri = outgoingComment.videoAttachments[position.get()].uri
        val videoFile = AppUtils.resolveFileForUpload(context, videoUri, outgoingComment.videoFiles[position.get()])
        // A video file that cannot be resolved skips every remaining video and moves straight to
        // photos.
        if (videoFile == null) {
            startPhotoUploads()
            return
        }
        // Waits until the fragment is resumed, then uploads the file; the upload step adds what
        // the server saved to outgoingComment.attachments and moves on to the next file.
        lifecycleScope.launchWhenResumed {
            uploadVideos(videoFile, outgoingComment, uploadListener, position)
        }
    }

    /**
     * Same shape as uploadVideos but for photos, then documents. Here an unresolved photo file
     * reports an error and ends the chain.
     */
    private fun uploadPhotos(outgoingComment: CommentDraft, position: AtomicInteger, uploadListener: UploadListener?) {
        fun startDocUploads() {
            uploadDocs(outgoingComment, AtomicInteger(0), uploadListener)
        }
        if (outgoingComment.photoFiles.isEmpty()) {
            startDocUploads()
            return
        }
        val context = context
        if (context == null) {
            uploadListener?.onError()
            return
        }
        val photoUri = outgoingComment.photoAttachments[position.get()].uri
        val photoFile = AppUtils.resolveFileForUpload(context, photoUri, outgoingComment.photoFiles[position.get()])
        if (photoFile == null) {
            uploadListener?.onError()
            return
        }
        lifecycleScope.launchWhenResumed {
            uploadPhotos(photoFile, outgoingComment, uploadListener, position)
        }
    }

    /**
     * Uploads documents one by one, then sends the comment.
     */
    private fun uploadDocs(outgoingComment: CommentDraft, position: AtomicInteger, uploadListener: UploadListener?) {
        // Reports this document as complete and either finishes or moves on. With 3 documents and
        // position 2, size - 1 equals 2, so the comment is sent; at position 0 the counter goes to
        // 1 and the next document follows.
        fun onDocProcessed() {
            uploadListener?.onAttachmentProgress(outgoingComment.docAttachments[position.get()], 1f)
            uploadListener?.onProgress(outgoingComment.getProgress(position.get(), "doc"))
            if (outgoingComment.docFiles.size - 1 == position.get()) {
                onUploadsFinished(outgoingComment, uploadListener)
            } else {
                position.incrementAndGet()
                uploadDocs(outgoingComment, position, uploadListener)
            }
        }
        if (outgoingComment.docFiles.isEmpty()) {
            onUploadsFinished(outgoingComment, uploadListener)
            return
        }
        val context = context
        // Without a context, or with an unresolved file, the document is skipped and counted as
        // done, so the comment is still sent.
        if (context == null) {
            onDocProcessed()
            return
        }
        val docUri = outgoingComment.docAttachments[position.get()].uri
        val docFile = AppUtils.resolveFileForUpload(context, docUri, outgoingComment.docFiles[position.get()])
        if (docFile == null) {
            onDocProcessed()
            return
        }
        lifecycleScope.launchWhenResumed {
            uploadDocs(docFile, outgoingComment, uploadListener, position)
        }
    }

    /**
     * Back closes the add-content panel first, then leaves edit mode, and only then finishes the
     * activity.
     */
    fun handleBackPress() {
        val inputFragment = childFragmentManager.findFragmentById(R.id.message_input) as? FlexInputFragment
        if (inputFragment != null && inputFragment.isAddContentVisible()) {
            inputFragment.hideAddContent()
        } else if (mToolbar.isEditMode()) {
            onClose()
        } else {
            activity?.finish()
        }
    }

    /**
     * Runs only while the fragment is resumed, like the upload steps.
     */
    private fun sendStickerViaDownload(sticker: KSticker, uploadListener: UploadListener?) {
        lifecycleScope.launchWhenResumed {
            sendKontactSticker(this@BoardFragment, sticker, uploadListener)
        }
    }

    private fun sendVkStickerChecked(sticker: KSticker, uploadListener: UploadListener?) {
        // Stickers with a negative id are dropped and the listener gets an error.
        if (sticker.id < 0) {
            uploadListener?.onError()
            return
        }
        sendSticker(sticker, uploadListener)
    }

    /**
     * Posts the sticker as a comment. On success it stores the sticker as recent, fetches the new
     * comment by its returned id and tells the input the send succeeded.
     */
    private fun sendSticker(sticker: KSticker, uploadListener: UploadListener?) {
        currentUser = APIManager.getCurrentUser()
        BoardApi.sendSticker(groupId, topicId, sticker.id, callback = object : VKApiCallback<Int> {
            override fun success(result: Int) {
                // Collect recent stickers
                CoroutineScope(Dispatchers.IO).launch {
                    recentStickersCoroutine(sticker)
                }
                val topicAdapter = adapter as? CommentListAdapter
                if (topicAdapter != null) {
                    BoardApi.getTopicComments(true, groupId, topicId, count = 1, startCommentId = result,
                            callback = TopicCommentsCallback(this@BoardFragment, topicAdapter, result))
                }
                uploadListener?.onSuccess()
            }

            override fun fail(error: VKApiExecutionException) {
                uploadListener?.onError()
                val errorMsg = error.message
                // An error mentioning message_ids is undefined shows a dialog saying the sticker
                // is not available; any other error shows a general toast.
                if (errorMsg != null && errorMsg.contains("message_ids is undefined")) {
                    LoadingDialog(this@BoardFragment.context).showMessage(getString(R.string.stickers_st_not_available))
                } else {
                    this@BoardFragment.context?.let {
                        Toast.makeText(this@BoardFragment.context, it.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Re-registers the toolbar and hides Up; used while editing so Up cannot finish the activity.
     */
    private fun disableHomeButton() {
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setHomeButtonEnabled(false)
        }
    }

    /**
     * Opposite of disableHomeButton, used when editing ends.
     */
    private fun enableHomeButton() {
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
    }

    /**
     * Feeds typed text to the sticker suggestions. Nothing happens when suggestions are turned
     * off; blank text hides and clears them.
     */
    private var inputTextListener: InputTextListener = object : InputTextListener {
        override fun onInputText(view: View, text: String) {
            val applicationContext = view.context.applicationContext
            if (!applicationContext.isSuggestionsEnabled()) {
                return
            }
            if (text.trim().isEmpty()) {
                // Hide suggestions
                stickerSuggestHelper.hideSuggestions()
                stickerSuggestHelper.clearSuggestions()
                return
            }
            // Show suggestions
            stickerSuggestHelper.onQueryTextChanged(text)
        }
    }

    /**
     * Handles sticker taps from the emoji and sticker pager.
     */
    private val stickerListener: MediaListener = object : MediaListener {
        override fun onMediaClick(view: View, position: Int, item: Any?, extra: Any?, uploadListener: UploadListener?) {
            val sticker = item as? KSticker ?: return
            // Without a context the list of paid packs is empty.
            val packs = context?.let { it.getPaidStickerPacks() } ?: emptyList()
            // A sticker is sent when it is a VK sticker, when FeatureFlags.isEnabled() returns
            // true, or when its pack is among the paid packs; VK stickers take the id-checked path
            // and others are sent by download.
            if (sticker.isVk || FeatureFlags.isEnabled() || packs.contains(sticker.packId)) {
                uploadListener?.onProgress(0F)
                if (sticker.isVk) {
                    sendVkStickerChecked(sticker, uploadListener)
                } else {
                    sendStickerViaDownload(sticker, uploadListener)
                }
            } else {
                // An unavailable sticker opens its pack instead, but only when extra is a
                // KStickersPack.
                val pack = extra as? KStickersPack ?: return
                showStickersPack(pack, childFragmentManager)
            }
        }
    }

    /**
     * Puts text chosen in the pager into the input.
     */
    private val mTextListener = TextListener { text ->
        if (inputFragment == null) {
            inputFragment = childFragmentManager.findFragmentById(R.id.flex_input) as? FlexInputFragment
        }
        inputFragment?.setInputText(text)
    }

    /**
     * Handles taps on suggested stickers with the same availability rule as stickerListener. The
     * suggestions are hidden and cleared before sending; an unavailable sticker is ignored.
     */
    private val suggestStickerListener: ((keyboardSticker: SuggestStickerInfo) -> Unit) = { keyboardSticker ->
        context?.let {
            val sticker = keyboardSticker.toKSticker()
            if (inputFragment == null) {
                inputFragment = childFragmentManager.findFragmentById(R.id.flex_input) as? FlexInputFragment
            }
            // Uses the input's own upload callback so the input shows the sticker's progress.
            val uploadListener = inputFragment?.getUploadCallback()
            val packs = it.getPaidStickerPacks()
            if (sticker.isVk || FeatureFlags.isEnabled() || packs.contains(sticker.packId)) {
                stickerSuggestHelper.hideSuggestions()
                stickerSuggestHelper.clearSuggestions()
                if (sticker.isVk) {
                    sendVkStickerChecked(sticker, uploadListener)
                } else {
                    sendStickerViaDownload(sticker, uploadListener)
                }
            }
        }
    }

    /**
     * Emoji selection needs no action from this fragment.
     */
    private val inputListener = object : EmojiSelectListener {
        override fun onEmojiSelected(emojiInput: String) {
        }
    }

    /**
     * Reuses the input fragment kept by the child manager or adds a new one, then wires all
     * callbacks. Without a context nothing is set up and inputFragment stays as it was.
     */
    private fun setupInputFragment(restored: Boolean) {
        val context = context ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var inputFragment = childFragmentManager.findFragmentById(R.id.message_input) as? FlexInputFragment
        if (inputFragment == null) {
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.message_input, FlexInputFragment())
            // Committed synchronously so the fragment can be looked up right away
            fragmentTransaction.commitNow()
            // The non-null cast is sound because commitNow has already added the fragment.
            inputFragment = childFragmentManager.findFragmentById(R.id.message_input) as FlexInputFragment
        }
        inputFragment.setAccentColor(context.getSelectedColor())
        inputFragment.setEnterSendsMessage(context.isFastSendEnabled())
        inputFragment.setAlwaysShowSend(true)
        // Sending goes through editorSubmitListener; this fragment also receives the after-send
        // callback.
        inputFragment.setAfterSendListener(this)
        inputFragment.setMessageSender(editorSubmitListener)
        inputFragment.setInputTextListener(inputTextListener)
        inputFragment.setMediaListener(stickerListener)
        inputFragment.setTextChangeListener(inputListener)
        inputFragment.setCallback(CacheClearer())
        inputFragment.setDraftProvider(FileUploadHandlerStub("com.alsarex.kontakt.fileprovider", "FlexInput"))
        inputFragment.setInputController(KeyboardController(imm, this@BoardFragment))
        // Emoji and stickers pager
        if (inputFragment.isAddContentDialogHidden()) {
            // Held weakly, so the pager does not keep the upload callback alive.
            val weakGlobalListener = WeakReference(inputFragment.getUploadCallback())
            val emojiStickerPagerFragment = EmojiStickerPagerFragment()
            emojiStickerPagerFragment.sendListener = WeakReference(stickerListener)
            emojiStickerPagerFragment.packListener = WeakReference(mTextListener)
            emojiStickerPagerFragment.stickerListener = weakGlobalListener
            emojiStickerPagerFragment.flexInput = inputFragment
            val bundle = Bundle()
            // The pager receives recipient_sex set to both.
            bundle.putString("recipient_sex", "both")
            emojiStickerPagerFragment.arguments = bundle
            inputFragment.setAddContentFragment(emojiStickerPagerFragment)
        }
        // Attachment tabs and adapters are set only on a fresh setup; a retained input keeps its
        // own, and onViewStateRestored supplies a new attachment adapter.
        if (!restored) {
            inputFragment.setAttachmentTypes(*attachmentTabs)
            inputFragment.setAttachmentAdapter(AttachmentAdapter(Glide.with(inputFragment)))
            val adapter = StickerSuggestAdapter(Glide.with(inputFragment))
            adapter.onStickerClick = suggestStickerListener
            stickerSuggestHelper.setAdapter(adapter)
        }
        // Stored last so the field points at a fully configured input.
        this@BoardFragment.inputFragment = inputFragment
    }

    companion object

    /**
     * Settings for applyComment: image width, photo height, the id to match, despite its name, and
     * the order flag.
     */
    class UpdateCommentThread(val width: Int, val photoHeight: Int, val position: Int, val isReversed: Boolean)

    /**
     * Measures the comment on the IO dispatcher, then replaces the row that is oldComment or has
     * refresher.position as its id. Without a match it inserts at the end when reversed or at
     * index 0 otherwise, then scrolls to that end.
     */
    suspend fun CoroutineScope.applyComment(adapter: CommentListAdapter, oldComment: Comment?, refresher: UpdateCommentThread, comment: Comment, fragment: BoardFragment?, activity: Activity) {
        // Padding is computed off the main thread before the list is touched
        val preparingResult = async(Dispatchers.IO) {
            comment.applyCommentPadding(activity, refresher.width, refresher.photoHeight)
        }
        preparingResult.await()
        val position = adapter.items.indexOfFirst { it is Comment && (it === oldComment || it.id == refresher.position) }
        if (position >= 0) {
            adapter.items[position] = comment
            adapter.notifyItemChanged(position)
        } else if (refresher.isReversed) {
            val itemCount = adapter.items.size
            adapter.items.add(comment)
            adapter.notifyItemInserted(itemCount)
        } else {
            adapter.items.add(0, comment)
            adapter.notifyItemInserted(0)
        }
        if (refresher.isReversed) {
            fragment?.scrollToEnd()
        } else {
            fragment?.scrollToStart()
        }
    }

    /**
     * Like applyComment but always inserts, using this fragment's isReversed, after giving the
     * adapter the margin and width and measuring on the IO dispatcher.
     */
    suspend fun CoroutineScope.processComment(adapter: CommentListAdapter, marginHorizontal: Int, width: Int, comment: Comment, photoSizes: Int, context: Context) {
        val preparingResult = async(Dispatchers.IO) {
            comment.applyCommentPadding(context, width, photoSizes)
        }
        preparingResult.await()
        adapter.setHorizontalMargin(marginHorizontal)
        adapter.setLayoutWidth(width)
        if (isReversed) {
            val itemCount = adapter.items.size
            adapter.items.add(comment)
            adapter.notifyItemInserted(itemCount)
        } else {
            adapter.items.add(0, comment)
            adapter.notifyItemInserted(0)
        }
        if (isReversed) {
            scrollToEnd()
        } else {
            scrollToStart()
        }
    }

    /**
     * Reports progressPercentage divided by bytesRead as a Float for the photo at the counter's
     * current index; 50 and 100 give 0.5.
     */
    private class PhotosUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            listener?.onAttachmentProgress(draft.photoAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    /**
     * Same report for the document at the counter's index.
     */
    private class DocsUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            listener?.onAttachmentProgress(draft.docAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    /**
     * Same report for the video at the counter's index.
     */
    private class VideosUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            listener?.onAttachmentProgress(draft.videoAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    /**
     * Uploads one video, marks it complete in the input and, on success, adds a Video owned by the
     * current user with the returned id to the draft's results. A failed upload adds nothing, and
     * the chain still goes on.
     */
    private suspend fun uploadVideos(file: File,
                                     draft: CommentDraft,
                                     listener: UploadListener?,
                                     counter: AtomicInteger) {
        val requestResult = VKVideoUpload(file, Dispatchers.IO, AttachmentProgressReporter(listener,
                draft.videoAttachments,
                counter)).execute()
        listener?.onAttachmentProgress(draft.videoAttachments[counter.get()], 1f)
        listener?.onProgress(draft.getProgress(counter.get(), "video"))
        if (requestResult is SyncResponse.Success) {
            val video: VKApiVideo = Video()
            video.owner_id = APIManager.getUserId()
            video.id = requestResult.result.toInt()
            draft.results.add(video)
        }

        // Last video uploaded: move on, otherwise upload the next one
        if (draft.videos.size - 1 == counter.get()) {
            uploadPhotos(draft, AtomicInteger(0), listener)
        } else {
            counter.incrementAndGet()
            uploadVideos(draft, counter, listener)
        }
    }

    /**
     * Uploads one photo for this group; on success the server's result is added to the draft's
     * results, and the chain goes on either way.
     */
    private suspend fun uploadPhotos(file: File,
                                     draft: CommentDraft,
                                     listener: UploadListener?,
                                     counter: AtomicInteger) {
        val requestResult = VKPhotosUpload(file, file.name, groupId = groupId,
                dispatcher = Dispatchers.IO,
                progressListener = AttachmentProgressReporter(listener,
                        draft.photoAttachments,
                        counter)).execute()
        listener?.onAttachmentProgress(draft.photoAttachments[counter.get()], 1f)
        listener?.onProgress(draft.getProgress(counter.get(), "photo"))
        if (requestResult is SyncResponse.Success) {
            draft.results.add(requestResult.result)
        }

        // Last photo uploaded: move on, otherwise upload the next one
        if (draft.photos.size - 1 == counter.get()) {
            uploadDocs(draft, AtomicInteger(0), listener)
        } else {
            counter.incrementAndGet()
            uploadPhotos(draft, counter, listener)
        }
    }

    /**
     * Uploads one document as a wall document.
     */
    private suspend fun uploadDocs(file: File,
                                   draft: CommentDraft,
                                   listener: UploadListener?,
                                   counter: AtomicInteger) {
        val requestResult = VKDocsUpload(file,
                file.name,
                dispatcher = Dispatchers.IO,
                progressListener = AttachmentProgressReporter(listener,
                        draft.docAttachments,
                        counter),
                uploadType = VKDocsUpload.TYPE_WALL).execute()
        // A failed document is logged and reported, and the comment is not sent.
        if (requestResult is SyncResponse.Failure) {
            Log.e("BoardFragment", requestResult.error)
            listener?.onError()
            return
        } else {
            // On success the saved documents, audio messages and graffiti are all added to the
            // draft's results, in that order.
            val response = (requestResult as SyncResponse.Success<DocsSaveResponse>).result
            response.docs.forEach { draft.results += it }
            response.audioMessages.forEach { draft.results += it }
            response.graffities.forEach { draft.results += it }
        }

        continueUpload(listener, draft, counter, this)
    }

    /**
     * Marks the current document complete and either sends the comment after the last one or
     * starts the next.
     */
    private fun continueUpload(listener: UploadListener?, draft: CommentDraft, counter: AtomicInteger, fragment: BoardFragment) {
        listener?.onAttachmentProgress(draft.docAttachments[counter.get()], 1f)
        listener?.onProgress(draft.getProgress(counter.get(), "doc"))
        if (draft.docFiles.size - 1 == counter.get()) {
            fragment.onUploadsFinished(draft, listener)
        } else {
            counter.incrementAndGet()
            fragment.uploadDocs(draft, counter, listener)
        }
    }

    /**
     * Merges a comment fetched by id after a send. position holds the new comment's id; the first
     * item returned is inserted through updateSentComment, while an empty result or a failure
     * reloads the whole list.
     */
    class TopicCommentsCallback (
        private val fragment: BoardFragment,
        private val adapter: CommentListAdapter,
        private val position: Int
    ) : VKApiCallback<VKApiTopicCommentsResponse> {
        override fun success(comments: VKApiTopicCommentsResponse) {
            if (comments.items.size > 0) {
                val comment = comments.items.first()
                fragment.updateSentComment(null, comment, adapter, position)
            } else {
                fragment.refresh()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refresh()
        }

    }

    /**
     * Loads more as the list nears its end; the layout manager must be a LinearLayoutManager,
     * since the cast throws otherwise.
     */
    class LoadMoreScrollListener(
            private val boardFragment: BoardFragment,
            layoutManager: RecyclerView.LayoutManager?
    ) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * Page and count are ignored; the fragment's own paging state decides what comes next.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            boardFragment.load(true)
        }
    }
}
