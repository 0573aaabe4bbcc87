/*
 * Shows stories in a RecyclerView as a mixed list of owner headers, story previews and an
 * add-story button, and hands any other row to the base feed adapter. getItemViewType turns each
 * position into a type number, onCreateViewHolder maps that number to a layout and holder, and
 * onBindViewHolder binds by holder class. Listeners are weak references read at bind or click
 * time, so a collected listener makes the action do nothing. HeaderStory wraps a story owner so it
 * can share the item list with Story objects.
 */
package com.alsarex.kontakt.adapter

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.glide.BlurTransformation
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pickPhotoSize
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.PreviewStoryView
import com.alsarex.kontakt.utils.KList
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.vk.sdk.api.model.VKApiOwner
import lists.ListUtils
import java.lang.ref.WeakReference
import ui.callback.RefreshListener

class StoryAdapter(glide: RequestManager) : FeedPostAdapter<Any?>(glide) {
    /**
     * Passed unchanged to every preview holder and on to the click callbacks, so the listener
     * receives the whole grouping along with the tapped story.
     */
    var storyGroups: KList<KList<Story>> = KList<KList<Story>>()
    /**
     * Forwarded to bindStory as its position argument, which hands it to pickPhotoSize to choose a
     * photo size.
     */
    var mode: Int = 0
    var storyListener: WeakReference<StoryClickListener>? = null
    var addStoryListener: WeakReference<View.OnClickListener>? = null
    var refreshListener: WeakReference<RefreshListener>? = null


    override fun getItemViewType(position: Int): Int {
        if (position >= this.items.size) {
            return super.getItemViewType(position)
        }

        // Position 1 is always the add button, whatever item is stored there, and
        // AddStoryViewHolder never reads that item. A HeaderStory at any other index gets a header
        // row, and anything else gets a preview.
        return if (position == 1) {
            119 // new story button
        } else if (this.items[position] is HeaderStory) {
            24 // story owner header
        } else {
            21 // story preview
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding follows the holder class, and the item type is checked again. If the item does
        // not match the holder, the recycled holder is left with whatever it showed before.
        if (holder is AddStoryViewHolder) {
            // If the listener has been collected, no click handler is set during this bind.
            val listener = this.addStoryListener?.get()
            if (listener != null) {
                holder.bind(listener)
            }
        } else if (holder is PreviewStoryViewHolder) {
            val any = this.items[position]
            if (any is Story) {
                holder.bindStory(
                    this.mode,
                    any,
                    this.storyGroups,
                    this.storyListener
                )
            }
        } else if (holder is HeaderViewHolder) {
            val any = this.items[position]
            if (any is HeaderStory) {
                holder.bind(any.owner)
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * These numbers must match the ones getItemViewType returns: 21 for a preview, 24 for a
     * header, 119 for the add button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            21 -> {
                val v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.preview_story_item_view, parent, false)
                PreviewStoryViewHolder(v, this.glide)
            }

            24 -> {
                val v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_story_item_view, parent, false)
                HeaderViewHolder(v, this.glide)
            }

            119 -> {
                val v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_story_item_view, parent, false)
                AddStoryViewHolder(v)
            }

            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    class AddStoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(addStoryClickListener: View.OnClickListener) {
            itemView.setOnClickListener(addStoryClickListener)
            // long clicks are consumed without action
            itemView.setOnLongClickListener { true }
            // Tints the add button with the selected color; if the layout has no add_button, the
            // tint is skipped.
            val color = itemView.getContext().getSelectedColor()
            val addButton = itemView.findViewById<AppCompatImageView?>(R.id.add_button)
            addButton?.setColorFilter(color)
        }
    }

    class PreviewStoryViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val preview: PreviewStoryView

        init {
            this.preview = v.findViewById<PreviewStoryView>(R.id.image)
        }

