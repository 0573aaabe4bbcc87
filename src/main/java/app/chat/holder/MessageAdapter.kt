/*
 * Shows a conversation as a RecyclerView list whose items can be messages, pending or deleted
 * messages and date headers, with one footer row for loading, empty, load-more or end-of-data.
 * getItemViewType sorts each item into a layout by a fixed order of checks, onCreateViewHolder
 * inflates the layout and picks a holder for that type, and onBindViewHolder passes the item plus
 * shared state to the holder. The shared state is the size limits, the selected message ids, the
 * playing audio and weakly held listeners. Selection mode, audio playback updates and load-more
 * clicks change that state and then ask the list to redraw the rows they affect.
 */
package app.chat.holder

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openMessage
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.adapter.chat.DateHeader
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.DeletedMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.ui.view.ToolbarConversationView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.PositionedClickListener
import ui.callback.VideoListener

/**
 * displayMode is only passed on to the load-more row, and glide is handed to every holder that
 * loads images.
 */
class MessageAdapter(var displayMode: Int, glide: RequestManager) : FeedPostAdapter<Any>(glide) {
    internal var chatId: Long? = null

    fun setChatId(chatId: Long?) {
        this.chatId = chatId
    }

    /**
     * Kept weakly so the adapter does not keep the listener alive; it is handed to the photo and
     * text message holders.
     */
    private var audioListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null

    fun setAudioListener(audioListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?) {
        this.audioListener = audioListener
    }

    /**
     * Read by every full bind of MessageLayoutHolder and AvatarMessageHolder, including the
     * partial rebinds that updatePlayingAudio triggers.
     */
    internal var playingAudio: PlayingAudioMessage? = null

    fun setPlayingAudio(m: PlayingAudioMessage?) {
        this.playingAudio = m
    }

    /**
     * Told the selected count after every toggle; when the selection is emptied that count is 0.
     */
    var toolbarListener: WeakReference<ToolbarConversationView.CounterListener>? = null

    /**
     * Scans items in order, counting non-message entries too, so the result is an adapter position
     * and not an index among messages. Matching is by id and the first match wins; -1 means the
     * message is not in the list.
     */
    private fun indexOfMessage(m: Message): Int {
        var i = 0
        for (o in  items) {
            if (o is Message) {
                if (o.id == m.id) {
                    return i
                }
            }
            i++
        }
        i = -1

        return i
    }

    /**
     * Searches depth-first through a message and its nested forwarded messages for the one whose
     * id equals the playing message's id. Every child subtree is searched and the first non-null
     * result in list order is kept. For example, if A forwards B and B forwards C, a playing C is
     * found through A. A null playingMessage.message never matches, since a null id is not equal
     * to a message's id.
     */
    private fun findPlayingMessage(forwardMessage: Message, playingMessage: PlayingAudioMessage): Message? {
        if (playingMessage.message?.id == forwardMessage.id) {
            return forwardMessage
        } else if (forwardMessage.fwdMessages.isNotEmpty()) {
            forwardMessage.fwdMessages
                .map { findPlayingMessage(it, playingMessage) }
                .firstOrNull { it != null }
                ?.let { return it }
        }
        return null
    }

    /**
     * Returns the position of the top-level row that holds the playing message, either directly or
     * inside its forwards, or -1 when no row holds it.
     */
    private fun indexOfPlayingMessage(m: PlayingAudioMessage): Int {
        var i = 0
        for (o in items) {
            if (o is Message) {
                if (findPlayingMessage(o, m) != null) {
                    return i
                }
            }
            i++
        }
        i = -1

        return i
    }
    /**
     * Only requests a partial redraw, with m as the payload, and only when m has both a message
     * and an audio message. The rebinding holder reads the playingAudio field and not the payload,
     * so setPlayingAudio has to run first for the row to show the new state.
     */
    fun updatePlayingAudio(m: PlayingAudioMessage?) {
        if (m?.message != null && m.audioMessage != null) {
            val index = indexOfPlayingMessage(m)
            if (index != -1) {
                notifyItemChanged(index, m)
            }
        }
    }

