/*
 * Puts a group heading row in front of the feed rows that HeadingFeedPostAdapter already provides,
 * shifting every inherited position by one. The heading binds the current group, the wall filter
 * and four weakly held listeners, all stored on the adapter by setters. None of the setters
 * notifies the adapter, so a change reaches the screen only when the heading is bound again. The
 * heading's view holder decides which of the status, wiki and description rows are visible and
 * routes row clicks to the listeners, while the profile, segmented and wall tab views get their
 * own listeners directly.
 */
package app.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.ui.view.GroupProfileView
import com.alsarex.kontakt.ui.view.GroupSegmentedView
import com.alsarex.kontakt.ui.view.GroupWallTabView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class GroupHeadingAdapter(glide: RequestManager) : HeadingFeedPostAdapter(glide) {
    /**
     * Passed to the wall tab view through applyFilter on every heading bind; it is "all" until
     * setFilter is called.
     */
    private var filter: String = "all"

    fun setFilter(filter: String) {
        this.filter = filter
    }

    fun setProfileListener(profileListener: WeakReference<GroupProfileView.Listener>?) {
        this.profileListener = profileListener
    }

    fun setHeadingListener(listener: WeakReference<HeadingActionListener>?) {
        this.headingListener = listener
    }

    fun setSegmentedListener(segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>?) {
        this.segmentedListener = segmentedListener
    }

    fun setWallTabListener(wallTabListener: WeakReference<GroupWallTabView.WallTabListener>?) {
        this.wallTabListener = wallTabListener
    }

    fun setGroup(group: Group?) {
        this.group = group
    }

    /**
     * One extra row for the heading, so the count is never below 1 even when the inherited feed is
     * empty.
     */
    override fun getItemCount(): Int = super.getItemCount() + 1

    // The heading occupies position 0, so the inherited items are shifted by one.
    override fun getItemViewType(position: Int): Int =
            when (position) {
                0 -> 507
                else -> super.getItemViewType(position - 1)
            }

    /**
     * The branch is chosen by holder class, not position. Any other holder gets the position minus
     * one, so adapter position 3 binds inherited item 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupHeadingViewHolder)
            holder.bind(
                    group,
                    filter,
                    wallTabListener,
                    segmentedListener,
                    headingListener,
                    profileListener)
        else
            super.onBindViewHolder(holder, position - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            507 -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.group_heading_item, parent, false)
                GroupHeadingViewHolder(itemView)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    interface HeadingActionListener {
        fun onActionClick(view: View, group: Group)
        fun onActionLongClick(view: View, group: Group)
    }

    /**
     * Read only when the heading is bound. With a null group, the heading skips all group content
     * and hides only the description and wiki rows.
     */
    private var group: Group? = null
    private var headingListener: WeakReference<HeadingActionListener>? = null
    private var segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>? = null
    private var wallTabListener: WeakReference<GroupWallTabView.WallTabListener>? = null
    private var profileListener: WeakReference<GroupProfileView.Listener>? = null

    /**
     * Looks up every sub-view once, when the holder is created. The status, wiki, description and
     * info rows each pair a layout with its divider, and the two are shown or hidden together.
     */
    class GroupHeadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val profileView: GroupProfileView = v.findViewById(R.id.group_profile)
        private val wallTabView: GroupWallTabView = v.findViewById(R.id.wallTab)
        private val segmentedView: GroupSegmentedView = v.findViewById(R.id.segmented_view)

        private val statusLayout: View = v.findViewById(R.id.status_layout)
        private val statusValue: TextView = v.findViewById(R.id.value)
        private val statusChangeView: TextView = v.findViewById(R.id.value_change)
        private val statusDivider: View = v.findViewById(R.id.divider_status)

        private val wikiLayout: View = v.findViewById(R.id.wiki_layout)
        private val wikiImage: ImageView = v.findViewById(R.id.wiki_image)
        private val wikiText: TextView = v.findViewById(R.id.wiki)
        private val wikiDivider: View = v.findViewById(R.id.divider_wiki)

        private val descriptionLayout: View = v.findViewById(R.id.description_layout)
        private val descriptionValue: TextView = v.findViewById(R.id.description_value)
        private val descriptionDivider: View = v.findViewById(R.id.divider_description)

        private val infoLayout: View = v.findViewById(R.id.info_layout)
        private val infoImage: ImageView = v.findViewById(R.id.info_image)
        private val infoText: TextView = v.findViewById(R.id.info)
        private val infoDivider: View = v.findViewById(R.id.divider_info)

        /**
         * Tinting runs once per holder, not on each bind, so the selected color in effect when the
         * holder is created stays for the holder's lifetime.
         */
        init {
            val drawableColor = statusChangeView.context.getSelectedColor()
            statusChangeView.setTextColor(drawableColor)
            infoImage.setColorFilter(drawableColor)
            infoText.setTextColor(drawableColor)
            wikiImage.setColorFilter(drawableColor)
            wikiText.setTextColor(drawableColor)
        }

        /**
         * Both the row showing an existing status and the prompt to set one pass group.status to
         * onTextSelected; the clicked view is not forwarded.
         */
        private fun dispatchSegmentedClick(
                listener: WeakReference<GroupSegmentedView.SegmentListener>?,
                group: Group,
                v: View) = listener?.get()?.onTextSelected(group.status)

        private fun dispatchStatusEditClick(
                listener: WeakReference<GroupSegmentedView.SegmentListener>?,
                group: Group,
                v: View) = listener?.get()?.onTextSelected(group.status)

        private fun dispatchActionClick(
                listener: WeakReference<HeadingActionListener>?,
                group: Group,
                v: View) = listener?.get()?.onActionClick(v, group)

        private fun dispatchActionLongClick(
                listener: WeakReference<HeadingActionListener>?,
                group: Group,
                v: View) = listener?.get()?.onActionLongClick(v, group)

        fun bind(
                group: Group?,
                filter: String,
                wallTabListener: WeakReference<GroupWallTabView.WallTabListener>?,
                segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>?,
                headingListener: WeakReference<HeadingActionListener>?,
                profileListener: WeakReference<GroupProfileView.Listener>?) {

            // The profile, segmented and wall tab content, the status row and the info and wiki
            // click handlers are all wired only for a non-null group.
            group?.let { grp ->
                val isAdmin = grp.is_admin
                profileView.bind(grp)
                segmentedView.bindGroup(grp)
                wallTabView.applyFilter(grp, filter)

                // Three cases apply. A non-empty status is shown to everyone and is clickable for
                // admins. An empty status shows the change prompt to admins only. Otherwise the
                // row and its divider are hidden, for example a null status with is_admin false.
                // TextUtils.isEmpty treats null and empty alike.
                if (!TextUtils.isEmpty(grp.status)) {
                    statusLayout.visibility = View.VISIBLE
                    statusValue.text = grp.status
                    statusValue.visibility = View.VISIBLE
                    statusDivider.visibility = View.VISIBLE
                    statusChangeView.visibility = View.GONE
                    if (isAdmin) {
                        statusLayout.setOnClickListener { v ->
                            dispatchSegmentedClick(segmentedListener, grp, v)
                        }
                    }
                } else if (isAdmin) {
                    statusLayout.visibility = View.VISIBLE
                    statusValue.visibility = View.GONE
                    statusChangeView.visibility = View.VISIBLE
                    statusLayout.setOnClickListener { v ->
                        dispatchStatusEditClick(segmentedListener, grp, v)
                    }
                    statusDivider.visibility = View.VISIBLE
                } else {
                    statusLayout.visibility = View.GONE
                    statusDivider.visibility = View.GONE
                }

                infoLayout.setOnClickListener { v ->
                    dispatchActionClick(headingListener, grp, v)
                }
                wikiLayout.setOnClickListener { v ->
                    dispatchActionLongClick(headingListener, grp, v)
                }
            }

            // The description row and its divider are hidden on every bind, whatever the group
            // holds.
            descriptionLayout.visibility = View.GONE
            descriptionDivider.visibility = View.GONE

            // The wiki row appears only for a non-null, non-empty wiki_page; a null group also
            // takes the hidden branch.
            if (group?.wiki_page == null || group.wiki_page?.isEmpty() == true) {
                wikiLayout.visibility = View.GONE
                wikiDivider.visibility = View.GONE
            } else {
                wikiText.text = group.wiki_page
                wikiLayout.visibility = View.VISIBLE
                wikiDivider.visibility = View.VISIBLE
            }

            // Listeners reach the nested views after the group is bound, and they are set even
            // when the group is null.
            segmentedView.setListener(segmentedListener)
            wallTabView.setListener(wallTabListener)
            profileView.setListener(profileListener)
        }
    }
}