        /**
         * Loads a rounded, centre-cropped image from the story's photo, or if there is none, from
         * its video's first frame. The photo branch wins when both exist. When blurred photos are
         * enabled, a blurred copy of a lower-priority URL is used as the thumbnail shown before
         * the main image.
         */
        fun bindStory(
            position: Int,
            story: Story,
            stories: KList<KList<Story>>,
            listener: WeakReference<StoryClickListener>?
        ) {
            val seen = story.seen
            this.preview.setup(seen)

            // Used as the corner radius for both the blurred thumbnail and the main image.
            val placeholderBlurRadius =
                GlideHelper.getPhotoPlaceholderRadius(this.preview.getContext()).toInt()
            val photo = story.photo
            val video = story.video
            // Declared var because the thumbnail branches replace it with a builder that carries
            // the thumbnail request; the placeholder color shows until something loads.
            var baseRequestBuilder: RequestBuilder<Drawable> = this.glide.asDrawable()
                .placeholder(GlideHelper.getPlaceholderColor(this.itemView.getContext()))

            if (photo != null) {
                val photoSize = ListUtils.firstOrNull(photo.src)
                val smallestPhotoUrl = if (photoSize != null) photoSize.src else null
                if (!smallestPhotoUrl.isNullOrEmpty()) {
                    if (this.preview.getContext().isBlurredPhotosEnabled()) {
                        // The thumbnail request starts from clone(), so loading the small URL does
                        // not touch the main builder. The thumbnail is blurred first, then cropped
                        // and rounded.
                        baseRequestBuilder = baseRequestBuilder.thumbnail(
                            baseRequestBuilder.clone().load(smallestPhotoUrl).transform(
                                BlurTransformation(1),
                                CenterCrop(),
                                RoundedCorners(placeholderBlurRadius)
                            )
                        )
                    }
                }

                // If no size is picked or its URL is empty, no load starts in this bind.
                val photoUrl = pickPhotoSize(position, photo.src)?.src
                if (!photoUrl.isNullOrEmpty()) {
                    baseRequestBuilder.load(photoUrl)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(placeholderBlurRadius)
                        )
                        .into(this.preview)
                }
            } else if (video != null) {
                // The thumbnail takes the first non-empty frame in the order 130, 160, 320, 800.
                // For example, with only 320 and 800 present, it uses 320.
                var smallestPhotoUrl: String? = ""

                if (!video.first_frame_130.isNullOrEmpty()) {
                    smallestPhotoUrl = video.first_frame_130
                } else if (!video.first_frame_160.isNullOrEmpty()) {
                    smallestPhotoUrl = video.first_frame_160
                } else if (!video.first_frame_320.isNullOrEmpty()) {
                    smallestPhotoUrl = video.first_frame_320
                } else if (!video.first_frame_800.isNullOrEmpty()) {
                    smallestPhotoUrl = video.first_frame_800
                }

                if (!smallestPhotoUrl.isNullOrEmpty()) {
                    if (this.preview.getContext().isBlurredPhotosEnabled()) {
                        baseRequestBuilder = baseRequestBuilder.thumbnail(
                            baseRequestBuilder.clone().load(smallestPhotoUrl).transform(
                                BlurTransformation(1),
                                CenterCrop(),
                                RoundedCorners(placeholderBlurRadius)
                            )
                        )
                    }
                }

                // The main image checks frames in the order 320, 800, 130, 160. For example, with
                // 130 and 800 present, the thumbnail uses 130 and the main image uses 800.
                var videoImageUrl: String? = null
                if (!video.first_frame_320.isNullOrEmpty()) {
                    videoImageUrl = video.first_frame_320
                } else if (!video.first_frame_800.isNullOrEmpty()) {
                    videoImageUrl = video.first_frame_800
                } else if (!video.first_frame_130.isNullOrEmpty()) {
                    videoImageUrl = video.first_frame_130
                } else if (!video.first_frame_160.isNullOrEmpty()) {
                    videoImageUrl = video.first_frame_160
                }
                if (!videoImageUrl.isNullOrEmpty()) {
                    baseRequestBuilder.load(videoImageUrl)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(placeholderBlurRadius)
                        )
                        .into(this.preview)
                }
            }

            // The listener is looked up at click time, while story and stories are captured from
            // this bind. Each rebind replaces both handlers, so clicks always refer to the story
            // bound last.
            this.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val ref = listener?.get()
                    ref?.onStoryClick(v, story, stories)
                }
            })
            this.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    val ref = listener?.get()
                    if (ref != null) {
                        ref.onStoryLongClick(v, story, stories)
                    }
                    // The long click is reported as handled even when the listener is gone.
                    return true
                }
            })
        }
    }

    class HeaderViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val avatar: ImageView
        private val name: TextView

        init {
            this.avatar = v.findViewById<ImageView>(R.id.avatar)
            this.name = v.findViewById<TextView>(R.id.name)
        }

        /**
         * A User shows its full name and large photo, and a Group shows its name and large photo.
         * Any other owner, or null, gets an empty title and a null avatar URL passed to
         * loadAvatar. Clicking opens the user profile or the group, and does nothing for other
         * owners.
         */
        fun bind(owner: VKApiOwner?) {
            val context = this.itemView.getContext()
            this.name.setTextColor(context.getSelectedColor())

            val title: String? = when (owner) {
                is User -> {
                    owner.fullName()
                }

                is Group -> {
                    owner.name
                }

                else -> {
                    ""
                }
            }

            val avatarUrl: String? = when (owner) {
                is User -> {
                    owner.largePhoto
                }

                is Group -> {
                    owner.getLargePhoto()
                }

                else -> {
                    null
                }
            }

            this.name.setText(title)
            GlideHelper.loadAvatar(this.itemView.getContext(), this.glide, avatarUrl, this.avatar)
            this.itemView.setOnClickListener {
                when (owner) {
                    is User -> {
                        this.itemView.getContext().openUserProfile(owner)
                    }

                    is Group -> {
                        this.itemView.getContext().openGroup(owner)
                    }
                }
            }
        }
    }


    /**
     * Parcels a single field: the owner is written with writeParcelable and read back in the
     * Parcel constructor.
     */
    class HeaderStory : Parcelable {
        val owner: VKApiOwner?

        constructor(owner: VKApiOwner?) {
            this.owner = owner
        }

        constructor(`in`: Parcel) {
            // The class loader of VKApiOwner is used to resolve whichever concrete owner class was
            // written.
            this.owner = `in`.readParcelable<VKApiOwner?>(VKApiOwner::class.java.getClassLoader())
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(this.owner, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<HeaderStory> =
                object : Parcelable.Creator<HeaderStory> {
                    override fun createFromParcel(`in`: Parcel): HeaderStory {
                        return HeaderStory(`in`)
                    }

                    // Returns an array of the requested size filled with nulls.
                    override fun newArray(size: Int): Array<HeaderStory?> {
                        return arrayOfNulls<HeaderStory>(size)
                    }
                }
        }
    }

    /**
     * onStoryClick has an empty default body, so an implementer may leave it out, but every
     * implementer must provide onStoryLongClick.
     */
    interface StoryClickListener {
        fun onStoryClick(view: View, story: Story, stories: KList<KList<Story>>) {
        }

        fun onStoryLongClick(view: View, story: Story, stories: KList<KList<Story>>)
    }
}
