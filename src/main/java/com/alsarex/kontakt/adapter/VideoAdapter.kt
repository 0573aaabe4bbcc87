/*
 * Shows a list of videos as feed rows, each with a cover, title, owner name, view count and
 * duration, plus a popup menu of actions on the video. onCreateViewHolder makes a VideoViewHolder
 * for each position inside items. onBindViewHolder binds it with openListener for taps on the row
 * and with a click listener that opens showMenu from the more button. Menu actions call VK API
 * helpers whose callbacks show a toast; delete and wall repost also edit items through removeVideo
 * or replaceVideo. Bookmark changes run on an IO coroutine, set isFavorite on the Video, then
 * switch to the main thread to toast and notify the content listener.
 */
package com.alsarex.kontakt.adapter

import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import api.APIManager

import app.kontakt.extensions.openUrl
import app.kontakt.extensions.startRepostActivity as sendAttachment
import dialogs.DialogHelper
import app.kontakt.extensions.copyToClipboard
import app.util.GlideHelper
import app.vk.api.VKFave
import app.vk.api.VideoApi
import app.vk.api.WallApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends FeedPostAdapter for Video items and passes the Glide request manager up; view types and
 * holders it does not claim fall back to the superclass.
 */
open class VideoAdapter(
        glide: RequestManager
) : FeedPostAdapter<Video>(glide) {
    companion object {
        /**
         * Tag used only by the bookmark error logs below.
         */
        private const val TAG = "VideoAdapter"
    }

    /**
     * Receives a tap on a row's more button; the adapter's implementation in onBindViewHolder
     * opens showMenu.
     */
    interface VideoClickListener {
        fun onClick(view: View, video: Video)
    }

    /**
     * Receives a tap on the whole row; the adapter's default implementation opens PostActivity
     * with the tapped video.
     */
    interface VideoOpenListener {
        fun onOpen(view: View, video: Video)
    }

    /**
     * Holds the views of one video_list_item row and the Glide manager given by
     * onCreateViewHolder; views are looked up once here so bind can run again each time the holder
     * is reused.
     */
    class VideoViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private val titleView: TextView = v.findViewById(R.id.title)
        private val subtitleView: TextView = v.findViewById(R.id.subtitle)
        private val viewsView: TextView = v.findViewById(R.id.views)
        private val durationView: TextView = v.findViewById(R.id.durationText)
        private val coverView: ImageView = v.findViewById(R.id.videoCover)
        private val moreView: ImageView = v.findViewById(R.id.more)

        /**
         * Both helpers accept a null listener, in which case the tap does nothing.
         */
        private fun onMoreClick(listener: VideoClickListener?, item: Video, view: View) {
            listener?.onClick(view, item)
        }

        private fun onItemClick(listener: VideoOpenListener?, item: Video, view: View) {
            listener?.onOpen(view, item)
        }

        /**
         * Fills every view from item and sets fresh click listeners that capture this item, so a
         * recycled holder reports the video it currently shows.
         */
        fun bind(item: Video, openListener: VideoOpenListener?, listener: VideoClickListener?) {

            // Defaults of 640 by 480 give the aspect ratio both when photo_640 is chosen and when
            // no URL exists, in which case Glide loads null and only the placeholder shows.
            var photoWidth = 640
            var photoHeight = 480
            val photoUrl: String?
            photoUrl = when {
                item.photo_640.isNotEmpty() -> item.photo_640
                item.photo_320.isNotEmpty() -> {
                    photoWidth = 320
                    photoHeight = 240
                    item.photo_320
                }
                item.photo_130.isNotEmpty() -> {
                    photoWidth = 130
                    photoHeight = 98
                    item.photo_130
                }
                else -> null
            }
            titleView.text = item.title
            // The owner may be a User, a Group or anything else; the else case yields an empty
            // string so the subtitle row is hidden.
            val subtitle: CharSequence? = when(item.owner) {
                is User -> (item.owner as User).fullName()
                is Group -> (item.owner as Group).name
                else -> ""
            }
            // Visibility is set in both branches because holders are reused: a row that hid the
            // subtitle must show it again for the next video that has an owner name.
            if (subtitle.isNullOrEmpty()) {
                subtitleView.visibility = View.GONE
            } else {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = subtitle
            }
            viewsView.text = item.formattedViewsCountString(viewsView.context)

            // The cover is center-cropped, then rounded with the radius from GlideHelper; the
            // placeholder colour shows while loading or when photoUrl is null.
            glide.load(photoUrl)
                    .transform(
                            CenterCrop(),
                            RoundedCorners(GlideHelper.getPhotoPlaceholderRadius(titleView.context).toInt())
                    )
                    .placeholder(GlideHelper.getPlaceholderColor(itemView.context))
                    .into(coverView)
            // Cover width is a third of the screen width in pixels, and the height keeps the
            // chosen photo's ratio with integer division. On a 1080-pixel screen the width is 360;
            // a 320 by 240 photo gives 240*360/320 = 270, and a 130 by 98 photo gives 35280/130 =
            // 271.
            val itemWidth = coverView.context.resources.displayMetrics.widthPixels / 3
            val itemHeight = (photoHeight * itemWidth) / photoWidth
            coverView.layoutParams = ConstraintLayout.LayoutParams(itemWidth, itemHeight)
            durationView.text = item.getDurationString(durationView.context)
            // Both listeners are replaced on every bind, so they always carry the item just bound.
            moreView.setOnClickListener { view: View ->
                onMoreClick(listener, item, view)
            }
            itemView.setOnClickListener { view: View ->
                onItemClick(openListener, item, view)
            }
        }
    }

    /**
     * Set from outside the adapter; owner and albumId are read when a more button is tapped, with
     * owner choosing between delete and complain and albumId going to deleteVideo.
     */
    var owner = false
    var albumId = 0
    var ownerId = 0
    /**
     * Default open action handed to every holder; starts PostActivity with the video under a fixed
     * extra key.
     */
    private var openListener: VideoOpenListener = object : VideoOpenListener {
        override fun onOpen(view: View, video: Video) {
            startActivityWithArgs(
                    view,
                    PostActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.PostActivity.video" to video)
            )
        }
    }
    private var searchQuery: String = ""

    /**
     * Drops the first item whose id matches video and refreshes the whole list; a null video or no
     * match leaves items unchanged. Called from the delete callback in showMenu.
     */
    private fun removeVideo(video: Video?) {
        if (video == null) {
            return
        }
        val index = indexOfVideo(video)
        if (index >= 0) {
            val items = items
            items.removeAt(index)
            notifyDataSetChanged()
        }
    }

    /**
     * Puts video at the position of the item with the same id and redraws only that row; used
     * after a wall repost has updated counters on the Video.
     */
    private fun replaceVideo(video: Video?) {
        if (video == null) {
            return
        }
        val index = indexOfVideo(video)
        if (index >= 0) {
            val items = items
            items[index] = video
            notifyItemChanged(index)
        }
    }

    /**
     * Calls VKFave.addVideo inside a coroutine on the IO dispatcher, because it returns its result
     * directly instead of through a callback. A Failure logs the error and toasts
     * not_added_to_bookmarks. A Success of false returns with no toast and isFavorite unchanged. A
     * Success of true sets isFavorite, so the next showMenu offers remove instead of add.
     */
    private fun addToBookmarks(item: Video) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = VKFave.addVideo(item.owner_id, item.id, item.access_key)
            if (result is SyncResponse.Failure) {
                Log.d(TAG, "error while adding bookmark ${result.error}")
                // Toasts and listener calls run on the main thread, hence the switch back from IO;
                // if App.context is null no toast is shown.
                withContext(Dispatchers.Main) {
                    App.context?.let {
                        Toast.makeText(
                                it, R.string.not_added_to_bookmarks, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@launch
            }
            // Any result that is not a Failure is cast to a Success carrying a Boolean.
            val success = (result as SyncResponse.Success<Boolean>).result
            if (!success) return@launch
            item.isFavorite = true
            withContext(Dispatchers.Main) {
                App.context?.let {
                    Toast.makeText(
                            it, if (success) R.string.added_to_bookmarks else R.string.not_added_to_bookmarks,
                            Toast.LENGTH_SHORT
                    ).show()
                }
                // The content listener is reached through get(); when the reference is absent or
                // returns null, nothing is notified.
                contentListener?.get()?.onSuccess(item)
            }
        }
    }

    /**
     * Mirrors addToBookmarks with VKFave.removeVideo, which takes no access key. On true it clears
     * isFavorite and, on the main thread, toasts removed_from_bookmarks and passes the item to the
     * content listener's onError.
     */
    private fun removeFromBookmarks(item: Video) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = VKFave.removeVideo(item.owner_id, item.id)
            if (result is SyncResponse.Failure) {
                Log.d(TAG, "error while removing bookmark ${result.error}")
                withContext(Dispatchers.Main) {
                    App.context?.let {
                        Toast.makeText(
                                it, R.string.not_removed_from_bookmarks, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@launch
            }
            val success = (result as SyncResponse.Success<Boolean>).result
            if (!success) return@launch
            item.isFavorite = false
            withContext(Dispatchers.Main) {
                App.context?.let {
                    Toast.makeText(
                            it, if (success) R.string.removed_from_bookmarks else R.string.not_removed_from_bookmarks,
                            Toast.LENGTH_SHORT
                    ).show()
                }
                contentListener?.get()?.onError(item)
            }
        }
    }

    /**
     * Linear search by id only, so a different Video object with the same id still matches.
     * Returns the first match, -1 when none matches, and -1 for null.
     */
    private fun indexOfVideo(video: Video?): Int {
        val items = items
        val size = items.size
        for (i in 0 until size) if (video != null && items[i].id == video.id) {
            return i
        }
        return -1
    }

    /**
     * Builds the popup from video_menu on each call and sets item visibility from this video. Add
     * and add-to-group need can_add, and both repost items need can_repost. Delete shows only for
     * owner and complain only otherwise. Exactly one of add and remove favourite shows, depending
     * on isFavorite. Edit and add-to-album stay hidden.
     */
    fun showMenu(v: View, albumId: Int, owner: Boolean, video: Video) {
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.video_menu)
        val editItem = popup.menu.findItem(R.id.action_edit)
        val addItem = popup.menu.findItem(R.id.action_add)
        val addToGroupItem = popup.menu.findItem(R.id.action_add_to_group)
        val deleteItem = popup.menu.findItem(R.id.action_delete)
        val addToAlbumItem = popup.menu.findItem(R.id.action_add_to_album)
        val repostWallItem = popup.menu.findItem(R.id.action_share_wall)
        val repostGroupItem = popup.menu.findItem(R.id.action_share_group)
        val complaintItem = popup.menu.findItem(R.id.action_complain)
        val fave = popup.menu.findItem(R.id.menu_add_to_favourite)
        val unfave = popup.menu.findItem(R.id.menu_remove_from_favourite)

        editItem.isVisible = false
        addItem.isVisible = video.can_add
        addToGroupItem.isVisible = video.can_add
        addToAlbumItem.isVisible = false
        deleteItem.isVisible = owner
        repostWallItem.isVisible = video.can_repost
        repostGroupItem.isVisible = video.can_repost
        complaintItem.isVisible = !owner
        fave.isVisible = !video.isFavorite
        unfave.isVisible = video.isFavorite

        // Named reference to the adapter for use inside the anonymous callbacks below, where this
        // refers to the callback object.
        val adapter = this@VideoAdapter
        // Every branch returns false. Each action either runs at once or starts an API call whose
        // callback reports the outcome with a toast on v's context.
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_add -> {
                    // Adds the video to the current user's videos, with the user id taken from
                    // APIManager.getUserId(); items are not changed on success.
                    VideoApi.addVideo(APIManager.getUserId(), video.id, video.owner_id, object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            Toast.makeText(v.context, R.string.videos_added, Toast.LENGTH_SHORT).show()
                        }

                        override fun fail(error: VKApiExecutionException) {
                            Toast.makeText(v.context, error.message
                                    ?: v.context.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    })
                    return@setOnMenuItemClickListener false
                }
                R.id.action_delete -> {
                    // Deletes the video from the album given by albumId; only on success is the
                    // row removed locally, matched by id.
                    VideoApi.deleteVideo(video.id, video.owner_id, albumId, object : APIManager.ActionCallback() {
                        override fun onError(e: VKApiExecutionException?) {
                            super.onError(e)
                            Toast.makeText(v.context, e?.toString()
                                    ?: v.context.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }

                        override fun onSuccess() {
                            Toast.makeText(v.context, R.string.videos_deleted, Toast.LENGTH_SHORT).show()
                            adapter.removeVideo(video)
                        }
                    })
                    false
                }
                R.id.action_add_to_group -> {
                    // Both group actions hand the video to the group listener; the last argument
                    // is true for adding to a group and false for sharing to one.
                    adapter.groupListener?.get()?.onSelectGroup(null, null, video, null, true)
                    false
                }
                R.id.action_share_group -> {
                    adapter.groupListener?.get()?.onSelectGroup(null, null, video, null, false)
                    false
                }
                // All complaint sub-items share this branch. The inner when maps each id to the
                // integer type sent to reportObject, and its else branch returns false without
                // sending a report.
                R.id.action_complain_child_porno, R.id.action_complain_drugs_propaganda, R.id.action_complain_extrimism, R.id.action_complain_insult, R.id.action_complain_material_for_adults, R.id.action_complain_spam, R.id.action_complain_violence -> {
                    var type = 0
                    type = when (item.itemId) {
                        R.id.action_complain_violence -> 3
                        R.id.action_complain_child_porno -> 1
                        R.id.action_complain_drugs_propaganda -> 4
                        R.id.action_complain_extrimism -> 2
                        R.id.action_complain_insult -> 6
                        R.id.action_complain_material_for_adults -> 5
                        R.id.action_complain_spam -> 0
                        else -> return@setOnMenuItemClickListener false
                    }
                    APIManager.reportObject(video.owner_id, video.id, "video", type, object : APIManager.ActionCallback() {
                        override fun onError(e: VKApiExecutionException?) {
                            super.onError(e)
                            // The message falls back to the exception's string, then to a generic
                            // error text when e is null.
                            Toast.makeText(v.context, e?.message  ?: e?.toString()
                                    ?: v.context.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }

                        override fun onSuccess() {
                            Toast.makeText(v.context, v.context.getString(R.string.videos_complained), Toast.LENGTH_SHORT).show()
                        }
                    })
                    false
                }
                R.id.action_copy_link -> {
                    // Copies the video's URL and confirms it with a toast; no network call is
                    // made.
                    video.urlString().copyToClipboard(v.context)
                    Toast.makeText(v.context, v.context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                    false
                }
                R.id.action_open_browser -> {
                    v.context?.let { video.urlString().openUrl(it) }
                    false
                }
                R.id.action_send_message -> {
                    v.context?.sendAttachment(video = video)
                    false
                }
                R.id.action_share_wall -> {
                    // Asks for an optional comment in a text input dialog, then reposts the
                    // video's attachment string with that comment. Cancel only dismisses the
                    // dialog. On repost success the dialog is dismissed; on failure only a toast
                    // is shown.
                    val ctx = v.context
                    ctx?.also { c ->
                        val commentHint = c.resources.getString(R.string.reposts_comment_hint)
                        val commentTitle = c.resources.getString(R.string.reposts_comment_title)
                        val buttonPositive = c.resources.getString(R.string.newsfeed_post)
                        val buttonNegative = c.resources.getString(R.string.cancel)
                        DialogHelper.showTextInputDialog(c, null, commentHint,
                                commentTitle, null,
                                buttonPositive, buttonNegative,
                                object : DialogHelper.TextInputListener {
                                    override fun onCancel(dialog: DialogInterface) {
                                        dialog.dismiss()
                                    }

                                    override fun onTextInput(dialog: DialogInterface, input: String) {
                                        WallApi.repost(video.toAttachmentString().toString(), input, 0, null, object : VKApiCallback<VKApiRepostResponse> {
                                            override fun success(result: VKApiRepostResponse) {
                                                dialog.dismiss()
                                                Toast.makeText(c, R.string.photos_repost_successfully,
                                                        Toast.LENGTH_SHORT
                                                ).show()
                                                // Counters from the response are written onto the
                                                // same Video object and both user flags are set,
                                                // then replaceVideo redraws that row by id.
                                                video.also {
                                                    it.reposts_count = result.repostCount
                                                    it.likes = result.likesCount
                                                    it.user_reposted = true
                                                    it.user_likes = true
                                                }
                                                adapter.replaceVideo(video)
                                            }

                                            override fun fail(error: VKApiExecutionException) {
                                                Toast.makeText(v.context, error.toString()
                                                        ?: v.context.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                            }
                                        })
                                    }
                                })
                    }
                    false
                }
                R.id.menu_add_to_favourite -> {
                    adapter.addToBookmarks(video)
                    false
                }
                R.id.menu_remove_from_favourite -> {
                    adapter.removeFromBookmarks(video)
                    false
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Every position inside items gets view type 805, which onCreateViewHolder matches; positions
     * past the end keep the superclass type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < items.size) 805 else super.getItemViewType(position)
    }

    /**
     * Type 805 inflates video_list_item without attaching it to the parent and shares the
     * adapter's Glide manager with the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            805 -> {
                VideoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.video_list_item, parent, false), glide)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * A new VideoClickListener is made on each bind. It reads albumId and owner when tapped, so
     * changes to those fields after binding still reach showMenu.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VideoViewHolder -> {
                holder.bind(items.get(position), openListener, object : VideoClickListener {
                    override fun onClick(view: View, video: Video) {
                        showMenu(view, albumId, owner, video)
                    }
                })
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }
}
