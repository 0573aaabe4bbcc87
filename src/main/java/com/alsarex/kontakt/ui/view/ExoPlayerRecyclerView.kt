/*
 * Plays inline video in a vertically scrolling list by moving one shared PlayerView, bound to one
 * ExoPlayer, into whichever visible item qualifies. When scrolling settles, updatePlayback picks a
 * target adapter position and detaches the view from its old item. If the target's post has
 * exactly one document with a video source and no photos or gifs, attachVideo puts the view into
 * that item's tagged FrameLayout and starts looping playback. The player's state listener swaps
 * the item's cover and progress bar for the video once it is ready. Every lookup casts
 * layoutManager to LinearLayoutManager, so it must be one.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.GifView
import com.alsarex.kontakt.App
import com.alsarex.kontakt.model.Doc
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.vk.sdk.api.model.VKApiDocument
import com.vk.sdk.api.model.VKList
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import viewholder.PostViewHolderBase
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.source.ProgressiveMediaSource

open class ExoPlayerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    /**
     * Cover and spinner of the item currently hosting the video; the player listener hides them on
     * STATE_READY.
     */
    private var videoCover: GifView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Set only when attachVideo adds the view and cleared only when detachPlayerView actually
     * removes it.
     */
    private var isVideoAttached = false
    /**
     * Item view that hosts the player view; the detach listener compares against it.
     */
    private var itemView: View? = null

    /**
     * Adapter position currently playing, with -1 for none; a position equal to this makes
     * updatePlayback do nothing.
     */
    private var playPosition = -1
    private var screenWidth = 0
    private var screenHeight = 0

    private var videoView: PlayerView? = null
    private var player: ExoPlayer? = null

    init {
        getScreenSizePoint().run {
            screenWidth = x
            screenHeight = y
        }
        // The view is built on the application context so it can be moved between item layouts.
        videoView = PlayerView(context.applicationContext)
        videoView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        player = createPlayer()
        videoView?.setUseController(false)
        videoView?.player = player

        // Playback is re-evaluated only when a scroll comes to rest, not on every scroll frame.
        this.addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == SCROLL_STATE_IDLE) updatePlayback()
            }
        })

        this.addOnChildAttachStateChangeListener(object :
            OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                // When the hosting item scrolls off, the view is pulled out and playPosition is
                // reset, so the next updatePlayback attaches it again even if the same position
                // returns.
                if (isVideoAttached && itemView == view) videoView?.let { vv ->
                    detachPlayerView(vv)
                    playPosition = -1
                    vv.visibility = INVISIBLE
                }
            }

            override fun onChildViewAttachedToWindow(view: View) {
                // do nothing
            }
        })
    }

    private fun createPlayer(): ExoPlayer {
        val rtnPlayer: ExoPlayer
        // DefaultAllocator(true, 16) trims on reset; the buffer durations are min 3000, max 5000,
        // 1500 before starting and 2500 after a rebuffer, all in milliseconds.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(
                DefaultAllocator(
                    true,
                    16
                )
            )
            .setBufferDurationsMs(3000, 5000, 1500, 2500)
            .build()

        rtnPlayer = SimpleExoPlayer
            .Builder(getContext())
            .setLoadControl(loadControl)
            .build()
        rtnPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> { /* Player has been reset or stopped */
                    }

                    // Dims the video while it waits for data.
                    Player.STATE_BUFFERING -> {
                        videoView?.alpha = 0.5f
                    }

                    // First ready frame: the video takes over from the cover image and spinner.
                    Player.STATE_READY -> {
                        videoView?.visibility = VISIBLE
                        videoView?.alpha = 1f
                        videoCover?.visibility = GONE
                        progressBar?.visibility = GONE
                    }

                    Player.STATE_ENDED -> rtnPlayer.seekTo(0)
                }
                // Both this list and the player view stay awake while the state is buffering or
                // ready.
                keepScreenOn =
                    playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
                videoView?.keepScreenOn = keepScreenOn
            }
        })
        return rtnPlayer
    }

    // Distance of the child's top edge into the screen, measured from its window location.
    fun getChildScreenOffset(index: Int): Int {
        // Children are indexed from the first visible item, so an adapter position maps to child
        // index position minus first visible.
        val child = getChildAt(
            index - (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        ) ?: return 0
        val location = IntArray(2)
        child.getLocationInWindow(location)
        val top = location[1]
        // Example: with screenHeight 1920 and a child whose top is at y 400, the result is 1920 -
        // 400 = 1520.
        return if (top < 0) top + screenWidth else screenHeight - top
    }

    // Releases the player and drops the video view.
    fun destroy() {
        // The player is released only if a view still exists; both references are nulled either
        // way.
        videoView?.let {
            detachPlayerView(it)
            player?.release()
        }
        videoView = null
        player = null
    }

    /**
     * Leaves videoView bound to the released player; setupPlayer must run before playback can
     * resume.
     */
    fun releasePlayer() {
        player?.release()
        player = null
        itemView = null
    }

    /**
     * Rebuilds whatever releasePlayer or destroy cleared, re-reads the screen size and re-runs
     * selection.
     */
    fun setupPlayer() {
        getScreenSizePoint().run {
            screenWidth = x
            screenHeight = y
        }
        if (player == null) {
            val loadControl = DefaultLoadControl.Builder()
                .setAllocator(
                    DefaultAllocator(
                        true,
                        16
                    )
                )
                .setBufferDurationsMs(3000, 5000, 1500, 2500)
                .build()

            player = SimpleExoPlayer
                .Builder(context)
                .setLoadControl(loadControl)
                .build()

            // Unlike the listener in createPlayer, this one does not set keepScreenOn on the list
            // itself.
            player?.addListener(object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            videoView?.alpha = 0.5f
                        }

                        Player.STATE_READY -> {
                            videoView?.visibility = VISIBLE
                            videoView?.alpha = 1f
                            videoCover?.visibility = GONE
                            progressBar?.visibility = GONE
                        }

                        Player.STATE_ENDED -> player?.seekTo(0)
                    }
                    videoView?.keepScreenOn =
                        playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
                }
            })
        }
        if (videoView == null) {
            videoView = PlayerView(context.applicationContext)
        }
        videoView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        videoView?.setUseController(false)
        videoView?.player = player
        // Resetting forces updatePlayback to reattach even when the target position has not
        // changed.
        playPosition = -1
        updatePlayback()
    }

    fun updatePlayback() {
        val firstVisibleItemPosition =
            (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisibleItemPosition =
            (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        // Without a video item below the first one, the item after the first visible one is the candidate.
        var indexLastVisibleVideoItem = lastVisibleItemPosition
        var lastVisibleVideoViewHolder: ViewHolder? = null
        // With only one or two visible items, the scan is skipped and the last visible one stays
        // the candidate.
        if (lastVisibleItemPosition - firstVisibleItemPosition > 1) {
            val firstPosition = firstVisibleItemPosition + 1
            indexLastVisibleVideoItem = firstPosition
            for (i in firstPosition..lastVisibleItemPosition) {
                // The item view's tag is expected to hold its ViewHolder; views without one are
                // skipped.
                val vh = getChildAt(i - firstVisibleItemPosition)?.tag as? ViewHolder
                if (vh is PostViewHolderBase) {
                    val images = vh.post?.photos
                    val gifs = vh.post?.gifs
                    val docs: VKList<Doc>? = vh.post?.docs
                    // Qualifying post: no photos, no gifs, exactly one doc, and that doc has a
                    // non-empty video src; the first match wins.
                    if (images.isNullOrEmpty() && gifs.isNullOrEmpty() && docs != null && docs.size == 1) {
                        val video: Doc.VideoPreview? = docs.firstOrNull()?.video
                        if (!video?.src.isNullOrEmpty()) {
                            indexLastVisibleVideoItem = i
                            lastVisibleVideoViewHolder = vh
                            break
                        }
                    }
                }
            }
        }

        // findFirstVisibleItemPosition returns -1 when nothing is laid out.
        if (firstVisibleItemPosition < 0 || indexLastVisibleVideoItem < 0) {
            return
        }

        // Example: first visible 3 at top -200, candidate 5 at top 900, screen 1080x1920; the
        // offsets are 880 and 1020, so 880 <= 1020 picks 5.
        val targetPosition =
            if (firstVisibleItemPosition != indexLastVisibleVideoItem &&
                getChildScreenOffset(firstVisibleItemPosition) <= getChildScreenOffset(
                    indexLastVisibleVideoItem
                )
            ) indexLastVisibleVideoItem else firstVisibleItemPosition

        // videos may not be loaded/found
        if (targetPosition < 0) {
            return
        }

        // activate / deactivate video playback
        if (targetPosition != playPosition) {
            // Set before any attach, so a failed lookup below still marks this position as handled
            // until the next change.
            playPosition = targetPosition
            videoView?.let { videoView ->
                videoView.visibility = INVISIBLE
                detachPlayerView(videoView)
                player?.stop()
                // The holder found by the scan is reused only when the target is that same
                // candidate.
                var viewHolder: ViewHolder? = lastVisibleVideoViewHolder
                if (targetPosition != indexLastVisibleVideoItem || viewHolder == null) {
                    // If the child view is missing, the method returns while playPosition still
                    // holds the new target.
                    val child = getChildAt(targetPosition - firstVisibleItemPosition) ?: return
                    viewHolder = child.tag as? ViewHolder
                }
                if (viewHolder == null) {
                    playPosition = -1
                    return
                }
                if (viewHolder is PostViewHolderBase) {
                    val images = viewHolder.post?.photos
                    val gifs = viewHolder.post?.gifs
                    val docs: VKList<Doc>? = viewHolder.post?.docs
                    // Same post test as the scan, because the target may be the first visible
                    // item, which the scan never checks.
                    if (images.isNullOrEmpty() && gifs.isNullOrEmpty() && docs != null && docs.size == 1) {
                        val path: String? = docs.firstOrNull()?.video?.src
                        if (!path.isNullOrEmpty()) {
                            this.attachVideo(viewHolder, videoView, this, path)
                        }
                    }
                }
            }
        }
    }

    /**
     * Any view in the old parent tagged VIDEO_COVER is made visible again, so the item goes back
     * to its still cover.
     */
    fun detachPlayerView(videoView: PlayerView) {
        val playerParent = videoView.parent as? ViewGroup ?: return
        val videoCover = playerParent.findViewWithTag<ImageView>(VIDEO_COVER)
        videoCover?.visibility = VISIBLE
        val indexOfChild = playerParent.indexOfChild(videoView)
        // isVideoAttached is cleared only when the view was really found in that parent.
        if (indexOfChild >= 0) {
            playerParent.removeViewAt(indexOfChild)
            isVideoAttached = false
        }
    }

    private fun getScreenSizePoint(): Point {
        val point = Point()
        // From API 30, window bounds replace the deprecated Display.getSize; if no WindowManager
        // is returned, both sizes stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetric =
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.currentWindowMetrics
            windowMetric?.bounds?.let { rect ->
                point.x = rect.width()
                point.y = rect.height()
            }

        } else {
            val display =
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
            display?.getSize(point)
        }
        return point
    }

    /**
     * Does nothing if the item has no FrameLayout tagged VIDEO_FRAME_LAYOOUT, so the player stays
     * stopped and detached.
     */
    private fun attachVideo(
        viewHolder: ViewHolder,
        videoView: PlayerView,
        vpr: ExoPlayerRecyclerView,
        path: String
    ) {
        val frameLayout = viewHolder.itemView.findViewWithTag<FrameLayout>(VIDEO_FRAME_LAYOOUT)
        if (frameLayout != null) {
            frameLayout.addView(videoView)
            vpr.isVideoAttached = true
            vpr.itemView = viewHolder.itemView
            // Cover and spinner are cached here so the player listener can hide them later.
            vpr.videoCover =
                viewHolder.itemView.findViewWithTag<GifView>(VIDEO_COVER)
            vpr.progressBar =
                viewHolder.itemView.findViewWithTag<ProgressBar>(GIF_PROGRESS_BAR)
            vpr.videoCover?.visibility = VISIBLE
            vpr.progressBar?.visibility = VISIBLE
            // Keeps them drawn over the newly added player view until the first frame is ready.
            vpr.videoCover?.bringToFront()
            vpr.progressBar?.bringToFront()
            videoView.requestFocus()
            videoView.player = vpr.player
            val bandwidthMeter = DefaultBandwidthMeter.Builder(vpr.context).build()
            // When the application supplies gifCache, reads go through it over HTTP; otherwise a
            // plain factory with the bandwidth meter is used.
            val cache = (vpr.context.applicationContext as? App)?.gifCache
            val dataSourceFactory =
                if (cache != null) {
                    CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(vpr.context.applicationContext, "mediaPlayer")))
                } else {
                    DefaultDataSourceFactory(
                        vpr.context.applicationContext,
                        Util.getUserAgent(
                            vpr.context.applicationContext,
                            "mediaPlayer"
                        ), bandwidthMeter
                    )
                }
            val mediaSource =
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                    MediaItem.fromUri(path)
                )
            vpr.player?.setMediaSource(mediaSource)
            vpr.player?.prepare()
            // Repeat-all with playWhenReady loops the clip and starts it as soon as enough is
            // buffered.
            vpr.player?.setRepeatMode(Player.REPEAT_MODE_ALL)
            vpr.player?.setPlayWhenReady(true)
        }
    }

    /**
     * Tags that item layouts must set on the frame, cover and progress bar so findViewWithTag can
     * find them.
     */
    companion object {
        const val VIDEO_FRAME_LAYOOUT = "video_frame_layout"
        const val VIDEO_COVER = "video_cover"
        const val GIF_PROGRESS_BAR = "gif_progress_bar"
    }
}
