/*
 * A reusable list row that fills one layout (avatar, online badge, title, subtitle, a trailing
 * icon and a container for extra views) from many different models. Each bind method first calls
 * clearAddedViews to empty the container and hide the icon. It then sets the avatar through
 * GlideHelper, the online badge, the texts and, where it applies, the icon's click handler. Binds
 * that show the icon only when a listener exists read the MoreClickListener given to
 * setOnMoreClickListener, so that listener should be set before binding. Request-style binds put
 * YesNoButtonsView buttons in the container; when the caller's ActionCallback reports success,
 * they remove the buttons and switch the subtitle to a result string.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import ui.callback.ActionCallback
import ui.callback.GroupListeners
import ui.callback.UserActionListener
import ui.callback.UserListeners
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.BirthdayUser
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.DescriptionGroup
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.GroupBanned
import com.alsarex.kontakt.model.InvitedGroup
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.RequestGroupUser
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.widget.TypefacedTextView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiCommunityFull
import dialogs.DialogHelper
import app.kontakt.extensions.formatNumber
import app.kontakt.extensions.startPostActivity
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.getAttrResourceId
import app.util.GlideHelper
import app.ui.PostSignerView
import app.ui.YesNoButtonsView

/**
 * Inflates its own layout into itself, so this view is the row. It keeps no model, so everything
 * on screen comes from the most recent bind call.
 */
class UsersView : ConstraintLayout {
    /**
     * Root of the inflated layout. Only bindProduct gives it a click listener, and no bind removes
     * that listener.
     */
    private lateinit var layout: ConstraintLayout
    private lateinit var photo: ImageView
    private lateinit var onlineView: ImageView
    private lateinit var title: TypefacedTextView
    private lateinit var subtitle: TypefacedTextView
    /**
     * Holds per-row extra views such as YesNoButtonsView and PostSignerView. clearAddedViews
     * empties it at the start of every bind.
     */
    private lateinit var addedView: LinearLayoutCompat
    private lateinit var moreView: ImageView
    /**
     * Read at two points: at bind time to decide whether the icon is shown, and again inside each
     * click lambda. Replacing or clearing it later therefore changes what an already-bound row
     * does on click, without hiding the icon.
     */
    private var moreClickListener: MoreClickListener? = null

    /**
     * Only the one- and two-argument constructors exist; both pass defStyle 0 to initViews.
     */
    constructor(context: Context) : super(context) {
        initViews(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context, attrs, 0)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Inflating with this as the root attaches the layout's children to this view, so view is
        // this and findViewById searches the new children.
        val view = View.inflate(context, R.layout.view_users, this)

        layout = view.findViewById(R.id.layout)
        photo = view.findViewById(R.id.photo)
        onlineView = view.findViewById(R.id.online)
        title = view.findViewById(R.id.title)
        subtitle = view.findViewById(R.id.subtitle)

        addedView = view.findViewById(R.id.added_info)
        moreView = view.findViewById(R.id.more)

        // Starts the extra container empty, whatever the layout file placed in it.
        addedView.removeAllViews()
    }

    /**
     * Resets only the container's children and the icon's visibility. The icon's image, tint and
     * click listener, the online badge, the texts and the photo stay as the previous bind left
     * them, so each bind sets whichever of those it needs.
     */
    private fun clearAddedViews() {
        addedView.removeAllViews()
        moreView.visibility = GONE
    }

    /**
     * The whole row opens the product through startPostActivity, and the subtitle is the price
     * text.
     */
    fun bindProduct(product: Product, glide: RequestManager) {
        clearAddedViews()

        onlineView.visibility = GONE

        GlideHelper.loadAvatar(context, glide, product.thumb_photo, photo)

        title.text = product.title
        subtitle.text = product.price.text
        layout.setOnClickListener {
            layout.context.startPostActivity(product = product)
        }

        // The icon is shown only if a listener is set now. The lambda re-reads the field, so if
        // the listener is null at click time the click does nothing.
        moreClickListener?.let {
            moreView.visibility = VISIBLE
            moreView.setOnClickListener { view -> moreClickListener?.onProductClick(view, product) }
        }
    }

