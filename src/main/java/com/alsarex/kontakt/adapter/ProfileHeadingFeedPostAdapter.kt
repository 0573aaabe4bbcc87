/*
 * Extends HeadingFeedPostAdapter by putting a profile header row in front of the inherited rows
 * and, once all data is flagged as loaded, a message row after them. The setters only store state:
 * the user, compact mode, wall filter, weak listener references and the loaded flag. None of them
 * calls anything else, so a caller must refresh the list itself after changing them. The stored
 * state is handed to SegmentedHeaderViewHolder.bind whenever the header is bound. Inherited rows
 * reach the superclass with their position reduced by one.
 */
package com.alsarex.kontakt.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.UserSegmentedView
import com.alsarex.kontakt.ui.view.UserWallTabView
import com.bumptech.glide.RequestManager

import java.lang.ref.WeakReference

class ProfileHeadingFeedPostAdapter(glide: RequestManager) : HeadingFeedPostAdapter(glide) {
    /**
     * While this stays null, binding the header only sets the accent colour and changes nothing
     * else.
     */
    private var user: User? = null
    private var compactMode: Boolean = false
    /**
     * Starts as "all" and is passed unchanged to the wall tab view's bind.
     */
    private var wallFilter: String = "all"
    /**
     * Held weakly, so the adapter does not keep the listener objects alive.
     */
    private var wallTabListener: WeakReference<UserWallTabView.Listener>? = null
    private var segmentedListener: WeakReference<UserSegmentedView.Listener>? = null
    /**
     * Chooses between showing and hiding the wall tabs in the header, and turns on the trailing
     * 508 row in c().
     */
    private var allDataLoaded = false

    fun setUser(user: User?) {
        this.user = user
    }

    fun setSegmentedListener(segmentedListener: WeakReference<UserSegmentedView.Listener>?) {
        this.segmentedListener = segmentedListener
    }

    fun setWallTabListener(wallTabListener: WeakReference<UserWallTabView.Listener>?) {
        this.wallTabListener = wallTabListener
    }

    // The profile header takes position 0, so every item position is shifted by one
    override fun b(): Int {
        return super.b() + 1
    }

    /**
     * For example, with i().size 3: position 0 gives 507, and position 2 gives super.c(1).
     * Position 3 gives super.c(2) while allDataLoaded is false, and 508 once it is true.
     */
    override fun c(position: Int): Int {
        return if (position == 0) {
            507
        } else if (position < i().size || !allDataLoaded) {
            super.c(position - 1)
        } else {
            508
        }
    }

    fun setCompactMode(compactMode: Boolean) {
        this.compactMode = compactMode
    }

    fun setWallFilter(wallFilter: String) {
        this.wallFilter = wallFilter
    }

    fun setAllDataLoaded(allDataLoaded: Boolean) {
        this.allDataLoaded = allDataLoaded
    }

