/*
 * Puts one group header row above the rows of an inherited feed adapter. The adapter stores the
 * current group, a filter string and several weakly held listeners. Each time the header is bound,
 * onBindViewHolder passes all of them to SegmentedHeaderViewHolder.bind; every other row is
 * shifted back by one position and handed to the superclass. The setters only store values and
 * never notify the RecyclerView, so callers must trigger a rebind before a new group or filter
 * shows. Clicks on the header's status, info and wiki rows go through small OnClickListener
 * classes that resolve the weak references at click time and do nothing if the target is gone.
 */
package com.alsarex.kontakt.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.interfaces.GroupTabListener
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.ui.view.GroupProfileView
import com.alsarex.kontakt.ui.view.GroupSegmentedView
import com.alsarex.kontakt.ui.view.GroupWallTabView
import com.alsarex.kontakt.navigation.ThemeUtils

import com.bumptech.glide.RequestManager

import java.lang.ref.WeakReference

/**
 * The header type 507 must never match a view type returned by the superclass; otherwise
 * onCreateViewHolder would build a header holder for a feed row.
 */
class GroupHeadingFeedPostAdapter(glide: RequestManager) : HeadingFeedPostAdapter(glide) {
    /**
     * Stays null until setGroup is called; bind then skips the profile, segmented, tab and status
     * updates and hides the wiki row.
     */
    private var group: Group? = null
    /**
     * Defaults to "all" and is passed unchanged to the wall tab view's applyFilter on every header
     * bind.
     */
    private var filter: String = "all"
    /**
     * Listeners arrive already wrapped in WeakReference, so the adapter never keeps their owners
     * alive; each reference may be null or may have been cleared.
     */
    private var profileListener: WeakReference<GroupProfileView.Listener>? = null
    private var headerListener: WeakReference<HeaderClickListener>? = null
    private var segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>? = null
    private var wallTabListener: WeakReference<GroupWallTabView.WallTabListener>? = null
    private var tabListener: WeakReference<GroupTabListener>? = null

    fun setGroup(group: Group?) {
        this.group = group
    }

    fun setFilter(filter: String) {
        this.filter = filter
    }

