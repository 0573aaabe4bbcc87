/*
 * Extends a feed adapter with up to two heading rows placed before the ordinary feed items: an
 * optional "what's up" composer row and a row holding a horizontal carousel of stories. The
 * stories live both in the `stories` field and as one KList<KList<Story>> element inside `items`,
 * at index 0 or at index 1 when a WhatsUpItem comes first. getItemViewType maps these rows to view
 * types 6, 19 and 23 and hands everything else to the base adapter. On each bind, a carousel
 * holder builds a fresh nested adapter (CompilationsAdapter or UserStoriesAdapter) filled from the
 * `stories` field, and all carousels share one RecycledViewPool. Listeners are held through
 * WeakReference and dereferenced only when a click fires, so a cleared reference turns the click
 * into a no-op.
 */
package com.alsarex.kontakt.adapter

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.secondOrNull
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.StoryView
import com.alsarex.kontakt.utils.KList
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import app.glide.BlurTransformation
import ui.callback.ClickListener
import java.lang.ref.WeakReference

open class HeadingFeedPostAdapter(
        glide: RequestManager
) : FeedAdapter(glide), ClickListener {

    private companion object

    /**
     * The carousel holders bind from this field, not from the element in items. updateStories and
     * clearItems put this same list object into items, so the removal methods, which edit the list
     * found in items, change what binding reads as long as both still refer to one object.
     */
    var stories: KList<KList<Story>>? = null
    var title: String? = null
    /**
     * When true, clearItems places a WhatsUpItem at position 0, which pushes the stories row to
     * position 1.
     */
    var showWhatsUp = true
    /**
     * Reaches UserStoriesAdapter as showAddButton, so when true the single-owner carousel starts
     * with an add-story cell.
     */
    var compact = false
    /**
     * Selects the carousel kind: true gives view type 23 (UserStoriesHolder), false gives 19
     * (CompilationsHolder). A change only affects rows whose type is requested again, for example
     * after notifyDataSetChanged.
     */
    var showCompilations = false
    /**
     * Only the value 1 matters: it binds the what's-up row in suggest mode, which changes its
     * title and hides its story icon.
     */
    var avatarAction = -1
    var actionListenerRef: WeakReference<ClickListener>? = null
    var storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>? = null
    var viewClickListenerRef: WeakReference<View.OnClickListener>? = null
    /**
     * Reaches bindWhatsUp as showStoryIcon; false hides the story icon on the what's-up row.
     */
    var enableLongClick = true
    /**
     * Given to every nested carousel created in onCreateViewHolder, so cells scrolled out of one
     * carousel can be reused by another.
     */
    private val sharedPool = RecyclerView.RecycledViewPool()

    /**
     * The what's-up row reports its clicks here because onBindViewHolder passes this adapter as
     * its ClickListener; a null or cleared reference drops the click.
     */
    override fun onViewClick(view: View) {
        actionListenerRef?.get()?.onViewClick(view)
    }

    /**
     * Only notifies; the caller must already have inserted the element into items at this
     * position.
     */
    fun notifyStoriesInserted(position: Int) {
        notifyItemInserted(position)
    }

    /**
     * The position is ignored; every row is rebound.
     */
    fun refreshStories(position: Int) {
        notifyDataSetChanged()
    }

    /**
     * Keeps at most one stories element in items, directly after an optional WhatsUpItem. For
     * example, [WhatsUpItem, postA] becomes [WhatsUpItem, newStories, postA] with an insert at 1,
     * whereas [WhatsUpItem, oldStories, postA] has index 1 replaced and reported as changed.
     */
    fun updateStories(newStories: KList<KList<Story>>) {
        stories = newStories
        if (items.isNotEmpty()) {
            if (items.firstOrNull() is WhatsUpItem) {
                // The KList<*> check cannot see element types, so any KList at this position is
                // taken to be the stories row.
                if (items.size > 1 && items.secondOrNull() is KList<*>) {
                    items[1] = newStories
                    notifyStoriesChanged(1)
                } else {
                    items.add(1, newStories)
                    notifyStoriesInserted(1)
                }
            } else if (items.firstOrNull() is KList<*>) {
                items[0] = newStories
                notifyStoriesChanged(0)
            } else {
                items.add(0, newStories)
                notifyStoriesInserted(0)
            }
        } else {
            items.add(0, newStories)
            notifyStoriesInserted(0)
        }
    }

    // Removes the first compilation whose first story belongs to the given owner
    fun removeOwnerStories(ownerId: Int) {
        if (items.isEmpty()) {
            return
        }
        // The stories row can only sit at 0 or 1, matching the layout that updateStories and
        // clearItems build.
        val index = if (items.firstOrNull() is WhatsUpItem) 1 else 0
        if (items.getOrNull(index) !is KList<*>) {
            return
        }
        // The cast is unchecked for the element type and relies on only updateStories and
        // clearItems placing a KList at this index.
        val compilations = items.getOrNull(index) as? KList<KList<Story>>
        if (compilations != null) {
            // Only the first story of each compilation is compared; an empty compilation yields
            // null and never matches, and only the first match is removed.
            val position = compilations.indexOfFirst { it.firstOrNull()?.owner_id == ownerId }
            if (position != -1) {
                compilations.removeAt(position)
                // The stories row of this adapter is reported as changed, so its carousel is rebound.
                notifyStoriesChanged(index)
            }
        }
    }

    // Removes the first compilation whose first story has the given id
    fun removeStory(storyId: Int) {
        if (items.isEmpty()) {
            return
        }
        val index = if (items.firstOrNull() is WhatsUpItem) 1 else 0
        if (items.getOrNull(index) !is KList<*>) {
            return
        }
        val compilations = items.getOrNull(index) as? KList<KList<Story>>
        if (compilations != null) {
            // Matches on story_id of the first story only, so a story further inside a compilation
            // is not found.
            val position = compilations.indexOfFirst { it.firstOrNull()?.story_id == storyId }
            if (position != -1) {
                compilations.removeAt(position)
                notifyStoriesChanged(index)
            }
        }
    }

    fun notifyStoriesChanged(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * The position is ignored; every row is rebound.
     */
    fun refreshAll(position: Int) {
        notifyDataSetChanged()
    }

    /**
     * A WhatsUpItem always gets type 6. A KList row becomes 23 or 19 only while stories is
     * non-empty; with stories null or empty, it falls through to the base adapter's type. Example:
     * showCompilations false, items[1] is a KList and stories has 3 compilations, so position 1
     * gives 19.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position >= 0 && position < items.size && items[position] is WhatsUpItem -> 6
            showCompilations && position in items.indices
                    && items[position] is KList<*> && !stories.isNullOrEmpty() -> 23
            position in items.indices && items[position] is KList<*> && !stories.isNullOrEmpty() -> 19
            else -> super.getItemViewType(position)
        }
    }

    /**
     * After the base clears, the heading rows are appended again, and each itemIds entry records
     * the index its row lands at (WhatsUpItem at 0, stories at 0 or 1). The notification is sent
     * before these rows are appended.
     */
    override fun clearItems() {
        super.clearItems()
        notifyDataSetChanged()
        if (showWhatsUp) {
            itemIds.add(items.size)
            items.add(WhatsUpItem())
        }
        if (!stories.isNullOrEmpty()) {
            itemIds.add(items.size)
            // The same list object as the field is stored, so edits made through items reach the
            // field.
            items.add(stories!!)
        }
    }

    /**
     * Heading holders bind from adapter fields rather than from items[position]. Suggest mode is
     * avatarAction == 1, and viewClickListenerRef is dereferenced now, so the what's-up row holds
     * that listener strongly.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is WhatsUpViewHolder -> holder.bindWhatsUp(currentUser, title,
                    avatarAction == 1, enableLongClick, this, viewClickListenerRef?.get())
            is CompilationsHolder -> holder.bindCompilations(stories, storyListenerRef, viewClickListenerRef)
            is UserStoriesHolder -> holder.bindStories(stories, compact, storyListenerRef, viewClickListenerRef)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Types 19 and 23 inflate the same layout and differ only in the holder, and so in the nested
     * adapter the holder creates.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            6 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.whats_up_item, parent, false)
                viewHolder = WhatsUpViewHolder(view, glide)
            }
            19 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.stories_feed_item_view, parent, false)
                viewHolder = CompilationsHolder(view, glide).apply {
                    recyclerView.setRecycledViewPool(sharedPool)
                }
            }
            23 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.stories_feed_item_view, parent, false)
                viewHolder = UserStoriesHolder(view, glide).apply {
                    recyclerView.setRecycledViewPool(sharedPool)
                }
            }
            else -> viewHolder = super.onCreateViewHolder(parent, viewType)
        }
        return viewHolder
    }

    /**
     * A stateless marker that is recognised by its type alone. It is written to a parcel as a
     * single int, which createFromParcel reads and discards so the parcel position advances by
     * exactly what was written.
     */
    class WhatsUpItem : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class WhatsUpItemCreator : Parcelable.Creator<WhatsUpItem> {

            override fun createFromParcel(parcel: Parcel): WhatsUpItem {
                parcel.readInt()
                return WhatsUpItem()
            }

            override fun newArray(size: Int): Array<WhatsUpItem?> {
                // Creates an array filled with nulls, sized as the Parcelable contract requires.
                return Array(size) { null }
            }
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<WhatsUpItem> = WhatsUpItemCreator()
        }
    }

    /**
     * Shows only stories.first(), the stories of the first compilation. For example, [[a, b], [c]]
     * shows a and b and never c.
     */
    open class UserStoriesHolder(
            view: View, private val glideRequests: RequestManager
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        val recyclerView: RecyclerView = view.findViewById(R.id.stories)
        private var layoutManager: RecyclerView.LayoutManager? = null
        private var adapter: UserStoriesAdapter? = null

        private fun addStories(stories: KList<KList<Story>>) {
            adapter?.stories?.addAll(stories.first())
        }

        fun bindStories(stories: KList<KList<Story>>?, showAddButton: Boolean,
                        storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>?,
                        viewClickListenerRef: WeakReference<View.OnClickListener>?) {
            // A new layout manager and adapter are built on every bind, so nothing from the
            // previous bind of this holder is reused.
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(itemView.context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
            adapter = UserStoriesAdapter(glideRequests, showAddButton)
                    .apply {
                        setStoryListenerRef(storyListenerRef)
                        setViewClickListenerRef(viewClickListenerRef)
                    }
            adapter?.stories?.clear()
            if (!stories.isNullOrEmpty()) {
                addStories(stories!!)
            }
            adapter?.notifyDataSetChanged()
            recyclerView.layoutManager = layoutManager
            recyclerView.overScrollMode = androidx.recyclerview.widget.RecyclerView.OVER_SCROLL_NEVER
            // The adapter is attached after it has been filled, so the carousel's first layout
            // already sees the copied stories.
            recyclerView.adapter = adapter
        }
    }

    /**
     * Shows one cell per compilation, preceded by a new-story header; the whole outer list is
     * copied into the nested adapter.
     */
    class CompilationsHolder(
            view: View, private val glideRequests: RequestManager
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        val recyclerView: RecyclerView = view.findViewById(R.id.stories)
        private var layoutManager: RecyclerView.LayoutManager? = null
        private var adapter: CompilationsAdapter? = null

        private fun addCompilations(stories: KList<KList<Story>>) {
            adapter?.compilations?.addAll(stories)
        }

        fun bindCompilations(stories: KList<KList<Story>>?,
                             storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>?,
                             viewClickListenerRef: WeakReference<View.OnClickListener>?) {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(itemView.context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
            adapter = CompilationsAdapter(glideRequests)
                    .apply {
                        setStoryListenerRef(storyListenerRef)
                        setViewClickListenerRef(viewClickListenerRef)
                    }
            adapter?.compilations?.clear()
            if (!stories.isNullOrEmpty()) {
                addCompilations(stories!!)
            }
            adapter?.notifyDataSetChanged()
            recyclerView.layoutManager = layoutManager
            recyclerView.overScrollMode = androidx.recyclerview.widget.RecyclerView.OVER_SCROLL_NEVER
            recyclerView.adapter = adapter
        }
    }

    /**
     * Position 0 is always the new-story header (type 1123), and compilation i sits at position i
     * + 1. Example: 3 compilations give 4 items, and position 2 binds compilations[1].
     */
    class CompilationsAdapter(
            private val glideRequests: RequestManager
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private var storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>? = null
        private var viewClickListenerRef: WeakReference<View.OnClickListener>? = null
        val compilations: KList<KList<Story>> = KList()

        override fun getItemCount(): Int {
            return compilations.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                1123
            } else {
                20
            }
        }

        override fun onBindViewHolder(
                holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            // With no compilations, the header is still counted but left unbound, so its tint and
            // click listener are not set.
            if (compilations.isEmpty()) {
                return
            }
            if (position == 0) {
                if (holder is NewStoryHolder) {
                    holder.bindHeader(viewClickListenerRef)
                }
            } else {
                // Subtracts one for the header at position 0.
                val stories = compilations[position - 1]
                if (stories.isNotEmpty() && holder is StoryCompilationHolder) {
                    // The click callbacks receive the whole compilations list together with the
                    // first story of the tapped compilation.
                    holder.bindCompilation(compilations, stories, storyListenerRef)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder
            if (viewType == 1123) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.new_story_news_item_view, parent, false)
                viewHolder = NewStoryHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.story_item_view, parent, false)
                viewHolder = StoryCompilationHolder(view, glideRequests)
            }
            return viewHolder
        }

        /**
         * Tints the header icon and label with the selected color and forwards taps to the view
         * click listener.
         */
        private class NewStoryHolder(
                view: View
        ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

            private val photoView: AppCompatImageView = view.findViewById(R.id.photo)
            private val nameView: TextView = view.findViewById(R.id.name)

            fun bindHeader(viewClickListenerRef: WeakReference<View.OnClickListener>?) {
                val color = itemView.context.getSelectedColor()
                photoView.setColorFilter(color)
                nameView.setTextColor(color)
                itemView.setOnClickListener {
                    viewClickListenerRef?.get()?.onClick(it)
                }
            }
        }

        /**
         * Shows one owner's compilation: the owner's name, an avatar ring and a seen state
         * computed over all its stories.
         */
        private class StoryCompilationHolder(
                view: View, private val glideRequests: RequestManager
        ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

            private val storyView: StoryView = view.findViewById(R.id.photo)
            private val nameView: TextView = view.findViewById(R.id.name)

            fun bindCompilation(stories: KList<KList<Story>>, storiesCompilation: KList<Story>,
                                storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>?) {
                // An empty compilation leaves this cell's name, colors and listeners as they were
                // from any earlier bind.
                val firstStory = storiesCompilation.firstOrNull() ?: return
                val owner = firstStory.owner
                val name: String
                var photo100: String? = null
                // Users and groups supply a name and a large photo; any other owner type gives an
                // empty name and a null photo.
                when (owner) {
                    is User -> {
                        name = owner.first_name
                        photo100 = owner.largePhoto
                    }
                    is Group -> {
                        name = owner.name
                        photo100 = owner.getLargePhoto()
                    }
                    else -> {
                        name = ""
                    }
                }
                nameView.text = name
                // seen stays true only if every story is seen. return@forEach only skips to the
                // next element, but the result is the same. Example: [seen, unseen, seen] gives
                // false.
                var seen = true
                storiesCompilation.forEach {
                    if (!it.seen) {
                        seen = false
                        return@forEach
                    }
                }
                val color = itemView.context.getSelectedColor()
                if (seen) {
                    // Seen compilations take the theme's descriptionColor, falling back to
                    // grey_500 when the theme does not define it. The TypedArray is recycled once
                    // it has been read.
                    val typedArray = nameView.context.theme.obtainStyledAttributes(intArrayOf(R.attr.descriptionColor))
                    val defaultColor = ContextCompat.getColor(nameView.context, R.color.grey_500)
                    nameView.setTextColor(typedArray.getColor(0, defaultColor))
                    typedArray.recycle()
                } else {
                    nameView.setTextColor(color)
                }
                // The first argument is true while the compilation still has unseen stories.
                storyView.loadImage(!seen, glideRequests, photo100)
                itemView.setOnClickListener {
                    storyListenerRef?.get()?.onStoryClick(it, firstStory, stories)
                }
                // Returning true consumes the long press, so no click is delivered after it.
                itemView.setOnLongClickListener {
                    storyListenerRef?.get()?.onStoryLongClick(it, firstStory, stories)
                    true
                }
            }
        }

        fun setViewClickListenerRef(ref: WeakReference<View.OnClickListener>?) {
            viewClickListenerRef = ref
        }

        fun setStoryListenerRef(
                ref: WeakReference<StoryAdapter.StoryClickListener>?) {
            storyListenerRef = ref
        }
    }

    /**
     * An optional add cell at position 0 shifts every story down by one. Example: showAddButton
     * true with 2 stories gives 3 items, and position 1 binds stories[0].
     */
    class UserStoriesAdapter(
            private val glideRequests: RequestManager, private val showAddButton: Boolean
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private var storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>? = null
        private var viewClickListenerRef: WeakReference<View.OnClickListener>? = null
        val stories: KList<Story> = KList()

        override fun getItemCount(): Int {
            return stories.size + if (showAddButton) 1 else 0
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0 && showAddButton) {
                1123
            } else {
                22
            }
        }

        override fun onBindViewHolder(
                holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            // With no stories, nothing is bound, including the add cell when it is shown.
            if (stories.isEmpty()) {
                return
            }
            if (position == 0 && showAddButton) {
                if (holder is AddStoryHolder) {
                    holder.bindAddButton(viewClickListenerRef)
                }
            } else {
                val story = stories[position - (if (showAddButton) 1 else 0)]
                if (holder is UserStoryHolder) {
                    holder.bindStory(story, stories, storyListenerRef)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder
            if (viewType == 1123) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_user_new_story, parent, false)
                viewHolder = AddStoryHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.user_story_item_view, parent, false)
                viewHolder = UserStoryHolder(view, glideRequests)
            }
            return viewHolder
        }

        /**
         * Only the inner image view responds to taps, not the whole cell.
         */
        private class AddStoryHolder(
                view: View
        ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

            private val imageView: View = view.findViewById(R.id.image)
            private val addButton: AppCompatImageView = view.findViewById(R.id.add_button)

            fun bindAddButton(viewClickListenerRef: WeakReference<View.OnClickListener>?) {
                val color = itemView.context.getSelectedColor()
                addButton.setColorFilter(color)
                imageView.setOnClickListener {
                    viewClickListenerRef?.get()?.onClick(it)
                }
            }
        }

        private class UserStoryHolder(
                view: View, private val glideRequests: RequestManager
        ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

            private val photoView: ImageView = view.findViewById(R.id.photo)
            private val seenBadge: FrameLayout = view.findViewById(R.id.seen)

            /**
             * The unseen badge is tinted through whichever drawable type backs it; other
             * background types keep their own color.
             */
            fun bindStory(story: Story, stories: KList<Story>,
                          storyListenerRef: WeakReference<StoryAdapter.StoryClickListener>?) {
                if (story.seen) {
                    seenBadge.visibility = View.GONE
                } else {
                    seenBadge.visibility = View.VISIBLE
                    val color = itemView.context.getSelectedColor()
                    val background = seenBadge.background
                    when (background) {
                        is ShapeDrawable -> background.paint.color = color
                        is GradientDrawable -> background.setColor(color)
                        is ColorDrawable -> background.color = color
                    }
                }

                // The 48 dp target is passed to pickPhotoSize to choose a source. The chosen image
                // is loaded with center crop and rounded corners, while a blurred first source
                // entry serves as the thumbnail. A video uses first_frame_320, with
                // first_frame_130 blurred as its thumbnail.
                val defaultQuerySize = AppUtils.dpIntToPx(itemView.context, 48)
                val placeholderColor = GlideHelper.getPlaceholderColor(itemView.context)
                val radius = GlideHelper.getPhotoPlaceholderRadius(photoView.context).toInt()
                val photo = story.photo
                val video = story.video
                when {
                    photo != null -> {
                        val size = pickPhotoSize(defaultQuerySize, photo.src)
                        glideRequests.load(size?.src)
                                .transform(CenterCrop(), RoundedCorners(radius))
                                .placeholder(placeholderColor)
                                .thumbnail(glideRequests.asDrawable().clone().load(photo.src.firstOrNull()?.src)
                                        .transform(BlurTransformation(1)))
                                .into(photoView)
                    }
                    video != null -> {
                        glideRequests.load(video.first_frame_320)
                                .transform(CenterCrop(), RoundedCorners(radius))
                                .placeholder(placeholderColor)
                                .thumbnail(glideRequests.asDrawable().clone().load(video.first_frame_130)
                                        .transform(BlurTransformation(1)))
                                .into(photoView)
                    }
                }

                itemView.setOnClickListener {
                    // Wraps this owner's list in a one-element KList<KList<Story>>, so the
                    // listener gets the same shape as from the compilations carousel.
                    storyListenerRef?.get()?.onStoryClick(it, story, KList<KList<Story>>().apply { add(stories) })
                }
                itemView.setOnLongClickListener {
                    storyListenerRef?.get()?.onStoryLongClick(it, story, KList<KList<Story>>().apply { add(stories) })
                    true
                }
            }
        }

        fun setViewClickListenerRef(ref: WeakReference<View.OnClickListener>?) {
            viewClickListenerRef = ref
        }

        fun setStoryListenerRef(
                ref: WeakReference<StoryAdapter.StoryClickListener>?) {
            storyListenerRef = ref
        }
    }

    /**
     * Binds the composer row: a tinted icon, a title, the user's avatar and an optional story
     * shortcut.
     */
    class WhatsUpViewHolder(
            view: View, private val glideRequests: RequestManager
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        private val layoutView: ConstraintLayout = view.findViewById(R.id.layout)
        private val titleView: TextView = view.findViewById(R.id.title)
        private val photoView: ImageView = view.findViewById(R.id.photo)
        private val iconView: ImageView = view.findViewById(R.id.icon)
        private val storyIconView: ImageView = view.findViewById(R.id.storyIcon)

        fun bindWhatsUp(user: User?, title: String?, isSuggest: Boolean,
                        showStoryIcon: Boolean, clickListener: ClickListener?, onStoryIconClickListener: View.OnClickListener?) {
            val color = iconView.context.getSelectedColor()

            iconView.setColorFilter(color)
            storyIconView.setColorFilter(color)

            // Taps anywhere on the layout go to clickListener, which is this adapter when bound
            // from onBindViewHolder.
            layoutView.setOnClickListener { v -> clickListener?.onViewClick(v) }
            if (user != null) {
                // An explicit title wins; otherwise suggest mode uses suggest_news and normal mode
                // formats whats_up with the user's first name. With a null user, the title and
                // photo are left as they were.
                val titleText = title ?: if (isSuggest) {
                    titleView.context.getString(R.string.suggest_news)
                } else {
                    titleView.context.getString(R.string.whats_up, user.first_name)
                }
                titleView.text = titleText
                glideRequests.load(user.smallPhoto)
                        .circleCrop()
                        .placeholder(ContextCompat.getDrawable(iconView.context, R.drawable.icon_write))
                        .into(photoView)
            }
            // The story icon appears only outside suggest mode and when showStoryIcon is true.
            // Otherwise it is hidden and iconView's margins are reset.
            if (!isSuggest && showStoryIcon) {
                storyIconView.visibility = View.VISIBLE
                storyIconView.setOnClickListener { onStoryIconClickListener?.onClick(storyIconView) }
            } else {
                storyIconView.visibility = View.GONE
                val layoutParams = iconView.layoutParams as ConstraintLayout.LayoutParams
                // setMargins takes pixels, so these values are raw pixels, not dp.
                layoutParams.setMargins(0, 8, 16, 8)
                iconView.layoutParams = layoutParams
            }
        }
    }
}
