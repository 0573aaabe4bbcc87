/*
 * Adds one fixed header row in front of the UserListAdapter list and shifts every base position by
 * one for item count, view type, enabled state, binding and removal. The header's mode and
 * counters come from the public fields. They are read only when position 0 is bound. The header
 * holder reports clicks to this adapter, which forwards each callback to the weakly held external
 * listener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alsarex.kontakt.R
import com.bumptech.glide.RequestManager

import app.kontakt.extensions.formatCount
import app.kontakt.extensions.getSelectedColor
import ui.callback.PostActionListener

import java.lang.ref.WeakReference

class FriendsHeaderAdapter(glide: RequestManager) : UserListAdapter(glide), PostActionListener {

    class FriendsHeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        private val requestsLayout = view.findViewById<ConstraintLayout>(R.id.layoutRequests)
        private val requestsBadge = view.findViewById<TextView>(R.id.badgeRequestsCounter)
        private val birthdayLayout = view.findViewById<ConstraintLayout>(R.id.layoutBirthday)
        private val birthdayBadge = view.findViewById<TextView>(R.id.badgeBirthdayCounter)
        private val onlineLayout = view.findViewById<ConstraintLayout>(R.id.layoutOnline)
        private val onlineBadge = view.findViewById<TextView>(R.id.badgeOnlineCounter)
        private val mutualLayout = view.findViewById<ConstraintLayout>(R.id.layoutMutual)
        private val mutualBadge = view.findViewById<TextView>(R.id.badgeMutualCounter)
        private val suggestionsLayout = view.findViewById<ConstraintLayout>(R.id.layoutSuggestions)
        private val suggestionsBadge = view.findViewById<TextView>(R.id.badgeSuggestionsCounter)

        private val requestsPhoto = view.findViewById<AppCompatImageView>(R.id.photoRequests)
        private val birthdayPhoto = view.findViewById<AppCompatImageView>(R.id.photoBirthday)

        /**
         * These helpers map header sections onto PostActionListener's post callbacks: requests
         * calls onLike, suggestions onShare, mutual onReport, birthday onEdit and online onDelete.
         * Changing the mapping changes which handler the host receives.
         */
        private fun dispatchRequestsClick(listener: PostActionListener, v: View) {
            listener.onLike(v)
        }

        private fun dispatchSuggestionsClick(listener: PostActionListener, v: View) {
            listener.onShare(v)
        }

        private fun dispatchMutualClick(listener: PostActionListener, v: View) {
            listener.onReport(v)
        }

        private fun dispatchBirthdayClick(listener: PostActionListener, v: View) {
            listener.onEdit(v)
        }

        private fun dispatchOnlineClick(listener: PostActionListener, v: View) {
            listener.onDelete(v)
        }

        fun bind(
            showRequests: Boolean,
            requestsCount: Int,
            birthdayCount: Int,
            onlineCount: Int,
            mutualCount: Int,
            suggestionsCount: Int,
            listener: PostActionListener
        ) {
            // Both tints are set again on every bind, so a recycled header picks up a changed
            // selected color.
            requestsPhoto.setColorFilter(this.view.context.getSelectedColor())
            birthdayPhoto.setColorFilter(ContextCompat.getColor(view.context, R.color.red_500))

            // When showRequests is true, requests, suggestions and birthday are shown and mutual
            // is hidden. When it is false, mutual is shown and the other three are GONE.
            if (showRequests) {
                requestsLayout.visibility = View.VISIBLE
                requestsLayout.setOnClickListener { v -> dispatchRequestsClick(listener, v) }
                // A count of zero or less hides the badge with INVISIBLE rather than GONE, so the
                // badge keeps its space. For example, 0 hides it and 3 shows the formatted 3.
                if (requestsCount > 0) {
                    requestsBadge.text = requestsCount.formatCount().toString()
                    requestsBadge.visibility = View.VISIBLE
                } else {
                    requestsBadge.visibility = View.INVISIBLE
                }
                suggestionsLayout.visibility = View.VISIBLE
                suggestionsLayout.setOnClickListener { v -> dispatchSuggestionsClick(listener, v) }
                if (suggestionsCount > 0) {
                    suggestionsBadge.text = suggestionsCount.formatCount().toString()
                    suggestionsBadge.visibility = View.VISIBLE
                } else {
                    suggestionsBadge.visibility = View.INVISIBLE
                }
                mutualLayout.visibility = View.GONE
            } else {
                requestsLayout.visibility = View.GONE
                suggestionsLayout.visibility = View.GONE

                mutualLayout.visibility = View.VISIBLE
                mutualLayout.setOnClickListener { v -> dispatchMutualClick(listener, v) }
                if (mutualCount > 0) {
                    mutualBadge.text = mutualCount.formatCount().toString()
                    mutualBadge.visibility = View.VISIBLE
                } else {
                    mutualBadge.visibility = View.INVISIBLE
                }
            }

            // The click handler and badge are updated even while this section is GONE.
            birthdayLayout.visibility = if (showRequests) View.VISIBLE else View.GONE
            birthdayLayout.setOnClickListener { v -> dispatchBirthdayClick(listener, v) }
            if (birthdayCount > 0) {
                birthdayBadge.text = birthdayCount.formatCount().toString()
                birthdayBadge.visibility = View.VISIBLE
            } else {
                birthdayBadge.visibility = View.INVISIBLE
            }

            // Online visibility is not changed here, so it stays as the layout defines it in both
            // modes.
            onlineLayout.setOnClickListener { v -> dispatchOnlineClick(listener, v) }
            if (onlineCount > 0) {
                onlineBadge.text = onlineCount.formatCount().toString()
                onlineBadge.visibility = View.VISIBLE
            } else {
                onlineBadge.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The header is never enabled. Any other position asks the base about the item one earlier, so
     * position 3 checks base position 2.
     */
    override fun isEnabled(position: Int): Boolean {
        if (position == 0) return false
        return super.isEnabled(position - 1)
    }

    /**
     * Nothing notifies when these change, so position 0 must be rebound, for example with
     * notifyItemChanged(0), before new values show.
     */
    var showRequests = false
    var onlineCount = 0
    var mutualCount = 0
    var birthdayCount = 0
    var requestsCount = 0
    var suggestionsCount = 0

    /**
     * Once the referent is collected, or while this is null, header clicks are dropped.
     */
    var listener: WeakReference<PostActionListener>? = null

    // Position 0 is the header, so adapter positions are shifted by one
    fun removeItem(position: Int) {
        // For example, removing items[2] notifies adapter position 3.
        items.removeAt(position)
        notifyItemRemoved(position + 1)
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still has a count of 1.
        return super.getItemCount() + 1
    }

    // 6: friends header view type
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 6
        } else {
            return super.getItemViewType(position - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 6 always gets the header layout, so the base adapter's own view types must not use
        // 6.
        if (viewType == 6) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.friends_header_item, parent, false)
            return FriendsHeaderViewHolder(v)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FriendsHeaderViewHolder) {
            // Non-header holders get position - 1 so they index the base list.
            holder.bind(showRequests, requestsCount, birthdayCount, onlineCount, mutualCount, suggestionsCount, this)
        } else {
            super.onBindViewHolder(holder, position - 1)
        }
    }

    override fun onEdit(v: View) {
        listener?.get()?.onEdit(v)
    }

    override fun onDelete(v: View) {
        listener?.get()?.onDelete(v)
    }

    override fun onShare(v: View) {
        listener?.get()?.onShare(v)
    }

    override fun onReport(v: View) {
        listener?.get()?.onReport(v)
    }

    override fun onLike(v: View) {
        listener?.get()?.onLike(v)
    }
}