    // Position 0 is the group header (view type 507); feed items are shifted by one.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            507
        } else {
            super.getItemViewType(position - 1)
        }
    }

    fun setProfileListener(listener: WeakReference<GroupProfileView.Listener>?) {
        this.profileListener = listener
    }

    fun setHeaderListener(listener: WeakReference<HeaderClickListener>?) {
        this.headerListener = listener
    }

    fun setSegmentedListener(listener: WeakReference<GroupSegmentedView.SegmentListener>?) {
        this.segmentedListener = listener
    }

    fun setWallTabListener(listener: WeakReference<GroupWallTabView.WallTabListener>?) {
        this.wallTabListener = listener
    }

    fun setTabListener(listener: WeakReference<GroupTabListener>?) {
        this.tabListener = listener
    }

    /**
     * Walks every compilation in stories and flags each story whose story_id matches, so a story
     * that appears in several compilations is marked in all of them. If stories is null or nothing
     * matches, no story changes, but the whole list, header included, is still redrawn.
     */
    fun markStoryViewed(storyId: Int) {
        stories?.forEach { compilation -> compilation.filter { it.story_id == storyId }.forEach { it.seen = true } }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates group_heading_item with attachToRoot false, because the RecyclerView attaches
        // item views itself.
        if (viewType == 507) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.group_heading_item, parent, false)
            return SegmentedHeaderViewHolder(v)
        } else {
            return super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Chooses by holder type rather than by position: the header holder ignores the position, and
     * feed holders receive position - 1, so adapter position 3 binds feed item 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SegmentedHeaderViewHolder) {
            holder.bind(
                this.group,
                this.filter,
                this.wallTabListener,
                this.segmentedListener,
                this.headerListener,
                this.profileListener
            )
        } else {
            super.onBindViewHolder(holder, position - 1)
        }
    }

    /**
     * Adds one row for the header, so an empty feed still shows the header; a feed of 10 items
     * gives 11 rows, with positions 1 to 10 mapping to items 0 to 9.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    /**
     * Implemented by the host; each call receives the clicked view and the group captured when the
     * header was last bound.
     */
    interface HeaderClickListener {
        fun onInfoClick(view: View, group: Group)
        fun onWikiClick(view: View, group: Group)
    }

    class SegmentedHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(R.id.group_profile)
        lateinit var mGroupProfile: GroupProfileView

        @BindView(R.id.wallTab)
        lateinit var mWallTabView: GroupWallTabView

        @BindView(R.id.segmented_view)
        lateinit var mGroupSegmentedView: GroupSegmentedView

        @BindView(R.id.status_layout)
        lateinit var mStatusLayoutView: View

        @BindView(R.id.value)
        lateinit var mStatusView: TextView

        @BindView(R.id.value_change)
        lateinit var mStatusChangeView: TextView

        @BindView(R.id.divider_status)
        lateinit var mStatusDivider: View

        @BindView(R.id.wiki_layout)
        lateinit var mWikiLayout: View

        @BindView(R.id.wiki_image)
        lateinit var mWikiImageView: ImageView

        @BindView(R.id.wiki)
        lateinit var mWiki: TextView

        @BindView(R.id.divider_wiki)
        lateinit var mWikiDivider: View

        @BindView(R.id.description_layout)
        lateinit var mDescriptionLayout: View

        @BindView(R.id.description_value)
        lateinit var mDescription: TextView

        @BindView(R.id.divider_description)
        lateinit var mDescriptionDivider: View

        @BindView(R.id.info_layout)
        lateinit var mInfoLayout: View

        @BindView(R.id.info_image)
        lateinit var mInfoImageView: ImageView

        @BindView(R.id.info)
        lateinit var mInfo: TextView

        @BindView(R.id.divider_info)
        lateinit var mInfoDivider: View

        /**
         * Colouring is applied once, when the holder is created, using the theme's primary colour
         * from the view's context; later binds do not change it.
         */
        init {
            ButterKnife.bind(this, v)

            val context = mStatusChangeView.context
            val colorPrimary = ThemeUtils.getPrimaryColor(context)

            mStatusChangeView.setTextColor(colorPrimary)

            mInfoImageView.setColorFilter(colorPrimary)
            mInfo.setTextColor(colorPrimary)

            mWikiImageView.setColorFilter(colorPrimary)
            mWiki.setTextColor(colorPrimary)
        }

        /**
         * Called for every header bind with the adapter's current state, so every click listener
         * and view listener is replaced by the latest references.
         */
        fun bind(
            group: Group?,
            filter: String,
            wallTabListener: WeakReference<GroupWallTabView.WallTabListener>?,
            segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>?,
            headerListener: WeakReference<HeaderClickListener>?,
            profileListener: WeakReference<GroupProfileView.Listener>?
        ) {
            // With a null group, only the description, wiki and listener steps below run, and the
            // profile and status rows keep whatever an earlier bind put there.
            if (group != null) {
                mGroupProfile.bind(group)

                mGroupSegmentedView.bindGroup(group)

                mWallTabView.applyFilter(group, filter)

                // There are three cases. A non-empty status (TextUtils.isEmpty treats null and ""
                // alike) is shown, and admins can also click it. An empty status for an admin
                // shows the change prompt. Otherwise the status row and its divider are hidden.
                if (!TextUtils.isEmpty(group.status)) {
                    mStatusLayoutView.visibility = View.VISIBLE
                    mStatusView.text = group.status
                    mStatusView.visibility = View.VISIBLE
                    mStatusDivider.visibility = View.VISIBLE
                    // When status text exists, the change prompt is hidden so the two never show
                    // together.
                    mStatusChangeView.visibility = View.GONE
                    if (group.is_admin) {
                        mStatusLayoutView.setOnClickListener(
                            StatusClickListener(
                                group,
                                this,
                                filter,
                                segmentedListener,
                                headerListener
                            )
                        )
                    }
                } else if (group.is_admin) {
                    mStatusLayoutView.visibility = View.VISIBLE
                    mStatusView.visibility = View.GONE
                    mStatusChangeView.visibility = View.VISIBLE
                    mStatusLayoutView.setOnClickListener(
                        EmptyStatusClickListener(
                            group,
                            this,
                            filter,
                            segmentedListener,
                            headerListener
                        )
                    )
                    mStatusDivider.visibility = View.VISIBLE
                } else {
                    mStatusLayoutView.visibility = View.GONE
                    mStatusDivider.visibility = View.GONE
                }

                // The info and wiki listeners are rebuilt on each bind, so a recycled header
                // always reports the group it currently shows.
                mInfoLayout.setOnClickListener(
                    InfoClickListener(
                        group,
                        this,
                        filter,
                        segmentedListener,
                        headerListener
                    )
                )
                mWikiLayout.setOnClickListener(
                    WikiClickListener(
                        group,
                        this,
                        filter,
                        segmentedListener,
                        headerListener
                    )
                )
            }

            // The description block is always hidden
            mDescriptionLayout.visibility = View.GONE
            mDescriptionDivider.visibility = View.GONE

            // The safe call makes a null group count the same as a null or empty wiki_page, and
            // both hide the wiki row and its divider.
            if (!(group?.wiki_page).isNullOrEmpty()) {
                mWiki.text = group?.wiki_page
                mWikiLayout.visibility = View.VISIBLE
                mWikiDivider.visibility = View.VISIBLE
            } else {
                mWikiLayout.visibility = View.GONE
                mWikiDivider.visibility = View.GONE
            }

            // These assignments run even when the group is null, so each view always holds the
            // references from the latest bind.
            mGroupSegmentedView.listener = segmentedListener
            mWallTabView.listener = wallTabListener
            mGroupProfile.listener = profileListener
        }

        /**
         * On click, reads the weak segmented listener and passes the group's status text to
         * onTextSelected; if the reference is null or cleared, the click is ignored.
         */
        private class StatusClickListener(
            private val group: Group,
            holder: SegmentedHeaderViewHolder,
            filter: String,
            listener: WeakReference<GroupSegmentedView.SegmentListener>?,
            headerListener: WeakReference<HeaderClickListener>?
        ) : View.OnClickListener {
            private val segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>? =
                listener

            override fun onClick(v: View) {
                if (this.segmentedListener != null) {
                    val listener = this.segmentedListener.get()
                    if (listener != null) {
                        listener.onTextSelected(this.group.status)
                    }
                }
            }
        }

        /**
         * Attached only when an admin's group has an empty status. It follows the same path as
         * StatusClickListener, passing the captured group's status to onTextSelected.
         */
        private class EmptyStatusClickListener(
            private val group: Group,
            holder: SegmentedHeaderViewHolder,
            filter: String,
            listener: WeakReference<GroupSegmentedView.SegmentListener>?,
            headerListener: WeakReference<HeaderClickListener>?
        ) : View.OnClickListener {
            private val segmentedListener: WeakReference<GroupSegmentedView.SegmentListener>? =
                listener

            override fun onClick(v: View) {
                if (this.segmentedListener != null) {
                    val listener = this.segmentedListener.get()
                    if (listener != null) {
                        listener.onTextSelected(this.group.status)
                    }
                }
            }
        }

        /**
         * Passes the clicked view and the captured group to HeaderClickListener.onInfoClick if the
         * weak reference still resolves.
         */
        private class InfoClickListener(
            private val group: Group,
            holder: SegmentedHeaderViewHolder,
            filter: String,
            listener: WeakReference<GroupSegmentedView.SegmentListener>?,
            private val headerListener: WeakReference<HeaderClickListener>?
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                if (this.headerListener != null) {
                    val listener = this.headerListener.get()
                    if (listener != null) {
                        listener.onInfoClick(v, group)
                    }
                }
            }
        }

        /**
         * Passes the clicked view and the captured group to HeaderClickListener.onWikiClick if the
         * weak reference still resolves.
         */
        private class WikiClickListener(
            private val group: Group,
            holder: SegmentedHeaderViewHolder,
            filter: String,
            listener: WeakReference<GroupSegmentedView.SegmentListener>?,
            private val headerListener: WeakReference<HeaderClickListener>?
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                if (this.headerListener != null) {
                    val listener = this.headerListener.get()
                    if (listener != null) {
                        listener.onWikiClick(v, group)
                    }
                }
            }
        }
    }
}
