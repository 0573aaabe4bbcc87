/*
 * Adds one header row above the user list supplied by the parent adapter, and shifts every
 * inherited position down by one. The header shows shortcut tiles with count badges. Their counts
 * and the mode flag are stored through setters and passed into HeaderViewHolder.bind each time row
 * 0 is bound. Header clicks go to the adapter itself, which forwards them to a weakly held outer
 * listener. The setters only assign fields, so a new value shows only after the header is bound
 * again.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.listeners.FriendsActionListener
import com.alsarex.kontakt.navigation.ThemeUtils
import com.bumptech.glide.RequestManager
import app.adapter.UserListAdapter as StickyCommonUserAdapter
import java.lang.ref.WeakReference
import android.widget.TextView

class FriendsHeadingUserAdapter(glide: RequestManager) : StickyCommonUserAdapter(glide), FriendsActionListener {
    private var requestsCount = 0
    private var birthdayCount = 0
    private var onlineCount = 0
    private var mutualCount = 0
    private var suggestionsCount = 0
    private var requestsMode = false
    /**
     * When this is null or its target has been collected, the click-forwarding methods below do
     * nothing.
     */
    private var listener: WeakReference<FriendsActionListener>? = null

    fun setListener(listener: WeakReference<FriendsActionListener>?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 6 is reserved for the header; any other type is built by the parent adapter.
        return if (viewType == 6) {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.friends_header_item, parent, false))
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    // Position 0 is the header; all other positions are shifted by one
    override fun getItemViewType(position: Int): Int {
        // Row 0 is always the header, so row 5 asks the parent for the type of its item 4.
        if (position == 0) {
            return 6
        }
        return super.getItemViewType(position - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header is detected by holder type rather than by position; every other holder gets
        // the parent index, such as position 3 becoming item 2.
        if (holder is HeaderViewHolder) {
            holder.bind(requestsMode, requestsCount, birthdayCount, onlineCount, mutualCount, suggestionsCount, this)
            return
        }
        super.onBindViewHolder(holder, position - 1)
    }

    override fun getItemCount(): Int {
        // The header row is counted even when the parent list is empty, so an empty list still
        // shows one row.
        return super.getItemCount() + 1
    }

    /**
     * Keeps the header from acting as a selectable list entry; other rows defer to the parent with
     * the shifted index.
     */
    override fun isEnabled(position: Int): Boolean {
        return if (position == 0) {
            false
        } else super.isEnabled(position - 1)

    }

    /**
     * The position here is an index into the parent's item list, not an adapter row, so removing
     * item 0 notifies row 1.
     */
    fun removeItem(position: Int) {
        getItems().removeAt(position)
        notifyItemRemoved(position + 1)
    }

    /**
     * The header binds its tiles to this adapter, so each click passes through here to the current
     * weak target.
     */
    override fun onRequestsClick(view: View) {
        listener?.get()?.onRequestsClick(view)
    }

    override fun onBirthdayClick(view: View) {
        listener?.get()?.onBirthdayClick(view)
    }

    override fun onOnlineClick(view: View) {
        listener?.get()?.onOnlineClick(view)
    }

    override fun onMutualClick(view: View) {
        listener?.get()?.onMutualClick(view)
    }

    override fun onSuggestionsClick(view: View) {
        listener?.get()?.onSuggestionsClick(view)
    }

    /**
     * Chooses which tiles the header shows; like the count setters below, it takes effect only at
     * the next header bind.
     */
    fun setRequestsMode(mode: Boolean) {
        requestsMode = mode
    }

    fun setBirthdayCount(count: Int) {
        birthdayCount = count
    }

    fun setOnlineCount(count: Int) {
        onlineCount = count
    }

    fun setRequestsCount(count: Int) {
        requestsCount = count
    }

    fun setMutualCount(count: Int) {
        mutualCount = count
    }

    fun setSuggestionsCount(count: Int) {
        suggestionsCount = count
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @BindView(R.id.layoutRequests)
        lateinit var mLayoutRequests: ConstraintLayout

        @BindView(R.id.badgeRequestsCounter)
        lateinit var mBadgeRequestsTextView: TextView

        @BindView(R.id.layoutBirthday)
        lateinit var mLayoutBirthday: ConstraintLayout

        @BindView(R.id.badgeBirthdayCounter)
        lateinit var mBadgeBirthdayTextView: TextView

        @BindView(R.id.layoutOnline)
        lateinit var mLayoutOnline: ConstraintLayout

        @BindView(R.id.badgeOnlineCounter)
        lateinit var mBadgeOnlineTextView: TextView

        @BindView(R.id.layoutMutual)
        lateinit var mLayoutMutual: ConstraintLayout

        @BindView(R.id.badgeMutualCounter)
        lateinit var mBadgeMutualTextView: TextView

        @BindView(R.id.layoutSuggestions)
        lateinit var mLayoutSuggestions: ConstraintLayout

        @BindView(R.id.badgeSuggestionsCounter)
        lateinit var mBadgeSuggestionsTextView: TextView

        /**
         * These are looked up by hand and kept nullable, so the tint calls in bind are skipped
         * when the layout lacks either image.
         */
        private var requestsPhoto: AppCompatImageView? = null
        private var birthdayPhoto: AppCompatImageView? = null

        init {
            // Must run before bind reads the lateinit fields, or the first access throws.
            ButterKnife.bind(this, itemView)
            requestsPhoto = itemView.findViewById(R.id.photoRequests)
            birthdayPhoto = itemView.findViewById(R.id.photoBirthday)
        }

        internal fun bind(
            requestsMode: Boolean,
            requestsCount: Int,
            birthdayCount: Int,
            onlineCount: Int,
            mutualCount: Int,
            suggestionsCount: Int,
            listener: FriendsActionListener
        ) {
            // Tints are reapplied on every bind, using the theme color for requests and a fixed
            // red for birthdays.
            requestsPhoto?.setColorFilter(ThemeUtils.getThemeColor(itemView.context))
            birthdayPhoto?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.red_500))

            // Requests mode shows the requests, suggestions and birthday tiles and hides mutual;
            // otherwise only mutual is shown from this group.
            if (requestsMode) {
                mLayoutRequests.visibility = View.VISIBLE
                mLayoutRequests.setOnClickListener(listener::onRequestsClick)
                // A zero or negative count hides the badge as INVISIBLE, so it still keeps its
                // space in the layout.
                if (requestsCount > 0) {
                    mBadgeRequestsTextView.visibility = View.VISIBLE
                    mBadgeRequestsTextView.text = ThemeUtils.formatCount(requestsCount).toString()
                } else {
                    mBadgeRequestsTextView.visibility = View.INVISIBLE
                }

                mLayoutSuggestions.visibility = View.VISIBLE
                mLayoutSuggestions.setOnClickListener(listener::onSuggestionsClick)
                if (suggestionsCount > 0) {
                    mBadgeSuggestionsTextView.visibility = View.VISIBLE
                    mBadgeSuggestionsTextView.text = ThemeUtils.formatCount(suggestionsCount).toString()
                } else {
                    mBadgeSuggestionsTextView.visibility = View.INVISIBLE
                }

                mLayoutMutual.visibility = View.GONE
            } else {
                mLayoutRequests.visibility = View.GONE
                mLayoutSuggestions.visibility = View.GONE

                mLayoutMutual.visibility = View.VISIBLE
                mLayoutMutual.setOnClickListener(listener::onMutualClick)
                if (mutualCount > 0) {
                    mBadgeMutualTextView.visibility = View.VISIBLE
                    mBadgeMutualTextView.text = ThemeUtils.formatCount(mutualCount).toString()
                } else {
                    mBadgeMutualTextView.visibility = View.INVISIBLE
                }
            }

            // The birthday tile is hidden outside requests mode, but its click listener and badge
            // are still updated in both modes.
            mLayoutBirthday.visibility = if (requestsMode) View.VISIBLE else View.GONE
            mLayoutBirthday.setOnClickListener(listener::onBirthdayClick)
            if (birthdayCount > 0) {
                mBadgeBirthdayTextView.visibility = View.VISIBLE
                mBadgeBirthdayTextView.text = ThemeUtils.formatCount(birthdayCount).toString()
            } else {
                mBadgeBirthdayTextView.visibility = View.INVISIBLE
            }

            // Online tile visibility is never changed here, so it stays as the layout declares it
            // in both modes.
            mLayoutOnline.setOnClickListener(listener::onOnlineClick)
            if (onlineCount > 0) {
                mBadgeOnlineTextView.visibility = View.VISIBLE
                mBadgeOnlineTextView.text = ThemeUtils.formatCount(onlineCount).toString()
            } else {
                mBadgeOnlineTextView.visibility = View.INVISIBLE
            }
        }
    }
}