    /**
     * Handles only the two codes that c() adds and inflates a layout for each; every other code is
     * passed to the superclass.
     */
    override fun b(parent: ViewGroup, viewType: Int): RecyclerView.c0 {
        return when (viewType) {
            507 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_heading_item, parent, false)
                ProfileHeadingFeedPostAdapter.SegmentedHeaderViewHolder(view)
            }
            508 -> {
                val view2 = LayoutInflater.from(parent.context).inflate(R.layout.layout_all_data_loaded_item, parent, false)
                PrivateProfileViewHolder(view2)
            }
            else -> super.b(parent, viewType)
        }
    }

    /**
     * The header is recognised by its holder type, not by its position. Every other holder gets
     * position - 1, so adapter position 1 reaches the superclass as 0.
     */
    override fun b(holder: RecyclerView.c0, position: Int) {
        if (holder is SegmentedHeaderViewHolder) {
            holder.bind(allDataLoaded, user, compactMode, wallFilter, wallTabListener, segmentedListener)
        } else {
            super.b(holder, position - 1)
        }
    }

    class PrivateProfileViewHolder(v: View) : RecyclerView.c0(v) {
        private val messageView: TextView

        /**
         * The message text is set once, when the holder is created, so nothing here depends on
         * position.
         */
        init {
            messageView = v.findViewById(R.id.message) as TextView
            messageView.setText(R.string.profile_private)
        }
    }

    class SegmentedHeaderViewHolder(v: View) : RecyclerView.c0(v) {
        @BindView(R.id.wallTab)
        lateinit var mWallTabView: UserWallTabView
        @BindView(R.id.userSegmentedview)
        lateinit var mUserSegmentedView: UserSegmentedView
        @BindView(R.id.status_layout)
        lateinit var mStatusLayoutView: View
        @BindView(R.id.value)
        lateinit var mStatusView: TextView
        @BindView(R.id.value_change)
        lateinit var mStatusChangeView: TextView

        init {
            // Fills the lateinit fields from v; reading any of them before this runs throws
            // UninitializedPropertyAccessException.
            ButterKnife.bind(this, v)
        }

        fun bind(allDataLoaded: Boolean, user: User?, compactMode: Boolean, wallFilter: String, wallTabListener: WeakReference<UserWallTabView.Listener>?, segmentedListener: WeakReference<UserSegmentedView.Listener>?) {
            val context = mStatusChangeView.context
            // Runs on every bind, even when user is null.
            mStatusChangeView.setTextColor(ThemeUtils.getAccentColor(context))

            if (user != null) {
                // Listeners are attached only in this branch; the loaded branch leaves whatever
                // listeners the views already had.
                if (!allDataLoaded) {
                    mWallTabView.setVisibility(View.VISIBLE)
                    mWallTabView.bind(user, compactMode, wallFilter)
                    mUserSegmentedView.setListener(segmentedListener)
                    mWallTabView.setListener(wallTabListener)
                } else {
                    mWallTabView.setVisibility(View.GONE)
                }
                // Runs in both branches, so the segmented view is bound even when the wall tabs
                // are hidden.
                mUserSegmentedView.bind(user)

                if (!TextUtils.isEmpty(user.status)) {
                    mStatusLayoutView.setVisibility(View.VISIBLE)
                    mStatusView.setText(user.status)
                    mStatusView.setVisibility(View.VISIBLE)
                    mStatusChangeView.setVisibility(View.GONE)

                    // Only the user's own profile makes the existing status clickable.
                    if (user.isMe()) {
                        mStatusLayoutView.setOnClickListener(ExistingStatusClickListener(user, this, allDataLoaded, compactMode, wallFilter, segmentedListener, wallTabListener))
                    }
                } else {
                    // An empty status shows the change prompt on the user's own profile and hides
                    // the whole status row on any other profile.
                    if (user.isMe()) {
                        mStatusLayoutView.setVisibility(View.VISIBLE)
                        mStatusView.setVisibility(View.GONE)
                        mStatusChangeView.setVisibility(View.VISIBLE)
                        mStatusLayoutView.setOnClickListener(EmptyStatusClickListener(user, this, allDataLoaded, compactMode, wallFilter, segmentedListener, wallTabListener))
                    } else {
                        mStatusLayoutView.setVisibility(View.GONE)
                    }
                }
            }
        }

        /**
         * Keeps only the user and the segmented listener. A click passes user.status to
         * onStatusClick, and does nothing if the weak reference is null or already cleared.
         */
        private class EmptyStatusClickListener internal constructor(private val user: User, holder: SegmentedHeaderViewHolder, allDataLoaded: Boolean, compactMode: Boolean, wallFilter: String, private val segmentedListener: WeakReference<UserSegmentedView.Listener>?, wallTabListener: WeakReference<UserWallTabView.Listener>?) : View.OnClickListener {

            override fun onClick(v: View) {
                segmentedListener?.get()?.onStatusClick(user.status)
            }
        }

        /**
         * Behaves the same as EmptyStatusClickListener and is attached when the status text is not
         * empty.
         */
        private class ExistingStatusClickListener internal constructor(private val user: User, holder: SegmentedHeaderViewHolder, allDataLoaded: Boolean, compactMode: Boolean, wallFilter: String, private val segmentedListener: WeakReference<UserSegmentedView.Listener>?, wallTabListener: WeakReference<UserWallTabView.Listener>?) : View.OnClickListener {

            override fun onClick(v: View) {
                segmentedListener?.get()?.onStatusClick(user.status)
            }
        }
    }
}