    /**
     * Unlike bindProduct, no row click is set here, only the optional icon.
     */
    fun bindNote(note: Note, glide: RequestManager) {
        clearAddedViews()

        onlineView.visibility = GONE

        GlideHelper.loadAvatar(context, glide, note.ownerPhoto, photo)

        title.text = note.title
        subtitle.text = note.subtitle
        moreClickListener?.let {
            moreView.visibility = VISIBLE
            moreView.setOnClickListener { view -> moreClickListener?.onNoteClick(view, note) }
        }
    }

    fun bindGroup(group: Group, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, group.smallPhoto, photo)

        onlineView.visibility = GONE

        title.text = group.name

        // Example: a group with 1234 members gets formatNumber(1234), a space, then the word
        // pluralize picks from the number_subscribers array for 1234.
        if (group.members_count > 0) {
            subtitle.text = "${group.members_count.formatNumber()} ${
                group.members_count.pluralize(
                    context.resources.getStringArray(R.array.number_subscribers)
                )
            }"
        } else {
            // With no positive member count, type 1 shows the user_view_page string and any other
            // type shows user_view_group.
            subtitle.text =
                subtitle.context.getString(if (group.type == 1) R.string.user_view_page else R.string.user_view_group)
        }

        moreClickListener?.let {
            moreView.visibility = VISIBLE
            moreView.setOnClickListener { view -> moreClickListener?.onGroupClick(view, group) }
        }
    }

    /**
     * Same layout as bindGroup, but a positive member count shows descriptionCaption instead of a
     * count, and no icon is offered.
     */
    fun bindDescriptionGroup(group: DescriptionGroup, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, group.smallPhoto, photo)

        onlineView.visibility = GONE

        title.text = group.name

        if (group.members_count > 0) {
            subtitle.text = group.descriptionCaption
        } else {
            subtitle.text =
                subtitle.context.getString(if (group.type == 1) R.string.user_view_page else R.string.user_view_group)
        }
    }

    /**
     * Binds a chat without any image request; setImageURI(null) clears the photo. The count is
     * shown raw, without formatNumber: 5 members gives "5 " plus the number_members word pluralize
     * picks for 5.
     */
    fun setup(chat: Chat) {
        clearAddedViews()

        photo.setImageURI(null)

        onlineView.visibility = GONE

        title.text = chat.title
        subtitle.text = "${chat.members_count} ${
            chat.members_count.pluralize(
                context.resources.getStringArray(R.array.number_members)
            )
        }"
    }

    fun bindUser(user: User, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, user.smallPhoto, photo)

        val online = user.online
        val onlineMobile = user.online_mobile

        // Mobile online wins over plain online. A user with both flags gets the drawable resolved
        // from the onlineMobileDrawable theme attribute.
        if (onlineMobile) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = GONE
        }

        title.text = user.fullName()

        // Unlike most binds, the icon is always shown here, with a close image, whether or not a
        // listener is set; with no listener a click does nothing.
        moreView.visibility = VISIBLE
        moreView.setImageResource(R.drawable.baseline_close_black_24)
        // Resolves the theme's subTextColor for the icon tint, falling back to blue_500 when the
        // theme lacks it. The TypedArray is recycled once the colour has been read.
        val attrs = intArrayOf(R.attr.subTextColor)
        val ta = context.theme.obtainStyledAttributes(attrs)
        val iconTint = ta.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
        moreView.setColorFilter(iconTint)
        ta.recycle()
        moreView.setOnClickListener { moreClickListener?.onUserClick(it, user) }
    }

    fun bindChatUser(user: User, chat: Chat, showMore: Boolean, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, user.smallPhoto, photo)

        val online = user.online
        val onlineMobile = user.online_mobile

        if (onlineMobile) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = GONE
        }

        title.text = user.fullName()

        // The chat admin gets chat_admin. Anyone else is matched to an inviter in
        // chat.usersObjects by invited_by. If found, the text is chat_invited_by, plus "a" when
        // the inviter's sex is 1, then a space and the inviter's full name. If not found, the text
        // is the city title or an empty string. Example: invited_by 7, and a member with id 7 and
        // sex 2 gives chat_invited_by, a space, then that member's name.
        val txt = when {
            user.id != chat.admin_id -> {
                val inviter = chat.usersObjects.firstOrNull {
                    it.id == user.invited_by
                }

                if (inviter != null)
                    "${context.getString(R.string.chat_invited_by)}${if (inviter.sex == 1) "a" else ""} ${inviter.fullName()}"
                else
                    if (user.city != null && !TextUtils.isEmpty(user.city?.title)) "${user.city?.title}" else ""
            }
            else -> context.getString(R.string.chat_admin)
        }

        subtitle.text = txt

        // showMore alone decides the icon here; the stored listener does not affect its
        // visibility.
        if (showMore) {
            moreView.visibility = VISIBLE
            moreView.setImageResource(R.drawable.baseline_close_black_24)
            val attrs = intArrayOf(R.attr.subTextColor)
            val ta = context.theme.obtainStyledAttributes(attrs)
            val iconTint = ta.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
            moreView.setColorFilter(iconTint)
            ta.recycle()
            moreView.setOnClickListener { moreClickListener?.onUserClick(it, user) }
        } else {
            moreView.visibility = GONE
        }
    }

    /**
     * Base for the three request binds below. They call it first, then override the subtitle and
     * fill the container; it may also show the icon when a listener is set.
     */
    fun bindUserCard(user: User, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, user.smallPhoto, photo)

        val online = user.online
        val onlineMobile = user.online_mobile

        if (onlineMobile) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = GONE
        }

        title.text = user.fullName()
        subtitle.text =
            if (user.city != null && !TextUtils.isEmpty(user.city?.title)) "${user.city?.title}" else ""

        moreClickListener?.let {
            moreView.visibility = VISIBLE
            moreView.setOnClickListener { view -> moreClickListener?.onUserClick(view, user) }
        }
    }

    fun bindFriendRequest(
        user: User,
        added: Boolean,
        hided: Boolean,
        glide: RequestManager,
        callback: UserListeners
    ) {
        bindUserCard(user, glide)

        // Drops the city text bindUserCard set, so a pending request shows an empty subtitle
        // beside the buttons.
        subtitle.text = ""

        // added is checked first, so with both flags true the row shows friends_added.
        when {
            added -> subtitle.text = context.getString(R.string.friends_added)
            hided -> subtitle.text = context.getString(R.string.friends_hided)
            else -> {
                val buttons = YesNoButtonsView(context)

                buttons.bind(
                    context.getString(R.string.friends_add),
                    context.getString(R.string.friends_hide),
                    object : DialogHelper.ViewClickListener {
                        override fun onFirstClick(v: View) {
                            // The first button goes to onUserClick and the second to onUserAction.
                            // On success the buttons are removed and the subtitle shows the
                            // result. onCancel leaves the buttons in place for another try. Only
                            // this view changes, so a later rebind shows whatever added and hided
                            // say.
                            callback.onUserClick(user, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    subtitle.text = context?.getString(R.string.friends_added)
                                }
                            })
                        }

                        override fun onSecondClick(v: View) {
                            callback.onUserAction(user, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    subtitle.text = context?.getString(R.string.friends_hided)
                                }
                            })
                        }
                    })

                addedView.addView(buttons)
            }
        }
    }

    fun bindFriendCancel(
        user: User,
        cancelled: Boolean,
        glide: RequestManager,
        callback: UserActionListener
    ) {
        bindUserCard(user, glide)

        // The subtitle is not reset here, so a request not yet cancelled keeps the city text from
        // bindUserCard.
        when {
            cancelled -> subtitle.text = context.getString(R.string.friends_cancelled_request)
            else -> {
                val buttons = YesNoButtonsView(context)

                // Only negativeText is given and onFirstClick does nothing, so only the second
                // button's click reaches the callback.
                buttons.bind(
                    negativeText = context.getString(R.string.friends_cancel_request),
                    listener = object : DialogHelper.ViewClickListener {
                        override fun onFirstClick(v: View) {
                        }

                        override fun onSecondClick(v: View) {
                            // On success the subtitle changes before the buttons are removed; both
                            // happen only after the caller reports success.
                            callback.onUserAction(user, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    subtitle.text =
                                        context?.getString(R.string.friends_cancelled_request)
                                    addedView.removeAllViews()
                                }
                            })
                        }
                    })

                addedView.addView(buttons)
            }
        }
    }

    fun bindRequestGroupUser(
        requestGroupUser: RequestGroupUser,
        approved: Boolean,
        declined: Boolean,
        glide: RequestManager,
        callback: UserListeners
    ) {
        bindUserCard(requestGroupUser.user, glide)

        subtitle.text = ""

        // Same flow as bindFriendRequest, for the wrapped user: approve goes to onUserClick,
        // decline to onUserAction, and approved wins when both flags are true.
        when {
            approved -> subtitle.text = context.getString(R.string.groups_approved_request)
            declined -> subtitle.text = context.getString(R.string.groups_declined_request)
            else -> {
                val buttons = YesNoButtonsView(context)

                buttons.bind(
                    context.getString(R.string.groups_approve),
                    context.getString(R.string.groups_decline),
                    object : DialogHelper.ViewClickListener {
                        override fun onFirstClick(v: View) {
                            callback.onUserClick(requestGroupUser.user, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    subtitle.text = context?.getString(R.string.groups_approved_request)
                                }
                            })
                        }

                        override fun onSecondClick(v: View) {
                            callback.onUserAction(requestGroupUser.user, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    subtitle.text = context?.getString(R.string.groups_declined_request)
                                }
                            })
                        }
                    })

                addedView.addView(buttons)
            }
        }
    }

    fun bindFavouriteLink(link: FavouriteLink, glide: RequestManager) {
        clearAddedViews()

        // This local shadows the photo field, which is why the ImageView is reached through
        // this.photo below.
        val photo = pickLinkPhoto(link)

        GlideHelper.loadAvatar(context, glide, photo, this.photo)

        onlineView.visibility = GONE
        title.text = link.title
        subtitle.text = link.description

        moreClickListener?.let {
            moreView.visibility = VISIBLE
            moreView.setOnClickListener { view -> moreClickListener?.onFavouriteLinkClick(view, link) }
        }
    }

    /**
     * Prefers photo100, then photo200, then photo50; returns null when all three are null.
     */
    private fun pickLinkPhoto(link: FavouriteLink): String? {
        return link.photo100 ?: link.photo200 ?: link.photo50
    }

    /**
     * Shows no icon, since nothing here makes it visible after clearAddedViews.
     */
    fun bindBirthdayUser(birthdayUser: BirthdayUser, glide: RequestManager) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, birthdayUser.user.smallPhoto, photo)

        val online = birthdayUser.user.online
        val onlineMobile = birthdayUser.user.online_mobile

        if (onlineMobile) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = GONE
        }

        title.text = birthdayUser.user.fullName()
        // TextUtils.isEmpty is true for both null and "", and either case clears the subtitle.
        if (!TextUtils.isEmpty(birthdayUser.date)) {
            subtitle.text = birthdayUser.date
        } else {
            subtitle.text = ""
        }
    }

    fun bindCommunityLink(link: VKApiCommunityFull.Link, glide: RequestManager) {
        clearAddedViews()

        // Tries size 'm' first, then 's'. If both are null or empty, the local icon_write drawable
        // is set directly, without going through Glide.
        val userPhoto = link.photo.getByType('m') ?: link.photo.getByType('s')
        if (!userPhoto.isNullOrEmpty()) {
            GlideHelper.loadAvatar(context, glide, userPhoto, photo)
        } else {
            photo.setImageResource(R.drawable.icon_write)
        }

        onlineView.visibility = GONE
        title.text = link.name
        subtitle.text = link.desc
    }

    fun bindContact(contact: VKApiCommunityFull.Contact, glide: RequestManager) {
        clearAddedViews()

        // Only a contact whose user object is a User gets a name, a photo and an online badge.
        // Otherwise user stays null and the badge is hidden.
        val user: User? = if (contact.user is User) {
            contact.user as User
        } else {
            null
        }

        val online = user?.online ?: false
        val onlineMobile = user?.online_mobile ?: false

        if (onlineMobile) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
        } else if (online) {
            onlineView.visibility = VISIBLE
            onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
        } else {
            onlineView.visibility = GONE
        }

        title.text = user?.fullName()
        // Joins the non-empty description, phone and email, putting a newline after the first two.
        // trim then drops the newline left at the end when email is missing. Example: description
        // "A" and email "b" give "A\nb"; description "A" alone gives "A".
        var txt = ""
        if (!contact.desc.isNullOrEmpty()) {
            txt += "${contact.desc}\n"
        }
        if (!contact.phone.isNullOrEmpty()) {
            txt += "${contact.phone}\n"
        }
        if (!contact.email.isNullOrEmpty()) {
            txt += "${contact.email}"
        }
        val userPhoto = user?.smallPhoto
        if (!userPhoto.isNullOrEmpty()) {
            GlideHelper.loadAvatar(context, glide, userPhoto, photo)
        } else {
            photo.setImageResource(R.drawable.icon_write)
        }

        txt = txt.trim()

        // With a named user, the joined text goes under the name. Without one it replaces the
        // title, which was set to null above, and the subtitle is not written in this branch.
        if (user?.fullName() != null)
            subtitle.text = txt
        else
            title.text = txt
    }

    fun bindLink(link: Link, glide: RequestManager) {
        clearAddedViews()

        // Passes a null source to the avatar loader; links never get a picture of their own.
        GlideHelper.loadAvatar(context, glide, null, photo)

        onlineView.visibility = GONE
        // The description is shown unless it is empty or equals the wall_post string; in those
        // cases link.title is shown. The URL always goes in the subtitle.
        title.text = if (link.description.isNullOrEmpty()) link.title else
            if (link.description == resources.getString(R.string.wall_post)) link.title else link.description
        subtitle.text = link.url
    }

    fun bindInvitedGroup(
        group: InvitedGroup,
        accepted: Boolean,
        rejected: Boolean,
        glide: RequestManager,
        callback: GroupListeners
    ) {
        clearAddedViews()

        GlideHelper.loadAvatar(context, glide, group.smallPhoto, photo)

        onlineView.visibility = GONE
        title.text = group.name

        when {
            accepted -> subtitle.text = context.getString(R.string.groups_accepted)
            rejected -> subtitle.text = context.getString(R.string.groups_rejected)
            else -> {
                // Pending invite: the subtitle shows invited_by, and a PostSignerView for the
                // owner is placed above the accept/reject buttons. group.owner must be non-null in
                // this case, or the !! throws a NullPointerException.
                subtitle.text = context.getString(R.string.invited_by)

                val owner = PostSignerView(context)
                owner.bind(group.owner!!)

                val buttons = YesNoButtonsView(context)

                buttons.bind(
                    context.getString(R.string.groups_accept),
                    context.getString(R.string.groups_reject),
                    object : DialogHelper.ViewClickListener {
                        override fun onFirstClick(v: View) {
                            callback.onGroupClick(group, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    // Reads the result string through the clicked button's
                                    // context.
                                    subtitle.text = v.context?.getString(R.string.groups_accepted)
                                }
                            })
                        }

                        override fun onSecondClick(v: View) {
                            callback.onGroupAction(group, object : ActionCallback {
                                override fun onCancel() {
                                }

                                override fun onSuccess() {
                                    addedView.removeAllViews()
                                    subtitle.text = v.context?.getString(R.string.groups_rejected)
                                }
                            })
                        }
                    })

                addedView.addView(owner)
                addedView.addView(buttons)
                // This is the only bind that sets the container's visibility; clearAddedViews
                // never changes it.
                addedView.visibility = VISIBLE
            }
        }
    }

    /**
     * profile is checked first, so a ban that carries both shows the user. If both are null, only
     * clearAddedViews runs and the other views keep their previous content.
     */
    fun bindBanned(banned: GroupBanned, glide: RequestManager) {
        clearAddedViews()

        val user = banned.profile
        val group = banned.group

        if (user != null) {
            GlideHelper.loadAvatar(context, glide, user.smallPhoto, photo)

            val online = user.online
            val onlineMobile = user.online_mobile

            if (onlineMobile) {
                onlineView.visibility = VISIBLE
                onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineMobileDrawable))
            } else if (online) {
                onlineView.visibility = VISIBLE
                onlineView.setImageResource(onlineView.context.getAttrResourceId(R.attr.onlineDrawable))
            } else {
                onlineView.visibility = GONE
            }

            title.text = user.fullName()
            subtitle.text =
                if (user.city != null && !TextUtils.isEmpty(user.city?.title)) "${user.city?.title}" else ""

            moreClickListener?.let {
                moreView.visibility = VISIBLE
                moreView.setOnClickListener { view -> moreClickListener?.onUserClick(view, user) }
            }
        } else if (group != null) {
            GlideHelper.loadAvatar(context, glide, group.smallPhoto, photo)

            onlineView.visibility = GONE

            title.text = group.name

            if (group.members_count > 0) {
                subtitle.text = "${group.members_count.formatNumber()} ${
                    group.members_count.pluralize(
                        context.resources.getStringArray(R.array.number_subscribers)
                    )
                }"
            } else {
                subtitle.text =
                    subtitle.context.getString(if (group.type == 1) R.string.user_view_page else R.string.user_view_group)
            }

            moreClickListener?.let {
                moreView.visibility = VISIBLE
                moreView.setOnClickListener { view -> moreClickListener?.onGroupClick(view, group) }
            }
        }
    }

    /**
     * Call this before binding: the binds that depend on the listener decide the icon's visibility
     * when they run.
     */
    fun setOnMoreClickListener(listener: MoreClickListener?) {
        moreClickListener = listener
    }

    /**
     * Returning false lets the framework apply alpha to this view without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Default no-op bodies let implementers override only the callbacks they need; the models here
     * are nullable.
     */
    interface LinkListener {
        fun onLinkClick(view: View, link: Link?) {}
        fun onFavouriteLinkClick(view: View, link: FavouriteLink?) {}
    }

    interface CommunityLinkListener {
        fun onCommunityLinkClick(view: View, link: VKApiCommunityFull.Link?) {}
    }

    interface UserGroupListener {
        fun onUserClick(view: View, user: User?) {}
        fun onGroupClick(view: View, group: Group?) {}
        /**
         * The long-click defaults return false, which by Android convention means the long click
         * was not consumed.
         */
        fun onGroupLongClick(view: View, group: Group?): Boolean {
            return false
        }

        fun onUserLongClick(view: View, user: User?): Boolean {
            return false
        }
    }

    /**
     * Open no-op methods let subclasses override only what they handle. Unlike the interfaces
     * above, the parameters are non-null, matching the values the bind methods pass.
     */
    abstract class MoreClickListener {
        open fun onUserClick(view: View, user: User) {}
        open fun onGroupClick(view: View, group: Group) {}
        open fun onProductClick(view: View, product: Product) {}
        open fun onNoteClick(view: View, note: Note) {}
        open fun onFavouriteLinkClick(view: View, link: FavouriteLink) {}
    }

    /**
     * A single type that combines the user/group, link and community-link callbacks.
     */
    interface CombinedListener : UserGroupListener, LinkListener, CommunityLinkListener


}

// The SDK's contact model has no phone field; the phone is read from the contact's JSON when it holds it
private val VKApiCommunityFull.Contact.phone: String?
    get() = fields?.optString("phone")
