/*
 * Extends a shared user list adapter with one header row at adapter position 0, which offers
 * invites and admin entries with count badges. Every call passed on to the parent, whether for
 * view type, binding or item count, shifts the position by one, so list index i shows at adapter
 * position i+1. The setters only store the counts, the visibility flag and the listener, which
 * reach the screen when the header row is next bound.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.listeners.HeadingActionListener
import com.alsarex.kontakt.navigation.ThemeUtils
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class GroupsHeadingUserAdapter(glide: RequestManager) : CommonUserAdapter(glide) {

    private var invitesCount: Int = 0
    private var adminCount: Int = 0
    private var extraCountOne: Int = 0
    private var extraCountTwo: Int = 0
    private var headerVisible: Boolean = false
    /**
     * Held weakly so the adapter does not keep the listener alive; once the referent is cleared,
     * header clicks do nothing.
     */
    private var listenerRef: WeakReference<HeadingActionListener>? = null

    /**
     * Caches the header's views once; bind takes all state from the adapter on each call because
     * RecyclerView may reuse this holder.
     */
    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val mLayoutAdmin: ConstraintLayout = itemView.findViewById(R.id.layoutAdmin)
        val mLayoutInvites: ConstraintLayout = itemView.findViewById(R.id.layoutInvites)
        val mBadgeAdminTextView: TextView = itemView.findViewById(R.id.badgeAdminCounter)
        val mBadgeInvitesTextView: TextView = itemView.findViewById(R.id.badgeInvitesCounter)

        private val adminPhoto: AppCompatImageView? = itemView.findViewById(R.id.photoAdmin)
        private val invitesPhoto: AppCompatImageView? = itemView.findViewById(R.id.photoInvites)


        fun bind(
            showHeader: Boolean,
            invitesCount: Int,
            adminCount: Int,
            extraCountOne: Int,
            extraCountTwo: Int,
            listenerRef: WeakReference<HeadingActionListener>?
        ) {

            // Tints the invites icon with the theme accent on every bind; the safe call skips this
            // when the layout has no such view.
            invitesPhoto?.setColorFilter(ThemeUtils.getAccentColor(itemView.context))

            if (showHeader) {
                mLayoutInvites.visibility = View.VISIBLE
                mLayoutInvites.setOnClickListener(InvitesClickListener(listenerRef))

                // Zero or negative counts hide the badge with INVISIBLE, which keeps its space so
                // the row does not shift; for example, a count of 3 shows a badge and 0 leaves an
                // empty slot.
                if (invitesCount > 0) {
                    mBadgeInvitesTextView.text = ThemeUtils.formatCount(invitesCount).toString()
                    mBadgeInvitesTextView.visibility = View.VISIBLE
                } else {
                    mBadgeInvitesTextView.visibility = View.INVISIBLE
                }

                mLayoutAdmin.visibility = View.VISIBLE
                mLayoutAdmin.setOnClickListener(AdminClickListener(listenerRef))

                if (adminCount > 0) {
                    mBadgeAdminTextView.text = ThemeUtils.formatCount(adminCount).toString()
                    mBadgeAdminTextView.visibility = View.VISIBLE
                } else {
                    mBadgeAdminTextView.visibility = View.INVISIBLE
                }
            } else {
                // With the header hidden, the row still exists at position 0, but both entries are
                // GONE, so it takes up no height.
                mLayoutInvites.visibility = View.GONE
                mLayoutAdmin.visibility = View.GONE
            }
        }

        /**
         * Reads the weak reference when the click happens, so a listener collected after binding
         * is skipped without error.
         */
        private class InvitesClickListener(private val listenerRef: WeakReference<HeadingActionListener>?) : View.OnClickListener {
            override fun onClick(view: View) {
                listenerRef?.get()?.onInvitesClicked(view)
            }
        }

        private class AdminClickListener(private val listenerRef: WeakReference<HeadingActionListener>?) : View.OnClickListener {
            override fun onClick(view: View) {
                listenerRef?.get()?.onAdminClicked(view)
            }
        }
    }

    fun setListenerRef(ref: WeakReference<HeadingActionListener>?) {
        listenerRef = ref
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // view type 6 is the header row
        return if (viewType == 6) {
            // Passes false for attachToRoot because RecyclerView attaches the returned view
            // itself.
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.groups_header_item, parent, false))
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    // The header occupies position 0, so all other positions are shifted by one.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            6
        } else {
            super.getItemViewType(position - 1)
        }
    }

    fun setHeaderVisible(visible: Boolean) {
        this.headerVisible = visible
    }

    /**
     * The position is an index into items, not an adapter position; the notification adds one for
     * the header, so removing items[2] animates adapter row 3.
     */
    fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position + 1)
    }

    fun setInvitesCount(count: Int) {
        invitesCount = count
    }

    fun setAdminCount(count: Int) {
        adminCount = count
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header holder gets the adapter's stored state, and other holders are bound with
        // position minus one so the parent sees list indices.
        if (holder is HeaderViewHolder) {
            holder.bind(headerVisible, invitesCount, adminCount, extraCountOne, extraCountTwo, listenerRef)
        } else {
            super.onBindViewHolder(holder, position - 1)
        }
    }

    override fun getItemCount(): Int {
        // Always one more than the parent's count, even when the header is hidden, so an empty
        // list still yields one row.
        return super.getItemCount() + 1
    }

}