    /**
     * Starts on the first handleClick and ends only through clearSelection, which toggleSelection
     * also calls when the last id is removed.
     */
    var selectionStarted = false
        private set
    /**
     * Holds messageId values, while indexOfMessage matches rows by id, so both fields must be set
     * for selection to redraw the right row.
     */
    val selectedIds = HashSet<Int>()
    var scrollListener: WeakReference<AttachmentListener>? = null
    var sizeListener: WeakReference<VideoListener>? = null
    var messageListener: WeakReference<MessageListener>? = null
    var clickListener: WeakReference<ActionListener>? = null
    /**
     * Decides the footer when nothing is loading and the list is not empty: the load-more row
     * while true, the all-loaded row once false.
     */
    var hasMore = true

    /**
     * Positions at or past items.size are the footer row. For those, loading takes precedence over
     * the empty state, and the empty state over hasMore.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            if (loading) {
                return TYPE_LOADING
            } else if (emptyVisible) {
                return TYPE_EMPTY
            } else {
                if (hasMore) {
                    return TYPE_LOAD_MORE
                }
                return TYPE_ALL_DATA_LOADED
            }
        }

        val obj = items[position]

        // System messages are checked first, so a message with a non-empty action type always
        // shows as a one-line header, whatever it holds.
        if (obj is Message && obj.action?.type?.isNotEmpty() == true) {
            return MESSAGE_TYPE_SYSTEM
        }

        // peerId from 2000000000 up marks a group conversation
        if (obj is Message && (obj.isOut == false) && obj.photos.size == 1 && (obj.photos[0]).isKontactSticker && obj.peerId >= 2000000000 && obj?.reply_message == null) {
            // The checks below run in order and the first match wins. Nearly all of them require
            // reply_message to be null, so a reply skips the special layouts and falls through to
            // the group, out or in text types. For example, an incoming sticker in peer 2000000005
            // with no reply becomes STICKER_GROUP_SENDER, but with a reply it becomes
            // INCOMING_GROUP.
            return MESSAGE_TYPE_PHOTO_GROUP_SENDER
        }
        // A single photo flagged isKontactSticker gets the sticker-style layouts here, before the
        // plain single-photo checks, so such a photo never reaches them.
        if (obj is Message && (obj.isOut) && obj.photos.size == 1 && (obj.photos[0]).isKontactSticker && obj?.reply_message == null) {
            return MESSAGE_TYPE_PHOTO_OUT2
        }
        if (obj is Message && (obj.isOut == false) && obj.photos.size == 1 && (obj.photos[0]).isKontactSticker && obj?.reply_message == null) {
            return MESSAGE_TYPE_PHOTO_IN2
        }
        if (obj is Message && (obj.isOut == false) && (obj.stickers.size > 0) && obj.peerId >= 2000000000 && obj?.reply_message == null) {
            return MESSAGE_TYPE_STICKER_GROUP_SENDER
        }
        // A plain single-photo row needs exactly one photo, exactly one attachment, no geo, no
        // forwards and null or empty text. Any extra content sends the message to the text
        // layouts.
        if (obj is Message && (obj.isOut == false) && obj.photos.size == 1 && obj.geo == null && obj.fwdMessages.size == 0 && obj.attachments.size == 1 && (obj?.text == null || obj?.text?.isEmpty() == true) && obj.peerId >= 2000000000 && obj?.reply_message == null) {
            return MESSAGE_TYPE_SINGLE_PHOTO_GROUP_IN
        }
        if (obj is Message && (obj.isOut) && obj.photos.size == 1 && obj.geo == null && obj.fwdMessages.size == 0 && obj.attachments.size == 1 && (obj?.text == null || obj?.text?.isEmpty() == true) && obj?.reply_message == null) {
            return MESSAGE_TYPE_SINGLE_PHOTO_OUT
        }
        if (obj is Message && (obj.isOut == false) && obj.photos.size == 1 && obj.geo == null && obj.fwdMessages.size == 0 && obj.attachments.size == 1 && (obj?.text == null || obj?.text?.isEmpty() == true) && obj?.reply_message == null) {
            return MESSAGE_TYPE_SINGLE_PHOTO_IN
        }
        // Outgoing stickers, graffiti and gifts have no group variant, so the side of the
        // conversation alone decides their type.
        if (obj is Message && (obj.isOut) && (obj.stickers.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_STICKER_OUT
        }
        if (obj is Message && (obj.isOut == false) && (obj.stickers.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_STICKER_IN
        }
        if (obj is Message && (obj.isOut == false) && (obj.graffities.size > 0) && obj.peerId >= 2000000000 && obj?.reply_message == null) {
            return MESSAGE_TYPE_GRAFFITY_G_IN
        }
        if (obj is Message && (obj.isOut) && (obj.graffities.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_GRAFFITY_OUT
        }
        if (obj is Message && (obj.isOut == false) && (obj.graffities.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_GRAFFITY_IN
        }
        // Gifts have no group-incoming type, so an incoming gift in a group conversation matches
        // GIFT_IN here before reaching INCOMING_GROUP.
        if (obj is Message && (obj.isOut) && (obj.gifts.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_GIFT_OUT
        }
        if (obj is Message && (obj.isOut == false) && (obj.gifts.size > 0) && obj?.reply_message == null) {
            return MESSAGE_TYPE_GIFT_IN
        }
        if (obj is Message && (obj.isOut == false) && obj.peerId >= 2000000000) {
            return MESSAGE_TYPE_INCOMING_GROUP
        }
        // Items that are not messages, pending messages, deleted messages or date headers are
        // drawn as the empty row.
        return if (obj is Message && obj.isOut) {
            MESSAGE_TYPE_OUT
        } else if (obj is Message && !obj.isOut) {
            MESSAGE_TYPE_IN
        } else if (obj is PendingMessage) {
            MESSAGE_TYPE_PENDING
        } else if (obj is DeletedMessage) {
            MESSAGE_TYPE_DELETE
        } else if (obj is DateHeader) {
            MESSAGE_TYPE_DATE_HEADER
        } else {
            TYPE_EMPTY
        }
    }

    /**
     * Every view type that getItemViewType returns has a case here, so the fallback only runs for
     * view type values produced some other way.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        val mLayoutInflater = LayoutInflater.from(viewGroup.context)

        when (viewType) {
            TYPE_LOADING -> {
                val parent = mLayoutInflater.inflate(R.layout.layout_loading_item, viewGroup, false)
                holder = LoadingHolder(parent)
            }
            TYPE_LOAD_MORE -> {
                val parent = mLayoutInflater.inflate(R.layout.comment_load_more, viewGroup, false)
                holder = FeedPostAdapter.LoadMoreHolder(parent)
            }
            TYPE_ALL_DATA_LOADED -> {
                val parent = mLayoutInflater.inflate(R.layout.layout_all_data_loaded_item, viewGroup, false)
                holder = AllDataLoadedHolder(parent)
            }
            TYPE_EMPTY -> {
                val parent = mLayoutInflater.inflate(R.layout.layout_empty_item, viewGroup, false)
                holder = EmptyHolder(parent)
            }
            MESSAGE_TYPE_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.message_in_item, viewGroup, false)
                holder = MessageLayoutHolder(parent, glide)
            }
            MESSAGE_TYPE_OUT -> {
                val parent = mLayoutInflater.inflate(R.layout.message_out_item, viewGroup, false)
                holder = MessageLayoutHolder(parent, glide)
            }
            // Pending messages reuse the outgoing layout and holder; onBindViewHolder tells the
            // two cases apart by the item's class.
            MESSAGE_TYPE_PENDING -> {
                val parent = mLayoutInflater.inflate(R.layout.message_out_item, viewGroup, false)
                holder = MessageLayoutHolder(parent, glide)
            }
            MESSAGE_TYPE_INCOMING_GROUP -> {
                val parent = mLayoutInflater.inflate(R.layout.message_group_in_item, viewGroup, false)
                holder = AvatarMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_DELETE -> {
                val parent = mLayoutInflater.inflate(R.layout.deleted_message_item, viewGroup, false)
                holder = DeletedMessageHolder(parent)
            }
            MESSAGE_TYPE_DATE_HEADER -> {
                val parent = mLayoutInflater.inflate(R.layout.header_date_item, viewGroup, false)
                holder = DateHeaderViewHolder(parent)
            }
            // System messages reuse the date header layout; onBindViewHolder shows the message
            // text in it.
            MESSAGE_TYPE_SYSTEM -> {
                val parent = mLayoutInflater.inflate(R.layout.header_date_item, viewGroup, false)
                holder = DateHeaderViewHolder(parent)
            }
            MESSAGE_TYPE_STICKER_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_in_item, viewGroup, false)
                holder = StickerMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_STICKER_OUT -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_out_item, viewGroup, false)
                holder = StickerMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_GIFT_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.gift_in_item, viewGroup, false)
                holder = GiftMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_GIFT_OUT -> {
                val parent = mLayoutInflater.inflate(R.layout.gift_out_item, viewGroup, false)
                holder = GiftMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_GRAFFITY_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.graffiti_in_item, viewGroup, false)
                holder = GraffitiHolder(parent, glide)
            }
            MESSAGE_TYPE_GRAFFITY_OUT -> {
                val parent = mLayoutInflater.inflate(R.layout.graffiti_out_item, viewGroup, false)
                holder = GraffitiHolder(parent, glide)
            }
            MESSAGE_TYPE_GRAFFITY_G_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.graffiti_group_in_item, viewGroup, false)
                holder = PhotoGraffitiHolder(parent, glide)
            }
            MESSAGE_TYPE_STICKER_GROUP_SENDER -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_group_in_item, viewGroup, false)
                holder = StickerSenderHolder(parent, glide)
            }
            // Reuses the group sticker layout, but with a holder for sticker-flagged photos.
            MESSAGE_TYPE_PHOTO_GROUP_SENDER -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_group_in_item, viewGroup, false)
                holder = PhotoSenderHolder(parent, glide)
            }
            MESSAGE_TYPE_PHOTO_OUT2 -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_out_item, viewGroup, false)
                holder = PhotoMessageHolder2(parent, glide)
            }
            MESSAGE_TYPE_PHOTO_IN2 -> {
                val parent = mLayoutInflater.inflate(R.layout.sticker_in_item, viewGroup, false)
                holder = PhotoMessageHolder2(parent, glide)
            }
            MESSAGE_TYPE_SINGLE_PHOTO_OUT -> {
                val parent = mLayoutInflater.inflate(R.layout.message_single_photo_out_item, viewGroup, false)
                holder = PhotoMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_SINGLE_PHOTO_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.message_single_photo_in_item, viewGroup, false)
                holder = PhotoMessageHolder(parent, glide)
            }
            MESSAGE_TYPE_SINGLE_PHOTO_GROUP_IN -> {
                val parent = mLayoutInflater.inflate(R.layout.message_single_photo_group_in_item, viewGroup, false)
                holder = MessageViewHolder(parent, glide)
            }
            else -> {
                holder = super.onCreateViewHolder(viewGroup, viewType)
            }
        }

        return holder
    }

    /**
     * The first click on a message starts selection mode and selects that message. Once selection
     * has started, clicks go to the message listener instead and do not toggle anything here.
     */
    fun handleClick(view: View, message: Message) {
        if (!selectionStarted) {
            selectionStarted = true
            toggleSelection(view, message)
        } else {
            messageListener?.get()?.onMessageClick(view, message)
        }
    }

