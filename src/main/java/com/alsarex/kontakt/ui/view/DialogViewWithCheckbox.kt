/*
 * Renders one row of a conversation or message list: avatar, title, date, a short preview line,
 * mute icons, an online marker, a selection checkbox and a bottom divider. The init block inflates
 * the layout, looks up the child views, reads the divider colour from the theme and tints the
 * checkbox. bind and bindWithTyping go through bindConversation, which resets the title state,
 * fills the avatar and title through the peer or chat helpers, works out read state and picks a
 * preview from typing text, a draft or the last message. bindMessage fills the same children from
 * a single Message instead. A click on the row toggles the checkbox, and each checkbox change is
 * passed to the listener given to setOnClickListener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import app.kontakt.extensions.buildAttachmentSummary
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.getAttrResourceId
import app.util.AppUtils
import app.util.IntPair
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

/**
 * A row view whose children come from R.layout.view_dialog_with_checkbox and are looked up once in
 * init. Bind calls only change their state, so every branch has to set each visibility it depends
 * on.
 */
class DialogViewWithCheckbox @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Shown only for chats that have active users but no photo URL, where it is coloured from the
     * chat title. Each branch that shows it hides simplePhotoView, and the reverse.
     */
    private val photoView: ColoredImageTextView
    private val onlineView: ImageView
    private val titleView: TextView
    private val dateView: TextView
    private val pushOffView: ImageView
    private val soundOffView: ImageView
    private val photoResponseView: ImageView
    private val messageTextView: DialogMessageTextView
    private val checkBox: CheckBox
    private val simplePhotoView: ImageView
    private val preTitleImageView: AppCompatImageView

    /**
     * Both divider sizes are set in pixels in init (1dp and 84dp); these defaults are replaced
     * there.
     */
    private var dividerHeight: Int = 1
    private var dividerInset: Int = 0
    /**
     * Used only as the fallback when the theme has no dividerLineColor.
     */
    @ColorInt private var dividerColor: Int = -7829368
    private val dividerPaint = Paint()

    /**
     * The online map holds a text per peer id that replaces the preview, and the draft map holds
     * draft text per peer id; either map may be null. The title and avatar are set first, then the
     * read state is computed, then one preview branch runs, and the online marker is set last.
     */
    private fun bindConversation(conversation: ConversationWithLastMessage, user: User?, onlineHashMap: HashMap<Long, String?>?, draftHashMap: HashMap<Long, String?>?, glide: RequestManager) {
        resetTitle(conversation)

        val lastMsg = conversation.last_message

        var online_mobile = false
        var online = false
        var message_text: String? = null
        if (lastMsg != null) {
            message_text = lastMsg.text
            dateView.text = AppUtils.formatRelativeDay(context, lastMsg.date)
            // Peer ids at or above 2000000000 take the chat path: the chat photo, and a title from
            // the chat settings or the active users. Other ids use the message's peer.
            if (lastMsg.peerId >= 2000000000L) {
                bindChatPhoto(conversation, glide)
                bindTitle(conversation, null, conversation.conversation?.chat_settings?.active_users)
            } else if (lastMsg.peer != null) {
                val from = lastMsg.peer
                bindPeer(lastMsg, conversation, glide)
                if (from is User) {
                    online_mobile = from.online_mobile
                    online = from.online
                    bindTitle(conversation, from, null)
                }
            }

            setPushOffViewVisibility(conversation)
        } else {
            soundOffView.visibility = View.GONE
            pushOffView.visibility = View.GONE
        }

        // A missing peer gives 0, which turns off both the online and draft lookups below.
        val peer_id = conversation.conversation?.peer?.peerId ?: 0L
        val fromMe = lastMsg?.isOut ?: false

        val msgIdBounded = lastMsg?.messageId ?: 0

        // An outgoing message is compared with out_read and an incoming one with in_read. For
        // example, messageId 105 with in_read 104 is unread. A missing message gives id 0, which
        // counts as read whenever the stored value is 0 or more.
        val read = if (fromMe) {
            msgIdBounded <= (conversation.conversation?.out_read ?: 0)
        } else {
            msgIdBounded <= (conversation.conversation?.in_read ?: 0)
        }

        val activeNow = peer_id != 0L && !(onlineHashMap?.get(peer_id)).isNullOrEmpty()
        val draftNow = peer_id != 0L && !(draftHashMap?.get(peer_id)).isNullOrEmpty()
        val draft_msg = draftHashMap?.get(peer_id)
        var str = message_text

        // Online text takes priority over a draft, and a draft is shown only once the last message
        // has been read.
        if (activeNow) {
            str = onlineHashMap?.get(peer_id)
        } else if (draftNow && read) {
            str = String.format(context.getString(R.string.messages_draft), draft_msg)
        }

        // Every branch below gets text of at most 28 characters.
        str = truncateText(str)

        // This is the normal case, where there is no online text and no draft to show.
        if (!activeNow && !(draftNow && read)) {
            val attachmentSize = lastMsg?.attachments?.size ?: 0
            val fwdSize = lastMsg?.fwdMessages?.size ?: 0
            val replyMessage = lastMsg?.reply_message

            setBackgroundForRead(read, fromMe)

            // Outgoing messages and chat peers also show a small avatar of the sender next to the
            // preview.
            if (fromMe || peer_id > LongPollUpdate.CHAT_OFFSET) {
                bindPhotoResponse(lastMsg, fromMe, user, glide, str, attachmentSize, replyMessage, fwdSize)
            } else {
                photoResponseView.visibility = View.GONE
                bindMessageText(str, attachmentSize, replyMessage, fwdSize, lastMsg, this)
            }
        } else if (activeNow) {
            // In this branch the background is not changed, so it keeps whatever the previous bind
            // set.
            messageTextView.setColoredText(str)
        } else if (draftNow) {
            // The draft branch clears any unread tint.
            messageTextView.setDraftText(str)
            setBackgroundResource(0)
        } else {
            messageTextView.setPlainText(str)
        }

        updateOnlineIndicator(online_mobile, online)
    }



    /**
     * This resets what a reused row may still carry: the reply avatar, the verified badge and the
     * 12dp title padding. The title text is replaced only when the chat title is non-empty;
     * otherwise it keeps its old text until bindTitle or bindGroup sets it.
     */
    private fun resetTitle(conversation: ConversationWithLastMessage){
        photoResponseView.visibility = View.GONE
        preTitleImageView.visibility = View.GONE
        titleView.setPadding(AppUtils.dpIntToPx(context, 12), 0, 0, 0)
        val title = conversation.conversation?.chat_settings?.title
        if (!title.isNullOrEmpty()){
            titleView.text = title
        }
    }

    /**
     * Null or empty input gives "". Text longer than 25 characters keeps indices 0 to 24 and gets
     * "...", so 30 characters become 28.
     */
    private fun truncateText(text: String?): String{
        return if (text.isNullOrEmpty()) {
            ""
        }
        else{
            if (text.length > 25) {
                text.substring(IntRange(0, 24)) + "..."
            }
            else{
                text
            }
        }
    }

    /**
     * Only an unread incoming message gets a tint: the selected colour with its alpha scaled by
     * 0.15. All other cases clear the background.
     */
    private fun setBackgroundForRead(read: Boolean, fromMe: Boolean){
        // не прочитано и не от меня
        if (!read && !fromMe){
            val selectedColor: Int = context.getSelectedColor()
            setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, .15f))
        } else{
            setBackgroundResource(0)
        }
    }

    /**
     * The mobile flag wins over plain online; with neither set, the marker is removed from the
     * layout. The checkbox is made non-focusable on every call.
     */
    private fun updateOnlineIndicator(isMobile: Boolean, online: Boolean){
        if (isMobile) {
            onlineView.visibility = View.VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = View.VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = View.GONE
        }

        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
    }

    /**
     * The parameter named context is this row, so its Android context is reached as
     * context.context. When there is an attachment, a reply, forwards or a location, the preview
     * becomes a summary line plus the truncated message text. The single range covers only the
     * summary, so "Photo" followed by "hi" gives "Photo\nhi" with range (0, 5).
     */
    private fun bindMessageText(str: String, attachmentsSize: Int, replyMessage: Message?, fwdMessagesSize: Int, lastMessage: Message?, context: DialogViewWithCheckbox){

        if (attachmentsSize > 0 || replyMessage != null || fwdMessagesSize > 0 || lastMessage?.geo != null){

            val rangesList = ArrayList<IntPair>()

            var prefix: String? = if (attachmentsSize <= 0 && replyMessage == null && fwdMessagesSize <= 0 && lastMessage?.geo == null) {
                context.context.getString(R.string.dialogs_another)
            } else if (lastMessage != null) {
                buildAttachmentSummary(lastMessage, context.context) ?: context.context.getString(R.string.dialogs_attachment)
            } else {
                context.context.getString(R.string.dialogs_attachment)
            }

            rangesList.add(IntPair(0, prefix?.length ?: 0))

            if (!lastMessage?.text.isNullOrEmpty()) {
                prefix = "$prefix\n${truncateText(lastMessage?.text)}"
            }

            context.messageTextView.setTextWithRanges(prefix, rangesList)
        } else {
            context.messageTextView.setPlainText(str)
        }
    }

    /**
     * The small avatar comes from the sender's smallPhoto when the sender is a User or a Group. A
     * sender of any other type gets a fixed placeholder image. With no sender, an outgoing message
     * uses the current user's photo and an incoming one uses the placeholder.
     */
    private fun bindPhotoResponse(lastMsg: Message?, fromMe: Boolean, user: User?, glide: RequestManager, str: String, attachmentsSize: Int, replyMessage: Message?, fwdMessagesSize: Int){
        photoResponseView.visibility = View.VISIBLE

        bindMessageText(str, attachmentsSize, replyMessage, fwdMessagesSize, lastMsg, this)

        val photo_response_link: String? = if (lastMsg?.from != null) {
            val from = lastMsg.from
            if (from is User) {
                from.smallPhoto
            } else if (from is Group) {
                from.smallPhoto
            } else {
                "https://vk.com/images/camera_100.png?ava=1"
            }
        } else {
            if (fromMe) {
                user?.smallPhoto
            } else {
                "https://vk.com/images/camera_100.png?ava=1"
            }
        }

        glide.load(photo_response_link).circleCrop().into(photoResponseView)
    }

    /**
     * The divider values are set before inflation, the children are looked up after it, and
     * setupThemeParameters runs last because it needs checkBox.
     */
    init {
        dividerHeight = AppUtils.dpIntToPx(context, 1)
        dividerInset = AppUtils.dpIntToPx(context, 84)

        // The TypedArray has to be recycled after reading, which the next lines do.
        val a = context.theme.obtainStyledAttributes(intArrayOf(R.attr.dividerLineColor))
        dividerColor = a.getColor(0, dividerColor)
        a.recycle()
        // A plain fill without anti-aliasing keeps the 1px-scale line sharp.
        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL


        inflate(context, R.layout.view_dialog_with_checkbox, this)
        photoView = findViewById<com.alsarex.kontakt.ui.view.ColoredImageTextView>(R.id.photo)
        onlineView = findViewById<ImageView>(R.id.online)
        titleView = findViewById<TextView>(R.id.title)
        dateView = findViewById<TextView>(R.id.date)
        pushOffView = findViewById<ImageView>(R.id.push_off)
        soundOffView = findViewById<ImageView>(R.id.sound_off)
        photoResponseView = findViewById<ImageView>(R.id.photo_response)
        messageTextView = findViewById<DialogMessageTextView>(R.id.message_text)
        checkBox = findViewById<CheckBox>(R.id.checkbox)
        simplePhotoView = findViewById<ImageView>(R.id.simplePhoto)
        preTitleImageView = findViewById<AppCompatImageView>(R.id.preTitleImage)

        setupThemeParameters(context)
    }

    /**
     * There are three cases. If the chat has a photo URL, it is loaded into simplePhotoView. With
     * no URL and no active users, a fixed placeholder image is loaded. With no URL but some users,
     * photoView is shown and coloured from the chat title, or from "Title" when the chat has none.
     */
    private fun bindChatPhoto(conversation: ConversationWithLastMessage, glide: RequestManager){
        val chatPhotoLinks: MutableList<String?> = ArrayList()
        val active_users: MutableList<User?>? = conversation.conversation?.chat_settings?.active_users
        val chatPhotoLink = (conversation.conversation?.chat_settings?.photoUrl)

        if (chatPhotoLink.isNullOrEmpty()){
            if (active_users == null || active_users.isEmpty()) {

                photoView.visibility = View.GONE
                simplePhotoView.visibility = View.VISIBLE
                loadPhoto(glide, "https://vk.com/images/community_200.png?ava=1")

            } else {

                active_users.forEach { user: User? ->
                    user?.let { u ->
                        if (u.deactivated == "banned" || u.deactivated == "deleted"){
                            // A banned or deleted user gets its bannedPhoto rather than its
                            // mediumPhoto.
                            chatPhotoLinks.add(u.bannedPhoto)
                        } else {
                            chatPhotoLinks.add(u.mediumPhoto)
                        }
                    }
                }

                photoView.visibility = View.VISIBLE
                simplePhotoView.visibility = View.INVISIBLE

                val fakeGroupTitle = conversation.conversation?.chat_settings?.title ?: "Title"
                photoView.setColorFromText(fakeGroupTitle)

            }
        } else{
            photoView.visibility = View.GONE
            simplePhotoView.visibility = View.VISIBLE
            loadPhoto(glide, chatPhotoLink)
        }
    }

    /**
     * This always targets simplePhotoView, cropped to a circle.
     */
    private fun loadPhoto(glide: RequestManager, link: String?){
        glide
                .load(link)
                .circleCrop()
                .into(simplePhotoView)
    }

    /**
     * The peer avatar always goes to simplePhotoView. A User peer sets the title from its name;
     * for a Group, bindGroup sets the title.
     */
    private fun bindPeer(lastMsg: Message, conversation: ConversationWithLastMessage, glide: RequestManager) {
        photoView.visibility = View.GONE
        simplePhotoView.visibility = View.VISIBLE

        (lastMsg.peer as? User)?.let { user ->
            bindUser(user, glide)

            bindTitle(conversation, user, null)
        }
        (lastMsg.peer as? Group)?.let { group ->

            bindGroup(group, conversation, glide)
        }
    }

    /**
     * A verified user shows the badge and shrinks the title padding to 4dp so the name sits next
     * to it; otherwise the padding is 12dp and the badge is hidden.
     */
    private fun bindUser(user: User, glide: RequestManager) {
        if (user.verified) {
            titleView.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
            preTitleImageView.visibility = View.VISIBLE
        } else {
            titleView.setPadding(AppUtils.dpIntToPx(context, 12), 0, 0, 0)
            preTitleImageView.visibility = View.GONE
        }


        val link = if (user.deactivated == "banned" || user.deactivated == "deleted") user.bannedPhoto else user.mediumPhoto

        loadPhoto(glide, link)
    }

    private fun bindGroup(group: Group, conversation: ConversationWithLastMessage, glide: RequestManager) {
        if (group.verified) {
            titleView.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
            preTitleImageView.visibility = View.VISIBLE
        } else {
            titleView.setPadding(AppUtils.dpIntToPx(context, 12), 0, 0, 0)
            preTitleImageView.visibility = View.GONE
        }

        // A null medium photo becomes an empty link, so Glide gets "" instead of null.
        val link = if (group.deactivated == "banned" || group.deactivated == "deleted") group.getBannedPhoto() else group.getMediumPhoto() ?: ""

        loadPhoto(glide, link)

        // A non-empty chat title takes priority over the group name.
        val groupChatTitle = conversation.conversation?.chat_settings?.title

        if (!groupChatTitle.isNullOrEmpty()) {
            titleView.text = groupChatTitle
            return
        }

        titleView.text = group.name
    }

    /**
     * The chat title wins. Otherwise the user's full name is used, and failing that the active
     * users joined with ", ", where each element's toString is used and null elements print as
     * "null". If both are null, the title is set to null.
     */
    private fun bindTitle(conversation: ConversationWithLastMessage, user: User?, activeUsers: MutableList<User?>?){
        if (!conversation.conversation?.chat_settings?.title.isNullOrEmpty()) {
            titleView.text = conversation.conversation?.chat_settings?.title
            return
        }
        titleView.text = user?.fullName() ?: activeUsers?.joinToString(", ")
    }

    /**
     * Notifications that are off forever, or off until a positive time, show only the push-off
     * icon. Otherwise the sound-off icon is shown only when no_sound is set. Having no push
     * settings hides both.
     */
    private fun setPushOffViewVisibility(conversation: ConversationWithLastMessage){
        conversation.conversation?.push_settings?.let {

            if (it.disabled_forever) {
                soundOffView.visibility = View.GONE
                pushOffView.visibility = View.VISIBLE

            } else if (it.disabled_until > 0L) {
                soundOffView.visibility = View.GONE
                pushOffView.visibility = View.VISIBLE

            } else {
                pushOffView.visibility = View.GONE

                if (it.no_sound) {
                    soundOffView.visibility = View.VISIBLE
                } else {
                    soundOffView.visibility = View.GONE
                }
            }
        } ?: run {
            pushOffView.visibility = View.GONE
            soundOffView.visibility = View.GONE
        }
    }

    /**
     * Index 1 (mainTextColor) sets the checkbox text colour and index 2 (uncheckedColor) sets its
     * unchecked tint, each falling back to grey_700. The attributes are recycled before the tint
     * is applied.
     */
    private fun setupThemeParameters(context: Context){
        val attributes: TypedArray = context.theme.obtainStyledAttributes(
                intArrayOf(R.attr.cardItemBackgroundColor, R.attr.mainTextColor, R.attr.uncheckedColor, R.attr.dialogBackground))

        // The states pair up by position with colors: unchecked uses the theme colour and checked
        // uses the selected colour.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))

        val colors = intArrayOf(attributes.getColor(2, ContextCompat.getColor(context, R.color.grey_700)), context.getSelectedColor())

        // Create a ColorStateList from the states and colors
        // create the checkbox ColorStateList
        val checkboxColor = ColorStateList(states, colors)

        checkBox.setTextColor(attributes.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))

        attributes.recycle()

        CompoundButtonCompat.setButtonTintList(checkBox, checkboxColor)
    }

    /**
     * Every checked change, whether from a tap or from setChecked, calls the stored listener with
     * this row as its argument.
     */
    private fun onCheckedChange(listener: OnClickListener?, v: CompoundButton?, isChecked: Boolean): Unit {
        listener?.onClick(this)
    }

    /**
     * A row click flips the checkbox, which then fires onCheckedChange.
     */
    private fun onRootClick(v: View): Unit{
        setChecked(!isChecked)
    }


    /**
     * Without typing or draft maps, the preview always comes from the last message.
     */
    fun bind(conversation: ConversationWithLastMessage, user: User?, glide: RequestManager): Unit{
        bindConversation(conversation, user, null, null, glide)
    }

    fun bindWithTyping(conversation: ConversationWithLastMessage, user: User?, typingHashMap: HashMap<Long, String?>, drafts: HashMap<Long, String?>, glide: RequestManager): Unit{
        bindConversation(conversation, user, typingHashMap, drafts, glide)
    }

    /**
     * A single message is shown with its sender's avatar in simplePhotoView, with no badge and no
     * reply avatar. It is always treated as read, so the background is cleared.
     */
    fun bindMessage(message: Message, user: User?, glide: RequestManager): Unit{
        val message_text = message.text

        dateView.text = AppUtils.formatRelativeDay(context, message.date)

        photoView.visibility = View.GONE
        simplePhotoView.visibility = View.VISIBLE
        preTitleImageView.visibility = View.GONE
        titleView.setPadding(AppUtils.dpIntToPx(context, 12), 0, 0, 0)


        var online = false
        var online_mobile = false
        message.from?.let { from ->
            if (from is User) {
                loadPhoto(glide, from.mediumPhoto)
                online = from.online
                online_mobile = from.online_mobile
                titleView.text = from.fullName()
            } else if (from is Group) {
                loadPhoto(glide, from.getMediumPhoto() ?: "")
                titleView.text = from.name
            }
        }

        val fwdMessageCount = message.fwdMessages.size
        val fromMe = message.isOut
        photoResponseView.visibility = View.GONE

        val attachmentSize = message.attachments.size
        val replyMessage = message.reply_message

        // For empty text the summary is chosen in this order: attachments, reply, forwards,
        // location, anything else. For example, 3 forwards give "3 " followed by the pluralized
        // word, lowercased.
        if (message_text.isNullOrEmpty()) {
            val rangesList = ArrayList<IntPair>()

            var prefix: String = if (attachmentSize > 0) {
                buildAttachmentSummary(message, context) ?: context.getString(R.string.dialogs_attachment)
            } else if (replyMessage != null){
                context.getString(R.string.reply_msg)
            } else if (fwdMessageCount > 0){
                val second_word: String = fwdMessageCount.pluralize(context.resources.getStringArray(R.array.number_fwd_msg)).lowercase()
                "$fwdMessageCount " + second_word
            } else if (message.geo != null){
                "${context.getString(R.string.messages_geo)}: ${message.geo?.place?.title ?: ""}"
            } else {
                context.getString(R.string.dialogs_another)
            }

            rangesList.add(IntPair(0, prefix.length))
            if (!message.text.isNullOrEmpty()) {
                prefix += "\n${message.text}"
            }

            messageTextView.setTextWithRanges(truncateText(prefix), rangesList)
        } else {
            messageTextView.setPlainText(truncateText(message_text))
        }

        setBackgroundForRead(true, fromMe)
        updateOnlineIndicator(online_mobile, online)
    }

    /**
     * The checked state lives only in the checkbox; the row keeps no copy.
     */
    val isChecked: Boolean
        get() = checkBox.isChecked

    /**
     * The divider is drawn after the children so it sits on top. It runs from dividerInset to the
     * right edge and covers the bottom dividerHeight pixels.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        canvas.drawRect(
                dividerInset.toFloat(), height.toFloat() - dividerHeight,
                width.toFloat(), height.toFloat(), dividerPaint
        )
    }

    /**
     * Returning false lets the framework apply alpha to this row without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * GONE removes the checkbox from the layout.
     */
    fun setCheckboxVisibility(visible: Boolean): Unit{
        checkBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setChecked(checked: Boolean): Unit{
        checkBox.isChecked = checked
    }

    /**
     * A non-null listener is not set on the root: row clicks toggle the checkbox instead, and the
     * original listener runs from the checkbox change callback. With null, the root loses its
     * click handler and checkbox changes call no listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        var click = l
        if (click != null) click = OnClickListener { v -> onRootClick(v) }
        checkBox.setOnCheckedChangeListener { v, isChecked -> onCheckedChange(l, v, isChecked)}
        super.setOnClickListener(click)
    }
}
