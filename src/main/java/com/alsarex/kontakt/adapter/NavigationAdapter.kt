/*
 * Feeds a navigation drawer list whose rows are a user header, account rows, an add-account row
 * and menu entries, held together in the mixed-type list `items`. getItemViewType maps each
 * entry's class to a type constant, onCreateViewHolder inflates the layout for that constant, and
 * onBindViewHolder hands each entry to the holder of matching type. The holders never act on
 * clicks themselves: each click is forwarded as an action number plus an integer value to the
 * weakly held NavigationListener. The adapter-wide state the holders read is selectedId, which
 * picks the highlighted menu row, and the Glide RequestManager, which header and account holders
 * get when they are created. toggleBeOffline flips offline mode, swaps the header's icon, stores
 * the choice and posts an event.
 */
package com.alsarex.kontakt.adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.data.UnreadCounters
import app.kontakt.extensions.NavigationUtils
import app.glide.BlurTransformation
import app.util.AppUtils
import app.util.GlideHelper
import app.util.PrefsHelper
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.IncognitoChanged
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class NavigationAdapter(private var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Single callback for every row click; `action` is the number chosen by the holder and `value`
     * is an id, a count or 0. No caller in this adapter passes `withProgress`, so it stays false
     * here.
     */
    interface NavigationListener {
        fun onNavigationClick(view: View?, action: Int, value: Int, withProgress: Boolean = false)
    }

    /**
     * Account row data; the parcel holds the int index first and then the user, and the parcel
     * constructor must read them back in that same order.
     */
    class AccountItem(val index: Int, val user: User?) : Parcelable {

        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readParcelable(User::class.java.classLoader))

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(index)
            parcel.writeParcelable(user, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AccountItem> {
                override fun createFromParcel(parcel: Parcel): AccountItem {
                    return AccountItem(parcel)
                }

                override fun newArray(size: Int): Array<AccountItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Marker entry recognised by its type alone; binding its holder uses no data from it, only the
     * listener.
     */
    class AddAccountItem() : Parcelable {

        private var user: User? = null

        constructor(parcel: Parcel) : this() {
            user = parcel.readParcelable(User::class.java.classLoader)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(user, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AddAccountItem> {
                override fun createFromParcel(parcel: Parcel): AddAccountItem {
                    return AddAccountItem(parcel)
                }

                override fun newArray(size: Int): Array<AddAccountItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Both fields are `var` so toggleBeOffline can replace `iconRes` on the existing header object
     * and just redraw that row; the parcel order is user, then icon.
     */
    class HeaderItem(var user: User?, @DrawableRes var iconRes: Int) : Parcelable {

        constructor(parcel: Parcel) : this(parcel.readParcelable(User::class.java.classLoader), parcel.readInt())

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(user, flags)
            parcel.writeInt(iconRes)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<HeaderItem> {
                override fun createFromParcel(parcel: Parcel): HeaderItem {
                    return HeaderItem(parcel)
                }

                override fun newArray(size: Int): Array<HeaderItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * `actionId` is both the action sent on click and the key compared with selectedId, and
     * `badgeCount` is both shown and sent as the click value. A null name read from a parcel
     * becomes an empty string.
     */
    class MenuItem(val name: String, @DrawableRes val iconRes: Int, val actionId: Int, val badgeCount: Int) : Parcelable {

        constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt(), parcel.readInt(), parcel.readInt())

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeInt(iconRes)
            parcel.writeInt(actionId)
            parcel.writeInt(badgeCount)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<MenuItem> {
                override fun createFromParcel(parcel: Parcel): MenuItem {
                    return MenuItem(parcel)
                }

                override fun newArray(size: Int): Array<MenuItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Holders call get() only at click time, so when this is unset or the listener has been
     * collected, clicks are dropped without error.
     */
    var listener: WeakReference<NavigationListener>? = null

    val sourceItems = ArrayList<Any>()
    /**
     * Drives the count, view types and binding; changing it directly only shows on screen after a
     * matching notify call.
     */
    val items = ArrayList<Any>()

    /**
     * Compared with MenuItem.actionId in MenuViewHolder.bind, so at first the menu entry with
     * actionId 2 is highlighted; a new value only shows once the rows are rebound.
     */
    var selectedId = 2

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * An entry of any other class falls back to the base adapter's type 0, which
     * onCreateViewHolder answers with the empty layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is HeaderItem -> TYPE_HEADER
            is AccountItem -> TYPE_ACCOUNT
            is AddAccountItem -> TYPE_ADD_ACCOUNT
            is MenuItem -> TYPE_NAVIGATION
            else -> super.getItemViewType(position)
        }
    }


    /**
     * Both the holder and the entry must match a branch; any other pair, such as the empty holder,
     * is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when {
            holder is HeaderViewHolder && item is HeaderItem -> holder.bind(item, listener)
            holder is AccountViewHolder && item is AccountItem -> holder.bind(item, listener)
            holder is AddAccountViewHolder && item is AddAccountItem -> holder.bind(listener)
            holder is MenuViewHolder && item is MenuItem -> holder.bind(selectedId, item, listener)
        }
    }


    /**
     * Header and account holders capture the RequestManager current at creation; an unknown type
     * gets the empty layout and FeedPostAdapter's holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_header_view, parent, false)
                HeaderViewHolder(view, glide)
            }
            TYPE_ACCOUNT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_account_view, parent, false)
                AccountViewHolder(view, glide)
            }
            TYPE_ADD_ACCOUNT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_add_account_view, parent, false)
                AddAccountViewHolder(view)
            }
            TYPE_NAVIGATION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_view, parent, false)
                MenuViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false)
                FeedPostAdapter.EmptyHolder(view)
            }
        }
    }


    /**
     * notifyDataSetChanged rebinds every row, but holders already created keep the RequestManager
     * passed to their constructor; only holders created afterwards use the new one.
     */
    fun setGlide(glide: RequestManager) {
        this.glide = glide
        notifyDataSetChanged()
    }


    /**
     * With no header in the list it returns before any change, so no toast, no pref write and no
     * event. Otherwise the current mode is inverted: if isOfflineMode gives false, the icon
     * becomes RES_OFFLINE, the "turn on" toast shows, UnreadCounters and the scoped "be_offline"
     * pref get true, and IncognitoChanged(true) is posted.
     */
    fun toggleBeOffline(context: Context) {
        val item = items.find { it is HeaderItem } as HeaderItem?
        item ?: return
        val oldBeOffline = NavigationUtils.isOfflineMode(context)
        val newBeOffline = !oldBeOffline

        // The icon is changed on the same header object, so only this position has to be redrawn.
        val index = items.indexOf(item)
        item.iconRes = if (newBeOffline) RES_OFFLINE else RES_ONLINE
        notifyItemChanged(index)
        Toast.makeText(context,
                if (newBeOffline) R.string.settings_be_offline_turn_on else R.string.settings_be_offline_turn_off,
                Toast.LENGTH_SHORT
        ).show()
        UnreadCounters.setBeOffline(newBeOffline)
        PrefsHelper.putScopedBoolean(context, "be_offline", newBeOffline)
        org.greenrobot.eventbus.EventBus.getDefault().post(IncognitoChanged(newBeOffline))
    }


    /**
     * Each view is looked up once; a layout lacking one of these ids fails at construction,
     * because the platform result is assigned to a non-null type.
     */
    class HeaderViewHolder(private val rootView: View, private val glide: RequestManager) : RecyclerView.ViewHolder(rootView) {

        private val coverPhoto: ImageView = rootView.findViewById(R.id.coverPhoto)
        private val userPhoto: ImageView = rootView.findViewById(R.id.userPhoto)
        private val userName: AppCompatTextView = rootView.findViewById(R.id.userName)
        private val screenName: AppCompatTextView = rootView.findViewById(R.id.screenName)
        private val settingsButton: AppCompatImageView = rootView.findViewById(R.id.settings)
        private val editButton: AppCompatImageView = rootView.findViewById(R.id.edit)
        private val visibilityButton: AppCompatImageView = rootView.findViewById(R.id.invis)
        private val userExpander: ConstraintLayout = rootView.findViewById(R.id.userExpander)
        private val expandIcon: AppCompatImageView = rootView.findViewById(R.id.expand)


        // Notifies with the user's id when known, otherwise with 0
        private fun onUserPhotoClick(user: User?, listener: WeakReference<NavigationListener>?, holder: HeaderViewHolder, view: View) {
            if (user != null) {
                listener?.get()?.onNavigationClick(holder.rootView, 1, user.id)
            } else {
                listener?.get()?.onNavigationClick(holder.rootView, 1, 0)
            }
        }


        /**
         * Edit, visibility and settings each send a fixed action (10, 24, 9) with value 0, passing
         * the holder's root view rather than the tapped button.
         */
        private fun onEditClick(listener: WeakReference<NavigationListener>?, holder: HeaderViewHolder, view: View) {
            listener?.get()?.onNavigationClick(holder.rootView, 10, 0)
        }


        private fun onVisibilityClick(listener: WeakReference<NavigationListener>?, holder: HeaderViewHolder, view: View) {
            listener?.get()?.onNavigationClick(holder.rootView, 24, 0)
        }


        private fun onSettingsClick(listener: WeakReference<NavigationListener>?, holder: HeaderViewHolder, view: View) {
            listener?.get()?.onNavigationClick(holder.rootView, 9, 0)
        }


        /**
         * The direction comes from "show_accounts" as it is at click time (default true), and this
         * method never writes that pref. When true the arrow turns from 180 to 0 degrees over 200
         * ms, otherwise from 0 to 180. Action 22 is sent right after start(), so the listener runs
         * while the arrow is still turning.
         */
        private fun onExpanderClick(holder: HeaderViewHolder, listener: WeakReference<NavigationListener>?, view: View) {
            val context = holder.itemView.context
            val showAccounts = PrefsHelper.getScopedBoolean(context, "show_accounts", true)
            if (showAccounts) {
                ValueAnimator.ofFloat(180f, 0f).apply {
                    duration = 200
                    interpolator = AccelerateInterpolator()
                    addUpdateListener { holder.onCollapseUpdate(it) }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}

                        // Pins the exact final angle after the last frame; onAnimationCancel is
                        // empty, so a cancelled turn leaves the arrow wherever it stopped.
                        override fun onAnimationEnd(animation: Animator) {
                            holder.expandIcon.rotation = 0f
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {}
                    })
                    start()
                }
            } else {
                ValueAnimator.ofFloat(0f, 180f).apply {
                    duration = 200
                    interpolator = AccelerateInterpolator()
                    addUpdateListener { holder.onExpandUpdate(it) }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            holder.expandIcon.rotation = 180f
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {}
                    })
                    start()
                }
            }
            listener?.get()?.onNavigationClick(holder.rootView, 22, 0)
        }


        /**
         * If the animated value is not a Float, falls back to 0, the collapse end angle;
         * onExpandUpdate falls back to 180 likewise.
         */
        private fun onCollapseUpdate(animation: ValueAnimator) {
            expandIcon.rotation = animation.animatedValue as? Float ?: 0f
        }


        private fun onExpandUpdate(animation: ValueAnimator) {
            expandIcon.rotation = animation.animatedValue as? Float ?: 180f
        }


        /**
         * With a null user the cover, avatar and names are not touched, so a recycled holder keeps
         * what its previous binding set; the icon and click handlers are still set.
         */
        fun bind(item: HeaderItem, listener: WeakReference<NavigationListener>?) {

            val user = item.user
            if (user != null) {
                if (user.largePhoto.isNotEmpty()) {
                    // The cover is the large photo centre-cropped and then blurred with radius 15.
                    glide.load(user.largePhoto)
                            .transform(
                                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    BlurTransformation(15)
                            )
                            .into(coverPhoto)
                    coverPhoto.setColorFilter(AppUtils.createTintFilter(-25))
                }
                // The -25 tint is applied whether or not a cover photo was loaded.
                coverPhoto.setColorFilter(AppUtils.createTintFilter(-25))
                if (user.largePhoto.isNotEmpty())
                    GlideHelper.loadAvatar(rootView.context, glide, user.largePhoto, userPhoto)
                userName.text = user.fullName()
                // A non-empty screen_name gives "@" plus it; a null or empty one with id 42 gives
                // "@id42".
                screenName.text = if (user.screen_name?.isNotEmpty() == true) "@" + user.screen_name else "@id" + user.id
            }

            userPhoto.setOnClickListener { onUserPhotoClick(user, listener, this, it) }
            editButton.setOnClickListener { onEditClick(listener, this, it) }
            visibilityButton.setImageResource(item.iconRes)
            visibilityButton.setOnClickListener { onVisibilityClick(listener, this, it) }
            settingsButton.setOnClickListener { onSettingsClick(listener, this, it) }
            val context = itemView.context
            // Starts the arrow at the angle onExpanderClick ends on for the stored value: 180 when
            // accounts are shown, 0 when not.
            expandIcon.rotation = if (PrefsHelper.getScopedBoolean(context, "show_accounts", true)) 180f else 0f
            userExpander.setOnClickListener { onExpanderClick(this, listener, it) }
        }

    }


    /**
     * Account row holder; it shows whether the row's user is the one APIManager reports as current
     * and forwards taps on the row or its close button.
     */
    class AccountViewHolder(private val rootView: View, private val glide: RequestManager) : RecyclerView.ViewHolder(rootView) {

        private val photo: ImageView = rootView.findViewById(R.id.photo)
        private val nameView: AppCompatTextView = rootView.findViewById(R.id.name)
        private val idView: AppCompatTextView = rootView.findViewById(R.id.idView)
        private val badge: AppCompatImageView = rootView.findViewById(R.id.badge)
        private val badgeBackground: FrameLayout = rootView.findViewById(R.id.badgeBackground)
        private val closeButton: AppCompatImageView = rootView.findViewById(R.id.close)


        /**
         * The current user's row sends action 1 with its id, the same as the header photo; another
         * user sends 19 with that id; a row without a user sends 20 with 0, the same as the
         * add-account row.
         */
        private fun onItemClick(user: User?, listener: WeakReference<NavigationListener>?, holder: AccountViewHolder, view: View) {
            if (user != null) {
                if (user.id == APIManager.getUserId()) {
                    listener?.get()?.onNavigationClick(holder.rootView, 1, user.id)
                } else {
                    listener?.get()?.onNavigationClick(holder.rootView, 19, user.id)
                }
            } else {
                listener?.get()?.onNavigationClick(holder.rootView, 20, 0)
            }
        }


        /**
         * Sends action 21 with the user's id; with no user the tap does nothing.
         */
        private fun onCloseClick(user: User?, listener: WeakReference<NavigationListener>?, holder: AccountViewHolder, view: View) {
            if (user != null) {
                listener?.get()?.onNavigationClick(holder.rootView, 21, user.id)
            }
        }


        /**
         * Only the current user gets the visible badge and the selected colour on name and badge;
         * every other text and the close button use the theme's subTextColor, or grey_500 when the
         * theme lacks it.
         */
        fun bind(item: AccountItem, listener: WeakReference<NavigationListener>?) {

            val user = item.user

            if (user != null) {
                if (user.smallPhoto.isNotEmpty()) {
                    GlideHelper.loadAvatar(rootView.context, glide, user.smallPhoto, photo)
                }
                nameView.text = user.fullName()
                idView.text = if (user.screen_name?.isNotEmpty() == true) {
                    "@" + user.screen_name
                } else {
                    "@id" + user.id
                }
                badge.visibility = if (user.id == APIManager.getUserId()) View.VISIBLE else View.GONE
                badgeBackground.visibility = if (user.id == APIManager.getUserId()) View.VISIBLE else View.GONE

                // getColor reads by position in this array, so index 0 is subTextColor; reordering
                // the array changes which colour is used.
                val attrs = intArrayOf(R.attr.subTextColor, R.attr.mainTextColor, R.attr.underCardBackgroundColor)
                val a = rootView.context.theme.obtainStyledAttributes(attrs)
                val unselectedColor: Int = a.getColor(0, ContextCompat.getColor(rootView.context, R.color.grey_500))
                if (user.id == APIManager.getUserId()) {
                    val selectedColor = rootView.context.let { NavigationUtils.getSelectedColor(it) }
                    badge.setColorFilter(selectedColor)
                    nameView.setTextColor(selectedColor)
                    idView.setTextColor(unselectedColor)
                } else {
                    nameView.setTextColor(unselectedColor)
                    idView.setTextColor(unselectedColor)
                }
                closeButton.setColorFilter(unselectedColor)
                // Recycled after the last read; the TypedArray must not be read after recycle().
                a.recycle()
            }
            // Set even without a user, so such rows still route taps to onItemClick's action 20.
            rootView.setOnClickListener { onItemClick(user, listener, this, it) }
            closeButton.setOnClickListener { onCloseClick(user, listener, this, it) }
        }

    }


    /**
     * Tints its icon and label with the theme's subTextColor (grey_500 fallback) and sends action
     * 20 with value 0 on tap.
     */
    class AddAccountViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val icon: AppCompatImageView = rootView.findViewById(R.id.icon)
        private val nameView: AppCompatTextView = rootView.findViewById(R.id.name)

        private fun onItemClick(listener: WeakReference<NavigationListener>?, holder: AddAccountViewHolder, view: View) {
            listener?.get()?.onNavigationClick(holder.rootView, 20, 0)
        }

        fun bind(listener: WeakReference<NavigationListener>?) {
            val attrs = intArrayOf(R.attr.subTextColor)
            val a = rootView.context.theme.obtainStyledAttributes(attrs)
            val color: Int = a.getColor(0, ContextCompat.getColor(rootView.context, R.color.grey_500))
            icon.setColorFilter(color)
            nameView.setTextColor(color)
            a.recycle()
            rootView.setOnClickListener { onItemClick(listener, this, it) }
        }

    }


    /**
     * The generic findViewById gives platform types, so a missing view is not caught here; every
     * use goes through `?.` and skips a null view.
     */
    class MenuViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val icon = rootView.findViewById<AppCompatImageView>(R.id.icon)
        private val title = rootView.findViewById<AppCompatTextView>(R.id.name)
        private val badge = rootView.findViewById<AppCompatTextView>(R.id.badge)


        /**
         * The menu entry's own actionId is the action and its badgeCount is the value, e.g.
         * actionId 5 with badge 3 sends (5, 3).
         */
        private fun onItemClick(listener: WeakReference<NavigationListener>?, holder: MenuViewHolder,
                                item: MenuItem, view: View) {
            listener?.get()?.onNavigationClick(holder.rootView, item.actionId, item.badgeCount)
        }


        /**
         * A selected row takes background index 2 (underCardBackgroundColor, blue_300 fallback)
         * and the selected colour on icon and title. Other rows use index 0 and get the selectable
         * background back, which a recycled holder needs after it last showed a selected row.
         */
        fun bind(selectedId: Int, item: MenuItem, listener: WeakReference<NavigationListener>?) {

            val attrs = intArrayOf(R.attr.subTextColor, R.attr.mainTextColor, R.attr.underCardBackgroundColor)
            val a = rootView.context.theme.obtainStyledAttributes(attrs)
            val unselectedColor: Int = a.getColor(0, ContextCompat.getColor(rootView.context, R.color.grey_500))

            icon?.setImageResource(item.iconRes)
            title?.text = item.name
            if (selectedId == item.actionId) {
                val selectedColor = rootView.context.let { NavigationUtils.getSelectedColor(it) }
                val backgroundColor =
                        a.getColor(2, ContextCompat.getColor(rootView.context, R.color.blue_300))
                rootView.setBackgroundColor(backgroundColor)
                icon?.setColorFilter(selectedColor)
                title?.setTextColor(selectedColor)
            } else {
                icon?.setColorFilter(unselectedColor)
                title?.setTextColor(unselectedColor)
                ViewCompat.setBackground(rootView,
                        NavigationUtils.resolveDrawableAttr(rootView.context, R.attr.selectableItemBackground))
            }
            a.recycle()

            // Only a positive count shows the badge; 0 or a negative count clears its text and
            // hides it, so e.g. 5 shows formatCount(5).
            if (item.badgeCount > 0) {
                badge?.text = NavigationUtils.formatCount(item.badgeCount)
                badge?.visibility = View.VISIBLE
            } else {
                badge?.text = ""
                badge?.visibility = View.GONE
            }

            rootView.setOnClickListener { onItemClick(listener, this, item, it) }
        }

    }


    /**
     * The four type codes must stay distinct, because getItemViewType and onCreateViewHolder pair
     * on them; RES_OFFLINE and RES_ONLINE are the two icons toggleBeOffline swaps into
     * HeaderItem.iconRes.
     */
    companion object {
        const val TYPE_ACCOUNT = 1403
        const val TYPE_ADD_ACCOUNT = 1404
        const val TYPE_HEADER = 1401
        const val TYPE_NAVIGATION = 1402

        @DrawableRes
        @JvmField
        val RES_OFFLINE = R.drawable.outline_visibility_off_24

        @DrawableRes
        @JvmField
        val RES_ONLINE = R.drawable.outline_visibility_white_24
    }

}