    /**
     * Adds or removes the message's id and redraws only that row, when indexOfMessage finds it.
     * Removing the last id ends selection mode and redraws every row. The counter is reported
     * after either branch, so the toolbar sees the final size.
     */
    fun toggleSelection(view: View, message: Message) {
        if (!selectedIds.contains(message.messageId)) {
            selectedIds.add(message.messageId)
            indexOfMessage(message).let {
                if (it != -1) {
                    notifyItemChanged(it)
                }
            }
        } else {
            selectedIds.remove(message.messageId)
            indexOfMessage(message).let {
                if (it != -1) {
                    notifyItemChanged(it)
                }
            }
            if (selectedIds.isEmpty()) {
                clearSelection()
            }
        }
        toolbarListener?.get()?.onCounterChanged(selectedIds.size)
    }

    /**
     * Uses notifyDataSetChanged because every row that showed a selection must be rebound without
     * it.
     */
    fun clearSelection() {
        selectionStarted = false
        this.selectedIds.clear()

        notifyDataSetChanged()
    }

    /**
     * Passed to every message holder's bind, so set maxWidth and maxHeight before rows are bound;
     * rows already drawn only pick up new values when they are rebound.
     */
    var maxWidth: Int = 0
    var maxHeight: Int = 0
        set(maxHeight: Int) {
            field = maxHeight
        }

