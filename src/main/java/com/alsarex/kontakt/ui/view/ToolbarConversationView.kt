/*
 * Renders a chat screen's toolbar in one of three views: the conversation info (avatar, name,
 * status), a selection bar with message actions, and an edit bar. showSelectionLayout hides the
 * edit bar and showEditLayout hides the selection bar, so at most one of the two bars is open. The
 * show and hide methods switch the bars and call hideContent or showContent, which record the
 * choice in infoVisible. The bind methods for a user, a group or a group chat fill the info area
 * and then re-apply that recorded choice, so binding while a bar is open keeps the info hidden.
 * Button taps go to the listener, and both close buttons also restore the info view.
 */
package com.alsarex.kontakt.ui.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.openAboutChat
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pluralize
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKList

class ToolbarConversationView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : Toolbar(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Родительский layout
    private val toolbar: Toolbar
    /**
     * Clickable info area. Each bind call that gets an AppCompatActivity and a bound entity
     * replaces its click handler, so it opens the profile, group or chat details bound most
     * recently.
     */
    private val conversationContainer: View

    // Контент
    private val singlePhoto: ImageView
    private val photo: ColoredImageTextView
    private val userName: TextView
    private val statusText: TextView

    // Selection режим
    private val selectionLayout: ConstraintLayout
    private val counterText: TextView
    private val closeButton: AppCompatImageView
    private val deleteButton: AppCompatImageView
    private val replyButton: AppCompatImageView
    private val forwardButton: AppCompatImageView
    private val copyButton: AppCompatImageView
    private val spamButton: AppCompatImageView
    private val starButton: AppCompatImageView
    private val editButton: AppCompatImageView
    private val pinButton: AppCompatImageView

    // Edit режим
    private val editLayout: ConstraintLayout
    private val closeEditButton: AppCompatImageView

    // Состояние
    private var statusSubtitle: String? = null
    /**
     * Set by showSelectionLayout and cleared by hideSelectionLayout. showEditLayout hides the
     * selection bar without clearing this flag.
     */
    var isSelectionMode = false
    /**
     * Set by showEditLayout and cleared by hideEditLayout. showSelectionLayout hides the edit bar
     * but leaves this flag as it is.
     */
    var isEditMode = false
    /**
     * Holds the message id passed to the last showEditLayout call. Hiding the edit bar does not
     * reset it.
     */
    var editingMessageId: Int = 0
    var counter: Int = 0
    /**
     * Records whether the info area should be visible. Each bind method reads it at the end to
     * keep the current mode after filling the views.
     */
    private var infoVisible: Boolean = true
    /**
     * When true, showContent reveals the single avatar image. When false, it reveals the photo
     * tile instead.
     */
    private var singlePhotoMode = false
    private var preTitleImage: AppCompatImageView? = null
    /**
     * Tells showContent whether to show the verified mark in front of the name and which padding
     * the name gets.
     */
    private var visiblePreTitle = false
    /**
     * Receives the action taps. While it is null, taps only run their local side effects: the
     * close buttons still hide their bars.
     */
    var listener: ToolbarActionListener? = null

    init {
        // Inflates toolbar_conversation with this view as the parent, so the findViewById calls
        // below look inside that layout.
        inflate(context, R.layout.toolbar_conversation, this)

        toolbar = findViewById(R.id.toolbar)
        conversationContainer = findViewById(R.id.conversation_container)

        singlePhoto = findViewById(R.id.photoSingle)
        photo = findViewById(R.id.photo)
        userName = findViewById(R.id.user_name)
        statusText = findViewById(R.id.status)

        selectionLayout = findViewById(R.id.selection_layout)
        counterText = findViewById(R.id.counter)
        closeButton = findViewById(R.id.close)
        deleteButton = findViewById(R.id.delete)
        replyButton = findViewById(R.id.reply)
        forwardButton = findViewById(R.id.forward)
        copyButton = findViewById(R.id.copy)
        spamButton = findViewById(R.id.spam)
        starButton = findViewById(R.id.star)
        editButton = findViewById(R.id.edit)
        pinButton = findViewById(R.id.pin)

        editLayout = findViewById(R.id.edit_layout)
        closeEditButton = findViewById(R.id.close_edit)

        // The field is nullable, so every later use goes through a safe call and is skipped if the
        // view is absent.
        preTitleImage = findViewById(R.id.preTitleImage)

        // Click listeners
        spamButton.setOnClickListener { listener?.onSpamClick() }
        copyButton.setOnClickListener { listener?.onCopyClick() }
        forwardButton.setOnClickListener { listener?.onForwardClick() }
        replyButton.setOnClickListener { listener?.onReplyClick() }
        starButton.setOnClickListener { listener?.onStarClick() }
        deleteButton.setOnClickListener { listener?.onDeleteClick() }
        editButton.setOnClickListener { listener?.onEditClick() }
        pinButton.setOnClickListener { listener?.onPinClick() }
        // Notifies the listener first, then hides the selection bar. Hiding the bar also shows the
        // info area again.
        closeButton.setOnClickListener {
            listener?.onCloseSelection()
            hideSelectionLayout()
        }
        closeEditButton.setOnClickListener {
            listener?.onCloseEditClick()
            hideEditLayout()
        }

        // Размер аватара
        val photoMargin = resources.getDimensionPixelSize(R.dimen.user_photo_margin)
        // The avatar side equals the action bar height minus the margin on both sides. For
        // example, a 56 px bar with an 8 px margin gives a 40 px square.
        val padding = context.getActionBarSize() - (photoMargin * 2)

        photo.layoutParams.apply {
            width = padding
            height = padding
        }
    }

    fun interface CounterListener { fun onCounterChanged(count: Int) }

    // Реакция на конкретные действия в тулбаре
    interface ToolbarActionListener {
        fun onCloseSelection()
        fun onForwardClick()
        fun onCopyClick()
        fun onReplyClick()
        fun onDeleteClick()
        fun onStarClick()
        fun onSpamClick()
        fun onCloseEditClick()
        fun onEditClick()
        fun onPinClick()
    }

    /**
     * Shows the name and status. The name gets 4 dp of left padding when the verified mark is
     * shown and 8 dp otherwise. Exactly one avatar view ends up visible.
     */
    fun showContent() {
        infoVisible = true
        preTitleImage?.apply {
            if (visiblePreTitle) {
                userName.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
                visibility = View.VISIBLE
            } else {
                userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
                visibility = View.GONE
            }
        }
        userName.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE

        if (singlePhotoMode) {
            // photo becomes INVISIBLE rather than GONE, so it keeps its place in the layout while
            // the single image shows.
            photo.visibility = View.INVISIBLE
            singlePhoto.visibility = View.VISIBLE
        } else {
            photo.visibility = View.VISIBLE
            singlePhoto.visibility = View.GONE
        }
    }

    /**
     * Hides every info view and resets the name padding to 8 dp. visiblePreTitle is left
     * untouched, so the next showContent can restore the mark.
     */
    fun hideContent() {
        infoVisible = false
        preTitleImage?.visibility = View.GONE
        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
        userName.visibility = View.GONE
        statusText.visibility = View.GONE
        photo.visibility = View.GONE
        singlePhoto.visibility = View.GONE
    }

    /** Установить счётчик выбранных */
    fun updateCounter(count: Int) {
        // Traced examples: a count of 0 or less closes both bars and brings back the info area. A
        // count of 3 opens the selection bar with reply, edit and pin hidden. A count of 1 shows
        // those three buttons.
        counterText.text = count.toString()

        if (count <= 0) {
            hideSelectionLayout()
            hideEditLayout()
        } else {
            showSelectionLayout()
        }

        // Reply, edit and pin are offered only when exactly one message is selected.
        replyButton.visibility = if (count == 1) View.VISIBLE else View.GONE
        editButton.visibility = replyButton.visibility
        pinButton.visibility = replyButton.visibility
    }

    /** Показать layout выбора */
    fun showSelectionLayout() {
        // Opens the selection bar over the info area and closes the edit bar.
        isSelectionMode = true
        selectionLayout.visibility = View.VISIBLE
        editLayout.visibility = View.GONE
        hideContent()
    }

    /** Скрыть layout выбора */
    fun hideSelectionLayout() {
        isSelectionMode = false
        selectionLayout.visibility = View.GONE
        editLayout.visibility = View.GONE
        showContent()
    }

    /** Показать layout редактирования */
    fun showEditLayout(messageId: Int) {
        // Stores the id and opens the edit bar in place of the selection bar and the info area.
        isEditMode = true
        editingMessageId = messageId
        editLayout.visibility = View.VISIBLE
        selectionLayout.visibility = View.GONE
        hideContent()
    }

    /** Скрыть layout редактирования */
    fun hideEditLayout() {
        // Also hides the selection bar, so closing edit always returns to the plain info view.
        isEditMode = false
        editLayout.visibility = View.GONE
        selectionLayout.visibility = View.GONE
        showContent()
    }

    /** Установить изображение user/group */
    fun bindUser(activity: Activity?, user: User?, glide: RequestManager) {
        // Clears the verified mark and its padding from any earlier bind before the new entity
        // sets them again.
        preTitleImage?.visibility = View.GONE
        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
        visiblePreTitle = false
        // A null or non-AppCompat activity skips all binding. Only the final show or hide step
        // runs.
        val compatActivity = activity as? AppCompatActivity
        if (compatActivity != null) {
            // Installs the inner toolbar from the inflated layout as the activity's support action
            // bar.
            compatActivity.setSupportActionBar(toolbar)

            val photoMargin = compatActivity.resources.getDimensionPixelSize(R.dimen.user_photo_margin)
            val padding = compatActivity.getActionBarSize() - (photoMargin * 2)

            // This is set before the null check, so a null user still leaves the single avatar
            // slot visible with whatever image it held before.
            singlePhotoMode = true
            singlePhoto.visibility = View.VISIBLE
            photo.visibility = View.INVISIBLE
            // РАБОТА С РАЗМЕРОМ АВАТАРА
            photo.layoutParams?.let { it.width = padding }
            photo.layoutParams?.let { it.height = padding }
            singlePhoto.layoutParams?.let { it.width = padding }
            singlePhoto.layoutParams?.let { it.height = padding }

            user?.let {
                preTitleImage?.apply {
                    if (it.verified) {
                        userName.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
                        visiblePreTitle = true
                        visibility = View.VISIBLE
                    } else {
                        visiblePreTitle = false
                        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
                        visibility = View.GONE
                    }
                }
                // Load avatar in single mode
                GlideHelper.loadAvatar(context, glide, it.smallPhoto, singlePhoto)

                // Имя пользователя
                userName.text = it.fullName()

                // Устанавливаем last seen
                statusSubtitle = it.onlineOrLastSeenString(compatActivity)
                // statusSubtitle keeps the status that was bound last. setChatSubTitle changes
                // only the text view.
                statusText.text = statusSubtitle

                // Click on profile
                conversationContainer.setOnClickListener { _ ->
                    compatActivity.openUserProfile(it)
                }
            }
        }

        // Re-applies the current mode. While a bar is open, the freshly bound views stay hidden.
        if (infoVisible) {
            showContent()
        } else {
            hideContent()
        }
    }

    /** Установить изображение user/group */
    fun bindGroup(activity: Activity?, group: Group?, glide: RequestManager) {
        // Follows the same flow as bindUser, filling in the group name, a status line and a click
        // handler that opens the group.
        preTitleImage?.visibility = View.GONE
        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
        visiblePreTitle = false
        val compatActivity = activity as? AppCompatActivity
        if (compatActivity != null) {
            compatActivity.setSupportActionBar(toolbar)

            val photoMargin = compatActivity.resources.getDimensionPixelSize(R.dimen.user_photo_margin)
            val padding = compatActivity.getActionBarSize() - (photoMargin * 2)

            singlePhotoMode = true
            singlePhoto.visibility = View.VISIBLE
            photo.visibility = View.INVISIBLE
            photo.layoutParams?.let { it.width = padding }
            photo.layoutParams?.let { it.height = padding }
            singlePhoto.layoutParams?.let { it.width = padding }
            singlePhoto.layoutParams?.let { it.height = padding }

            group?.let {
                preTitleImage?.apply {
                    if (it.verified) {
                        visiblePreTitle = true
                        userName.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
                        visibility = View.VISIBLE
                    } else {
                        visiblePreTitle = false
                        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
                        visibility = View.GONE
                    }
                }
                // Load avatar in single mode
                GlideHelper.loadAvatar(context, glide, it.smallPhoto, singlePhoto)

                // Название группы
                userName.text = it.name

                // Без статуса показываем тип сообщества (0 - группа, 1 - страница, 2 - мероприятие)
                val status = it.status
                // A group with an empty or null status shows its type instead. For example, type 1
                // gives group_type_page, and any type outside 0..2 gives an empty subtitle.
                statusSubtitle = if (status.isNullOrEmpty()) {
                    when (it.type) {
                        0 -> context?.getString(R.string.group_type_group)
                        1 -> context?.getString(R.string.group_type_page)
                        2 -> context?.getString(R.string.group_type_event)
                        else -> ""
                    }
                } else {
                    status
                }
                statusText.text = statusSubtitle

                // Click on profile
                conversationContainer.setOnClickListener { _ ->
                    compatActivity.openGroup(it)
                }
            }
        }

        if (infoVisible) {
            showContent()
        } else {
            hideContent()
        }
    }

    /** Установить данные беседы */
    fun bindConversation(activity: Activity?, conversation: Conversation?, glide: RequestManager) {

        preTitleImage?.visibility = View.GONE
        userName.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
        visiblePreTitle = false
        val compatActivity = activity as? AppCompatActivity
        if (compatActivity != null) {
            compatActivity.setSupportActionBar(toolbar)

            val photoMargin = compatActivity.resources.getDimensionPixelSize(R.dimen.user_photo_margin)
            val padding = compatActivity.getActionBarSize() - (photoMargin * 2)

            // Both avatar views get the same side length, so either view can be shown without
            // changing the layout.
            photo.layoutParams.width = padding
            photo.layoutParams.height = padding
            singlePhoto.layoutParams?.let { it.width = padding }
            singlePhoto.layoutParams?.let { it.height = padding }

            // peer id бесед начинаются с 2000000000
            val chatId = (conversation?.peer?.peerId ?: 0L) - 2000000000L

            // Peers below the offset bind nothing here. For example, peerId 2000000005 gives
            // chatId 5. A null conversation gives -2000000000 and is skipped, which also leaves
            // singlePhotoMode as the previous bind set it.
            if (chatId >= 0) {
                // Falls back to 0 when the chat settings are missing, so the status then reads as
                // zero members.
                val membersCount = conversation?.chat_settings?.members_count ?: 0
                val chatPhoto = conversation?.chat_settings?.photoUrl

                // The avatar is picked in this order: the chat's own photo, then a colored tile
                // when there are active users, then a shared default image.
                if (!chatPhoto.isNullOrEmpty()) {
                    // Большое фото чата
                    singlePhotoMode = true
                    GlideHelper.loadAvatar(context, glide, chatPhoto, singlePhoto)
                    singlePhoto.visibility = View.VISIBLE
                    photo.visibility = View.INVISIBLE
                } else {
                    // Собираем аватары активных пользователей
                    val activeUsers: VKList<User>? = conversation?.chat_settings?.active_users
                    if (!activeUsers.isNullOrEmpty()) {
                        // Есть активные пользователи
                        val urls = activeUsers.filterNotNull().map { it.photoForChat }
                        singlePhotoMode = false
                        // Uses the literal "Title" when the chat has no title, so the tile color
                        // is still derived from some text.
                        val title = conversation?.chat_settings?.title ?: "Title"
                        photo.setColorFromText(title)
                        singlePhoto.visibility = View.GONE
                        photo.visibility = View.VISIBLE
                    } else {
                        // Для беседы показываем общий аватар, если активных пользователей нет
                        singlePhotoMode = true
                        val groupSmallPhoto = "https://vk.com/images/community_200.png?ava=1"
                        GlideHelper.loadAvatar(context, glide, groupSmallPhoto, singlePhoto)
                        singlePhoto.visibility = View.VISIBLE
                        photo.visibility = View.INVISIBLE
                    }
                }

                // Название беседы
                userName.text = conversation?.chat_settings?.title

                // Статус (участники)
                val membersText = context.resources.getStringArray(R.array.number_members).let { array ->
                    "$membersCount ${membersCount.pluralize(array)}"
                }
                // For 3 members, the text is "3 " followed by the word form that pluralize picks
                // from the number_members array.
                statusText.text = membersText

                conversationContainer.setOnClickListener { _ ->
                    context?.let {
                        // Recomputes the chat id when the container is tapped, using the same
                        // offset. For example, peerId 2000000005 opens the chat details for id 5.
                        val userPeerId = conversation?.peer?.peerId ?: 0L
                        val userId = (userPeerId - 2000000000L).toInt()
                        it.openAboutChat(userId, null)
                    }
                }

            }
        }

        // Keeps the info area hidden if a selection or edit bar was open when the bind was called.
        if (infoVisible) {
            showContent()
        } else {
            hideContent()
        }
    }

    override fun setBackgroundColor(color: Int) = super.setBackgroundColor(color)

    /**
     * Replaces only the visible status text. The next bind call overwrites it.
     */
    fun setChatSubTitle(subTitle: String) {
        statusText.text = subTitle
    }

    /**
     * Only stores the flag. It takes effect on the next showContent call, and any bind call resets
     * it from the bound user or group.
     */
    fun setVisiblePreTitleImageView(isVisible: Boolean) {
        visiblePreTitle = isVisible
    }
}
