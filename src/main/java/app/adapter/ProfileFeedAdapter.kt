/*
 * Wraps the HeadingFeedPostAdapter feed with a profile heading row at position 0, shifting every
 * other position down by one before passing it to the base class. The heading shows the user's
 * wall tabs, segmented view and status line. While showAllLoadedFooter is true, positions past the
 * items use type 508, a row with the private-profile message, and the heading hides its wall tab.
 * The public fields are read only at bind time, so a change shows after the heading is bound
 * again.
 */
package app.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UserSegmentedView
import com.alsarex.kontakt.ui.view.UserWallTabView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class ProfileFeedAdapter(glide: RequestManager) : HeadingFeedPostAdapter(glide) {
    var user: User? = null
    var statusEditable: Boolean = false
    var segmentedListener: WeakReference<UserSegmentedView.Listener>? = null
    var profileTabListener: WeakReference<UserWallTabView.UserWallTabListener>? = null
    var wallFilter: String = "all"
    var showAllLoadedFooter = false

    // one extra row for the profile heading
    override fun getItemCount(): Int {
        // With ten rows from the base adapter, the count is 11.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the heading, whatever the base adapter holds.
        if (position == 0)
            return 507

        // With five items, position 6 maps to index 5, which is past the items, so it becomes the
        // footer when the flag is set; otherwise it keeps the base type for index 5.
        if (position - 1 >= items.size && showAllLoadedFooter)
            return 508

        // The heading takes position 0, so the base class sees position - 1.
        return super.getItemViewType(position - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ProfileHeadingViewHolder -> holder.bind(showAllLoadedFooter, user, statusEditable, wallFilter, profileTabListener, segmentedListener)
            else -> super.onBindViewHolder(holder, position - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            507 -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.profile_heading_item, parent, false)
                ProfileHeadingViewHolder(view)
            }
            508 -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.layout_all_data_loaded_item, parent, false)
                PrivateProfileViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * The message is set once at creation because this holder has no bind step.
     */
    class PrivateProfileViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val messageView: TextView = v.findViewById(R.id.message)

        init {
            messageView.setText(R.string.profile_private)
        }
    }

    class ProfileHeadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val wallTabView: UserWallTabView = v.findViewById(R.id.wallTab)
        private val segmentedView: UserSegmentedView = v.findViewById(R.id.userSegmentedview)
        private val statusLayout: View = v.findViewById(R.id.status_layout)
        private val valueView: TextView = v.findViewById(R.id.value)
        private val valueChangeView: TextView = v.findViewById(R.id.value_change)

        /**
         * Reports the current status text to the segmented listener; nothing happens if the
         * listener is gone.
         */
        private fun onStatusClick(segmentedListener: WeakReference<UserSegmentedView.Listener>?, user: User, view: View) {
            segmentedListener?.get()?.onItemSelected(user.status)
        }

        /**
         * Reports the same status as onStatusClick, for the prompt shown when the user's own
         * status is empty.
         */
        private fun onStatusChangeClick(segmentedListener: WeakReference<UserSegmentedView.Listener>?, user: User, view: View) {
            segmentedListener?.get()?.onItemSelected(user.status)
        }

        fun bind(showAllLoadedFooter: Boolean, user: User?, statusEditable: Boolean, wallFilter: String, profileTabListener: WeakReference<UserWallTabView.UserWallTabListener>?, segmentedListener: WeakReference<UserSegmentedView.Listener>?) {
            // The prompt colour is set on every bind, before the user check.
            valueChangeView.setTextColor(valueChangeView.context.getSelectedColor())

            // With a null user the heading views keep whatever they showed last.
            if (user != null) {
                // Listeners are attached only while the wall tab is visible.
                if (!showAllLoadedFooter) {
                    wallTabView.visibility = View.VISIBLE
                    wallTabView.applyFilter(user, statusEditable, wallFilter)
                    segmentedView.listener = segmentedListener
                    wallTabView.listener = profileTabListener
                } else {
                    wallTabView.visibility = View.GONE
                }

                // The segmented view is bound whether or not the tab shows.
                segmentedView.bindUser(user)

                // A non-empty status shows its text; an empty status shows the change prompt on
                // the user's own profile and hides the line on anyone else's.
                if (!TextUtils.isEmpty(user.status)) {
                    statusLayout.visibility = View.VISIBLE
                    valueView.text = user.status
                    valueView.visibility = View.VISIBLE
                    valueChangeView.visibility = View.GONE

                    // Only the user's own status line can be tapped.
                    if (user.isMe()) {
                        statusLayout.setOnClickListener { view ->
                            onStatusClick(segmentedListener, user, view)
                        }
                    }
                } else if (user.isMe()) {
                    statusLayout.visibility = View.VISIBLE
                    valueView.visibility = View.GONE
                    valueChangeView.visibility = View.VISIBLE

                    statusLayout.setOnClickListener { view ->
                        onStatusChangeClick(segmentedListener, user, view)
                    }
                } else {
                    statusLayout.visibility = View.GONE
                }

            }
        }
    }
}