    var avatarSize: Int = 0

    /**
     * The first branch whose type check matches handles the holder. Message holders ignore items
     * of any other class at that position, so they keep whatever they were showing before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StickerMessageHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bind(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is StickerSenderHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bind(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is PhotoMessageHolder2 -> {
                val message = items[position]
                if (message is Message) {
                    holder.bind(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is PhotoSenderHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bind(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is PhotoMessageHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bindMessage(maxWidth, maxHeight, message, selectedIds, messageListener, audioListener)
                }
            }
            is MessageViewHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bind(maxWidth, maxHeight, message, selectedIds, messageListener, audioListener)
                }
            }
            is GraffitiHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bindMessage(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is PhotoGraffitiHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bindMessage(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is GiftMessageHolder -> {
                val message = items[position]
                if (message is Message) {
                    holder.bindMessage(message, maxWidth, maxHeight, selectedIds, messageListener)
                }
            }
            is LoadingHolder -> {
                // Tints the indeterminate spinner with the selected color using MULTIPLY mode on
                // every bind.
                holder.progressBar?.isIndeterminate = true
                val color = holder.itemView.context.getSelectedColor()
                holder.progressBar?.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
            }
            is FeedPostAdapter.LoadMoreHolder -> {
                // The clicked view is ignored; a click only reaches clickListener, and does
                // nothing when that listener is unset or has been collected.
                holder.bindLoadMore(items.size, displayMode) { view ->
                    clickListener?.get()?.onAction()
                }
            }
            is MessageLayoutHolder -> {
                val message = items[position]
                if (message is Message) {
                    // Outgoing and incoming rows share this holder, and message.isOut tells it
                    // which side to draw.
                    holder.bindMessage(maxWidth,
                        maxHeight,
                        message,
                        playingAudio,
                        selectedIds,
                        message.isOut,
                        messageListener,
                        scrollListener,
                        audioListener,
                        sizeListener,
                        WeakReference(clickHandler),
                        WeakReference(forwardClickListener))
                }
                // Pending messages are always bound with true in the third argument and get no
                // size limits or selection set.
                if (message is PendingMessage) {
                    holder.bindPending(message, playingAudio, true, messageListener,
                        scrollListener,
                        audioListener,
                        sizeListener, WeakReference(clickHandler),
                        WeakReference(forwardClickListener))
                }
            }
            is AvatarMessageHolder -> {
                val message = items[position]
                if (message is Message) {
                    // This holder takes audioListener, sizeListener and scrollListener in a
                    // different order than MessageLayoutHolder, so keep this order when changing
                    // either call.
                    holder.bindMessage(maxWidth,
                        maxHeight,
                        message,
                        playingAudio,
                        selectedIds,
                        message.isOut,
                        messageListener,
                        audioListener,
                        sizeListener,
                        scrollListener,
                        WeakReference(clickHandler),
                        WeakReference(forwardClickListener))
                }
            }
            is AllDataLoadedHolder -> {
                holder.messageView.text = holder.messageView.context.getString(R.string.list_all_data_loaded)
            }
            is EmptyHolder -> {
                holder.messageView.text = holder.messageView.context.getString(R.string.empty_list)
            }
            is DateHeaderViewHolder -> {
                val headerItem = items[position]
                if (headerItem is DateHeader) {
                    holder.bind(headerItem)
                } else if (headerItem is Message) {
                    // Reached for system messages, which share this holder; a null text is shown
                    // as an empty string.
                    holder.setDateText(headerItem.text ?: "")
                }
            }
            is DeletedMessageHolder -> {
                val message = items[position]
                // Skips the bind when the deleted entry wraps no message, so the row keeps its
                // previous content. A click on the row is passed on as onPendingMessageLongClick
                // for the wrapped message; the click's position and url are ignored.
                if (message is DeletedMessage && message.message != null) {
                    holder.bindDeletedMessage(message.message!!, object : PositionedClickListener {
                        override fun onItemClick(v: View, position: Int, url: String) {
                            messageListener?.get()?.onPendingMessageLongClick(v, message.message!!)
                        }
                    })
                }
            }
            else -> {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * A non-empty payload whose first element is a PlayingAudioMessage, on a message row, rebinds
     * only the two text message holders, using the same arguments as the full bind. Any other
     * non-empty payload leaves the row as it is, and an empty payload list goes through the normal
     * full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            val obj = items[position]
            if (obj is Message && payloads[0] is PlayingAudioMessage) {
                when (holder) {
                    is MessageLayoutHolder -> {
                        holder.bindMessage(maxWidth,
                             maxHeight,
                             obj,
                             playingAudio,
                             selectedIds,
                             obj.isOut,
                             messageListener,
                             scrollListener,
                             audioListener,
                             sizeListener,
                             WeakReference(clickHandler),
                             WeakReference(forwardClickListener))
                    }
                    is AvatarMessageHolder -> {
                        holder.bindMessage(
                            maxWidth,
                            maxHeight,
                            obj,
                            playingAudio,
                            selectedIds,
                            obj.isOut,
                            messageListener,
                            audioListener,
                            sizeListener,
                            scrollListener,
                            WeakReference(clickHandler),
                            WeakReference(forwardClickListener)
                        )
                    }
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Held in a field so that the WeakReference created on each bind points at an object the
     * adapter keeps alive.
     */
    private val clickHandler = ClickHandler()

    private class ClickHandler : ExpandableTextView.ExpandableTextListener {
        override fun onPostClick(view: View, post: Post) {

        }

        override fun onCommentClick(view: View, comment: Comment) {

        }

        // Builds a User from the clicked id plus the profile_name and profile_last_name strings,
        // then opens UserActivity with it under the user extra key. view.context is not null for a
        // View, so the activity always starts.
        override fun onUserClick(view: View, value: Int) {
            val user = User(value, view.context.getString(R.string.profile_name),
                view.context.getString(R.string.profile_last_name))
            view.context?.startActivityWithParcelables(UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
        }

        override fun onGroupClick(view: View, value: Int) {
            // Builds a Group from the clicked id and the group_name string, then opens
            // GroupActivity with it under the FeedPostAdapter group extra key.
            val group = Group(value, view.context.getString(R.string.group_name))
            view.context?.startActivityWithParcelables(GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
        }

        override fun onPostAction(view: View, post: Post) {
        }
    }

    /**
     * Opens a forwarded message when it is clicked; it is kept in a field for the same reason as
     * clickHandler.
     */
    private val forwardClickListener = MessageClickListener { view, fwdMessage ->
        view.context.openMessage(fwdMessage)
    }

    /**
     * Implemented by whoever loads more history; it is called when the load-more row is clicked.
     */
    interface ActionListener {
        fun onAction()
    }

    /**
     * View type values must stay distinct, since getItemViewType, onCreateViewHolder and
     * RecyclerView's view recycling all rely on them to tell layouts apart.
     */
    companion object {
        private const val TYPE_LOADING = 3
        private const val TYPE_LOAD_MORE = 4
        private const val TYPE_EMPTY = 8
        private const val TYPE_ALL_DATA_LOADED = 100
        private const val MESSAGE_TYPE_IN = 1201
        private const val MESSAGE_TYPE_OUT = 1202
        private const val MESSAGE_TYPE_INCOMING_GROUP = 1204
        private const val MESSAGE_TYPE_DATE_HEADER = 1205
        private const val MESSAGE_TYPE_SYSTEM = 1206
        private const val MESSAGE_TYPE_STICKER_IN = 1207
        private const val MESSAGE_TYPE_STICKER_OUT = 1208
        private const val MESSAGE_TYPE_GIFT_IN = 1209
        private const val MESSAGE_TYPE_GIFT_OUT = 1210
        private const val MESSAGE_TYPE_GRAFFITY_IN = 1211
        private const val MESSAGE_TYPE_GRAFFITY_OUT = 1212
        private const val MESSAGE_TYPE_STICKER_GROUP_SENDER = 1213
        private const val MESSAGE_TYPE_GRAFFITY_G_IN = 1214
        private const val MESSAGE_TYPE_DELETE = 1215
        private const val MESSAGE_TYPE_PHOTO_IN2 = 1216
        private const val MESSAGE_TYPE_PHOTO_OUT2 = 1217
        private const val MESSAGE_TYPE_PHOTO_GROUP_SENDER = 1218
        private const val MESSAGE_TYPE_SINGLE_PHOTO_IN = 1227
        private const val MESSAGE_TYPE_SINGLE_PHOTO_OUT = 1228
        private const val MESSAGE_TYPE_SINGLE_PHOTO_GROUP_IN = 1229
        private const val MESSAGE_TYPE_PENDING = 1230
    }
}
