/*
 * Shows one document, passed in as the Parcelable extra "gif", either as a looping video in an
 * ExoPlayer PlayerView or, when the document has no video source, as an image loaded by Glide and
 * sized to fit the screen. onCreate looks up the views, reads the intent extras and then the saved
 * state, and decides the mode; onResume then starts playback or loads the image. onPause stores
 * the player's window and position and releases the player, and onSaveInstanceState persists these
 * values with the flags. The player listener falls back to image mode on a playback error. A popup
 * menu offers MP4 and GIF downloads, copying and deletion through DocsApi.
 */
package com.alsarex.kontakt.activity

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.activity.PinLockActivity
import app.adapter.UserListAdapter
import app.kontakt.extensions.copyToClipboard
import app.decoration.DividerDecoration
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getFileBaseName
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.hasStoragePermission
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.requestStoragePermission
import app.ui.SpinnerDrawable
import app.util.AnimationHelper
import app.util.DisplayUtils
import app.util.DownloadHelper
import app.util.DownloadRequest
import app.util2.formatFileSize
import app.vk.api.DocsApi
import api.APIManager

import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Video
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.RepeatModeUtil
import com.google.android.exoplayer2.util.Util
import com.google.android.material.button.MaterialButton
import com.vk.api.sdk.exceptions.VKApiExecutionException

import kotlin.math.max

/**
 * All mutable state sits in the private fields below the lifecycle methods. The lifecycle
 * callbacks, the player listener and the companion helpers read and write these fields directly.
 */
class PreviewGifActivity : PinLockActivity() {
    /**
     * Views are looked up first, then intent extras are applied, then saved state overrides them,
     * and only then is the mode chosen. No playback or image load starts here; onResume does that
     * after this method returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gif_viewer)
        toolbar = findViewById(R.id.dialog_toolbar)
        background = findViewById(R.id.background)
        val intent = getIntent()
        gifView = findViewById(R.id.gifView)
        refreshButton = findViewById(R.id.refreshButton)
        refreshIcon = findViewById(R.id.refreshIcon)
        fullscreenButton = findViewById(R.id.toolbarFullscreen)
        playerView = findViewById(R.id.playerView)
        initialized = true
        // Each extra is applied only when its key is present, so a missing key leaves the field's
        // default. The can-delete and target-id reads also fall back to the current field value.
        if (intent != null) {
            if (intent.hasExtra("VideoViewerFragment.is_admin")) {
                isAdmin = intent.getBooleanExtra("VideoViewerFragment.is_admin", false)
            }
            if (intent.hasExtra("gif")) {
                doc = intent.getParcelableExtra<Doc>("gif")
            }
            if (intent.hasExtra("VideoViewerFragment.is_can_delete")) {
                canDelete =
                    intent.getBooleanExtra("VideoViewerFragment.is_can_delete", canDelete)
            }
            if (intent.hasExtra("VideoViewerFragment.target_id")) {
                targetId = intent.getIntExtra("VideoViewerFragment.target_id", targetId)
            }
        }
        // Saved state is applied after the intent, so on recreation the saved flags replace the
        // extras. The document is taken from the bundle only if the intent supplied none.
        if (savedInstanceState != null) {
            if ((doc == null) && savedInstanceState.containsKey("gif")) {
                doc = savedInstanceState.getParcelable<Doc>("gif")
            }
            if (savedInstanceState.containsKey("VideoViewerFragment.is_admin")) {
                isAdmin = savedInstanceState.getBoolean("VideoViewerFragment.is_admin")
            }
            if (savedInstanceState.containsKey("VideoViewerFragment.is_can_delete")) {
                canDelete = savedInstanceState.getBoolean("VideoViewerFragment.is_can_delete")
            }
            if (savedInstanceState.containsKey("VideoViewerFragment.target_id")) {
                targetId = savedInstanceState.getInt("VideoViewerFragment.target_id")
            }
            if (savedInstanceState.containsKey("is_loaded_video")) {
                videoLoaded =
                    savedInstanceState.getBoolean("is_loaded_video", videoLoaded)
            }
            // A value of -1 means no saved position; startVideoPlayback seeks only when the value
            // differs from -1.
            if (savedInstanceState.containsKey("resumeWindow")) {
                resumeWindow = savedInstanceState.getInt("resumeWindow", -1)
            }
            if (savedInstanceState.containsKey("resumePosition")) {
                resumePosition =
                    savedInstanceState.getLong("resumePosition", 0L)
            }
            if (savedInstanceState.containsKey("playerFullscreen")) {
                fullscreen =
                    savedInstanceState.getBoolean("playerFullscreen", false)
            }
            if (savedInstanceState.containsKey("playerFill")) {
                fillPlayer = savedInstanceState.getBoolean("playerFill", false)
            }
        }
        // videoMode starts out true and is cleared when the document, its video or the video's src
        // is null or empty. For example, a document with a url but no video.src ends up in image
        // mode. This line never sets the flag back to true.
        val videoUrl: String? = doc?.video?.src
        if (videoUrl.isNullOrEmpty()) {
            videoMode = false
        }
        // In video mode the image view becomes INVISIBLE rather than GONE, so it keeps its place
        // in the layout. Controller show and hide events go to onControllerVisibility, which
        // animates the toolbar and re-applies the fullscreen state.
        if (isVideoMode(this)) {
            getPlayerView(this)?.setVisibility(View.VISIBLE)
            getGifView(this)?.setVisibility(View.INVISIBLE)
            getPlayerView(this)?.setRepeatToggleModes(
                RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE or RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL
            )
            getPlayerView(this)?.setControllerVisibilityListener(PlayerControlView.VisibilityListener { visibility: Int ->
                onControllerVisibility(
                    this,
                    visibility
                )
            })
            getPlayerView(this)?.setUseController(true)
            hideNextPrevButtons()
        } else {
            getPlayerView(this)?.setVisibility(View.INVISIBLE)
            getGifView(this)?.setVisibility(View.VISIBLE)
        }
        titleView =
            findViewById<View?>(R.id.title) as? TextView
        subtitleView =
            findViewById<View?>(R.id.subtitle) as? TextView
        optionsButton =
            findViewById<View?>(R.id.options) as? ImageView
        downloadButton = findViewById(R.id.download)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.setVisibility(View.GONE)
        closeButton = findViewById(R.id.close)
        closeButton?.setOnClickListener { finish() }
        // This button always downloads the video form, because isGif is false, so saveDocument
        // uses doc.video?.src.
        downloadButton?.setOnClickListener {
            if (doc != null) {
                downloadDoc(doc!!, false)
            }
        }
        // The document is copied into a local so the null check and the call see the same value.
        optionsButton?.setOnClickListener { view ->
            val gif = doc
            if (gif != null) {
                showOptionsMenu(
                    view,
                    gif
                )
            }
        }
        itemDecoration =
            DividerDecoration(this, R.drawable.divider_list)
        titleView = findViewById(R.id.title)
        titleView?.setText(R.string.file_gif_title)
        adapter?.notifyDataSetChanged()
        closeButton?.setOnClickListener { finish() }
        fullscreenButton?.setOnClickListener {
            if (!isFullscreen(this)) {
                enterFullscreen()
            } else {
                exitFullscreen()
            }
        }
        updateTitles(doc)
    }

    /**
     * Recomputed on every read; both data source factories in startVideoPlayback send it as the
     * HTTP user agent.
     */
    private val userAgent: String
        get() = Util.getUserAgent(this, "mediaPlayer")

    /**
     * Clearing the indeterminate mode undoes what showProgressBar set, not just the visibility.
     */
    private fun hideProgressBar() {
        if (progressBar != null) {
            progressBar!!.setVisibility(View.GONE)
            progressBar!!.setIndeterminate(false)
        }
    }

    /**
     * Does nothing for a null or empty URL. It reuses a SimpleExoPlayer already attached to the
     * view. Because onPause releases and detaches the player, each onResume after a pause builds a
     * fresh one here.
     */
    private fun startVideoPlayback(url: String?) {
        if (!url.isNullOrEmpty()) {
            showProgressBar()
            videoLoaded = true
            playerView?.requestFocus()
            // Reuse the player already attached to the view, if any
            val player = playerView?.player as? SimpleExoPlayer
                ?: SimpleExoPlayer.Builder(this@PreviewGifActivity).build()
            playerView?.setPlayer(player)

            player.setPlayWhenReady(true)
            player.setRepeatMode(2)
            player.addListener(playerListener)
            player.addVideoListener(playerListener)

            // Produces DataSource instances through which media data is loaded.
            val cache = (getApplication() as? App)?.gifCache
            val dataSourceFactory: DataSource.Factory
            if (cache != null) {
                dataSourceFactory =
                    CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(
                            DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                        )
            } else {
                dataSourceFactory = DefaultDataSourceFactory(
                    this,
                    userAgent,
                    null
                )
            }

            val videoSource =
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(url))
            player.setMediaSource(videoSource)
            player.prepare()
            // resumeWindow differs from -1 only after onPause or a restore. In that case the
            // spinner is hidden at once and playback seeks to the stored point; for example,
            // window 0 and position 4200 resume 4.2 seconds in. Otherwise the spinner stays until
            // STATE_READY.
            if (resumeWindow != -1) {
                hideProgressBar()
                player.seekTo(resumeWindow, resumePosition)
            }
        }
    }

    /**
     * One object is registered both as the player listener and as the video listener in
     * startVideoPlayback.
     */
    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> {}
                Player.STATE_BUFFERING -> {}
                Player.STATE_READY -> hideLoading(this@PreviewGifActivity)
                // At the end of playback the player rewinds to 0 and pauses, so the first frame
                // stays on screen instead of the last.
                Player.STATE_ENDED -> {
                    hideLoading(this@PreviewGifActivity)
                    val player: Player? = getPlayerView(this@PreviewGifActivity)?.getPlayer()
                    player?.seekTo(0L)
                    getPlayerView(this@PreviewGifActivity)?.getPlayer()?.setPlayWhenReady(false)
                }
            }
            // Keeps the screen on while buffering or ready, and lets it turn off when the player
            // is idle or has ended.
            getPlayerView(this@PreviewGifActivity)
                ?.setKeepScreenOn(
                    state != Player.STATE_IDLE
                            && state != Player.STATE_ENDED
                )
        }

        // videoMode is switched off first, so the check below takes the image branch: the player
        // is hidden, and the Glide image is loaded when doc.url is non-empty. Later onResume calls
        // also load the image instead of restarting the player.
        override fun onPlayerError(error: ExoPlaybackException) {
            hideLoading(this@PreviewGifActivity)
            setVideoEnabled(this@PreviewGifActivity, false)
            if (isVideoMode(this@PreviewGifActivity)) {
                getPlayerView(this@PreviewGifActivity)?.setVisibility(View.VISIBLE)
                getGifView(this@PreviewGifActivity)?.setVisibility(View.INVISIBLE)
                getPlayerView(this@PreviewGifActivity)?.setRepeatToggleModes(
                    RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE or RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL
                )
                getPlayerView(this@PreviewGifActivity)?.setControllerVisibilityListener(
                    PlayerControlView.VisibilityListener { visibility: Int ->
                        onControllerVisibility(this@PreviewGifActivity, visibility)
                    })
                getPlayerView(this@PreviewGifActivity)?.setUseController(true)
                hidePlayerNavButtons(this@PreviewGifActivity)
            } else {
                getPlayerView(this@PreviewGifActivity)?.setVisibility(View.INVISIBLE)
                getGifView(this@PreviewGifActivity)?.setVisibility(View.VISIBLE)
                val doc: Doc? = getDoc(this@PreviewGifActivity)
                if (doc != null) {
                    if (!doc.url.isNullOrEmpty()) {
                        loadGif(doc)
                    }
                }
            }
        }
    }

    /**
     * Saves only when storage permission is held; otherwise it requests permission and returns
     * without saving.
     */
    private fun downloadDoc(doc: Doc, isGif: Boolean) {
        if (hasStoragePermission()) {
            saveDocument(doc, isGif)
        } else {
            requestStoragePermission()
        }
    }

    /**
     * isGif selects doc.url with ".gif"; otherwise it selects the video src with ".mp4". The
     * extension is added to the name from getFileBaseName unless the name already ends with it or
     * with "."; for example, "clip" becomes "clip.mp4" and "clip.mp4" stays as is. With a null
     * source the filename stays null, and the request is still enqueued.
     */
    private fun saveDocument(doc: Doc, isGif: Boolean) {
        val action: String?
        val ext: String
        if (isGif) {
            action = doc.url
            ext = ".gif"
        } else {
            action = doc.video?.src
            ext = ".mp4"
        }
        var filename: String? = null
        if (action != null) {
            filename = action.getFileBaseName()
            if (!filename.endsWith(ext)
                && !filename.endsWith(".")
            ) {
                filename = filename + ext
            }
        }
        val result =
            DownloadHelper.enqueueDownload(this, DownloadRequest(action, filename, doc.title))
        // The toast appears only for a Success result and reports the Downloads folder plus the
        // computed filename.
        if (result is DownloadHelper.MediaResult.Success) {
            Toast.makeText(
                this,
                getString(R.string.saved_on_device) + " " + Environment.DIRECTORY_DOWNLOADS + "/" + filename,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The title uses customTitle when it is non-empty and the gif title string otherwise. The
     * subtitle shows the document title, which is empty when the document is null.
     */
    private fun updateTitles(doc: Doc?) {
        val title = customTitle
        if (titleView != null) {
            titleView!!.text = if (!title.isNullOrEmpty()) title else getString(R.string.file_gif_title)
        }
        if (subtitleView != null) {
            subtitleView!!.text = doc?.title
        }
    }

    /**
     * Both window flags are cleared before FULLSCREEN is added, so the two never end up set
     * together. The system UI flags on playerView hide the status and navigation bars, and
     * IMMERSIVE keeps them hidden until the user swipes. The fullscreen field set here is read by
     * isFullscreen and saved in instance state.
     */
    fun enterFullscreen() {
        fullscreenButton?.setImageResource(R.drawable.outline_fullscreen_exit_white_36)
        fullscreen = true
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Mirrors enterFullscreen: it leaves only FORCE_NOT_FULLSCREEN set and resets the system UI
     * flags to LAYOUT_STABLE.
     */
    fun exitFullscreen() {
        fullscreenButton?.setImageResource(R.drawable.outline_fullscreen_white_36)
        fullscreen = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * w is the screen width. maxH is the screen height minus both edge margins, the status bar and
     * two action-bar heights. With photo sizes available, fullH is the height at full width: a
     * 400x300 size with w 1080 gives 810, which fits, so the view is 1080x810. A 400x800 size
     * gives 2160; with maxH 1500 the view becomes 750x1500, with a left margin of (1080-750)/2 =
     * 165. Without photo sizes, scaledH stays 0.
     */
    fun loadGif(gif: Doc) {
        if (gifView != null) {
            val w = resources.displayMetrics.widthPixels
            val pad =
                resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                        resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val statusBar = DisplayUtils.getStatusBarHeight(this)
            val toolbar1 = getActionBarSize()
            val toolbar2 = DisplayUtils.getActionBarHeight(this)
            val maxH = resources.displayMetrics.heightPixels - (pad + statusBar + toolbar1 + toolbar2)
            var scaledW = w
            var scaledH = 0

            val photo = gif.photo
            if (photo != null && photo.size > 0) {
                val size = pickPhotoSize(w, gif.photo)
                if (size != null) {
                    val fullH = if (size.width != 0) size.height * w / size.width else 0
                    // The range means 1 <= maxH < fullH, so a zero or negative maxH never triggers
                    // the shrink. A zero width gives fullH 0 and therefore a height of 0.
                    if (maxH in 1 until fullH) {
                        // Too tall for the screen at full width: fit the height and shrink the width
                        scaledW = size.width * maxH / size.height
                        scaledH = maxH
                    } else {
                        scaledH = fullH
                    }
                }
            }

            // The view is constrained to all four parent edges, and the left margin computed from
            // the scaled width centers it horizontally.
            val gifParams = ConstraintLayout.LayoutParams(scaledW, scaledH)
            gifParams.setMargins((w - scaledW) / 2, 0, 0, 0)
            gifParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            gifParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            gifParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            gifParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            gifView!!.setLayoutParams(gifParams)
            // Glide decodes at the computed size and shows a SpinnerDrawable until the image
            // arrives.
            Glide.with(this)
                .load(gif.url)
                .placeholder(SpinnerDrawable(this))
                .override(scaledW, scaledH)
                .into(gifView!!)

            gifView!!.invalidate()
        }
    }

    private fun attachVideoToGroup(video: Video?, group: Group?) {
    }

    /**
     * Records the window index and the content position, clamped to at least 0, before releasing
     * the player and detaching it. This lets the next onResume build a new player and seek back to
     * the same point.
     */
    override fun onPause() {
        if (isVideoMode(this)) {
            if (getPlayerView(this)?.getPlayer() != null) {
                val player: Player? = getPlayerView(this)?.getPlayer()
                resumeWindow = player!!.getCurrentWindowIndex()
                resumePosition = max(0L, player.getContentPosition())
                player.release()
            }
            getPlayerView(this)?.setPlayer(null)
        }
        super.onPause()
    }

    /**
     * Runs after onCreate on first launch as well, so this is where playback or the image load
     * actually begins. videoMode decides which path is taken.
     */
    override fun onResume() {
        super.onResume()
        if (isVideoMode(this)) {
            if (doc != null) {
                if (!doc!!.video?.src.isNullOrEmpty()) {
                    startVideoPlayback(doc!!.video?.src)
                }
            }
        } else {
            if (doc != null) {
                if (!doc!!.url.isNullOrEmpty()) {
                    loadGif(doc!!)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Releases a player that is still attached. After onPause the view holds no player, so nothing
     * happens here.
     */
    override fun onDestroy() {
        super.onDestroy()
        val player: Player? = getPlayerView(this)?.getPlayer()
        if (player != null) {
            player.release()
        }
    }

    /**
     * These keys match those read in onCreate and onRestoreInstanceState. The document is written
     * only when it is non-null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (doc != null) {
            outState.putParcelable("gif", doc)
        }
        outState.putBoolean("VideoViewerFragment.is_admin", isAdmin)
        outState.putBoolean("VideoViewerFragment.is_can_delete", canDelete)
        outState.putInt("VideoViewerFragment.target_id", targetId)
        outState.putBoolean("is_loaded_video", videoLoaded)
        outState.putInt("resumeWindow", resumeWindow)
        outState.putLong("resumePosition", resumePosition)
        outState.putBoolean("playerFullscreen", fullscreen)
        outState.putBoolean("playerFill", fillPlayer)
    }

    /**
     * Repeats the restore done in onCreate, and again replaces the document only when it is null.
     * videoMode is recomputed only when a document is present, and is only ever switched off here.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if ((doc == null) && savedInstanceState.containsKey("gif")) {
            doc = savedInstanceState.getParcelable<Doc>("gif")
        }
        if (savedInstanceState.containsKey("VideoViewerFragment.is_admin")) {
            isAdmin = savedInstanceState.getBoolean("VideoViewerFragment.is_admin")
        }
        if (savedInstanceState.containsKey("VideoViewerFragment.is_can_delete")) {
            canDelete = savedInstanceState.getBoolean("VideoViewerFragment.is_can_delete")
        }
        if (savedInstanceState.containsKey("VideoViewerFragment.target_id")) {
            targetId = savedInstanceState.getInt("VideoViewerFragment.target_id")
        }
        if (savedInstanceState.containsKey("is_loaded_video")) {
            videoLoaded = savedInstanceState.getBoolean("is_loaded_video", videoLoaded)
        }
        if (savedInstanceState.containsKey("resumeWindow")) {
            resumeWindow = savedInstanceState.getInt("resumeWindow", -1)
        }
        if (savedInstanceState.containsKey("resumePosition")) {
            resumePosition = savedInstanceState.getLong("resumePosition", 0L)
        }
        if (savedInstanceState.containsKey("playerFullscreen")) {
            fullscreen = savedInstanceState.getBoolean("playerFullscreen", false)
        }
        if (savedInstanceState.containsKey("playerFill")) {
            fillPlayer = savedInstanceState.getBoolean("playerFill", false)
        }
        if (doc != null) {
            val videoUrl: String? = doc?.video?.src
            if (videoUrl.isNullOrEmpty()) {
                videoMode = false
            }
        }
    }

    /**
     * notifyDataSetChanged in onCreate is called through a safe call, so it does nothing while
     * this is null.
     */
    private var adapter: UserListAdapter? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var titleView: TextView? = null
    private var playerView: PlayerView? = null
    private lateinit var toolbar: ConstraintLayout
    private lateinit var background: ConstraintLayout
    private var gifView: ImageView? = null
    private var fullscreenButton: AppCompatImageView? = null
    private var subtitleView: TextView? = null
    private var downloadButton: AppCompatImageView? = null
    private var optionsButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var refreshIcon: AppCompatImageView? = null
    private var refreshButton: MaterialButton? = null
    private var customTitle: String? = null
    private var doc: Doc? = null
    /**
     * Starts true and is only ever switched to false: by onCreate, by onRestoreInstanceState or by
     * a playback error.
     */
    private var videoMode = true
    private var initialized = false
    private var isAdmin: Boolean = false
    private var canDelete: Boolean = false
    private var targetId: Int = 0
    /**
     * Set when playback starts, and carried through saved state under "is_loaded_video".
     */
    private var videoLoaded = false
    /**
     * -1 means no stored position.
     */
    private var resumeWindow = -1
    /**
     * A playback position in milliseconds, clamped to at least 0 when recorded in onPause.
     */
    private var resumePosition: Long = 0
    private var fullscreen = false
    private var fillPlayer = false

    /**
     * Static helpers that take the activity and reach its private state, used by the player
     * listener and the controller callback.
     */
    companion object {
        fun isFullscreen(activity: PreviewGifActivity): Boolean {
            return activity.fullscreen
        }

        fun getDoc(activity: PreviewGifActivity): Doc? {
            return activity.doc
        }

        fun getGifView(activity: PreviewGifActivity): ImageView? {
            return activity.gifView
        }

        fun isVideoMode(activity: PreviewGifActivity): Boolean {
            return activity.videoMode
        }

        fun getPlayerView(activity: PreviewGifActivity): PlayerView? {
            return activity.playerView
        }

        fun getToolbar(activity: PreviewGifActivity): ConstraintLayout {
            return activity.toolbar
        }

        fun hideLoading(activity: PreviewGifActivity) {
            activity.hideProgressBar()
        }

        fun hidePlayerNavButtons(activity: PreviewGifActivity) {
            activity.hideNextPrevButtons()
        }

        fun setVideoEnabled(activity: PreviewGifActivity, enabled: Boolean) {
            activity.videoMode = enabled
        }

        /**
         * Passes true when the controller is not visible. It then re-applies the current
         * fullscreen mode each time the controller shows or hides, so the window flags and system
         * UI flags match the fullscreen field.
         */
        private fun onControllerVisibility(activity: PreviewGifActivity, visibility: Int) {
            AnimationHelper.setVisibleAsync(
                activity,
                getToolbar(activity),
                visibility != View.VISIBLE
            )
            if (isFullscreen(activity)) {
                activity.enterFullscreen()
            } else {
                activity.exitFullscreen()
            }
        }
    }

    /**
     * Shows an indeterminate spinner whose drawable is tinted with the selected color using
     * MULTIPLY.
     */
    private fun showProgressBar() {
        val progressBar = progressBar
        progressBar?.setVisibility(View.VISIBLE)
        progressBar?.setIndeterminate(true)
        val tint = getSelectedColor()
        val indeterminate = progressBar?.getIndeterminateDrawable()
        if (indeterminate != null) {
            indeterminate.setColorFilter(tint, PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * The buttons are looked up inside the player view; if either id is absent, the lookup gives
     * null and that button is skipped.
     */
    private fun hideNextPrevButtons() {
        val exoPlayerNextButton = playerView?.findViewById<ImageButton?>(R.id.exo_next)
        exoPlayerNextButton?.setVisibility(View.GONE)
        val exoPlayerPrevButton = playerView?.findViewById<ImageButton?>(R.id.exo_prev)
        exoPlayerPrevButton?.setVisibility(View.GONE)
    }

    /**
     * Delete is shown only when the document's owner_id equals the current user id, and copy only
     * when it differs; edit and share are always hidden. Both download entries appear only when
     * gif.video is non-null, and their titles include the formatted size. The click listener
     * returns false for every item.
     */
    fun showOptionsMenu(v: View, gif: Doc) {
        val popupMenu = PopupMenu(v.context, v)
        popupMenu.inflate(R.menu.gif_menu)
        val downloadMp4Option =
            popupMenu.getMenu().findItem(R.id.download_mp4)
        val downloadGifOption =
            popupMenu.getMenu().findItem(R.id.download_gif)
        val shareOption = popupMenu.getMenu().findItem(R.id.share)
        val deleteOption = popupMenu.getMenu().findItem(R.id.more_menu_delete)
        val editOption = popupMenu.getMenu().findItem(R.id.more_menu_edit)
        val copyOption = popupMenu.getMenu().findItem(R.id.more_menu_copy)

        deleteOption.setVisible(gif.owner_id == APIManager.getUserId())
        editOption.setVisible(false)
        shareOption.setVisible(false)
        copyOption.setVisible(gif.owner_id != APIManager.getUserId())
        downloadMp4Option.setVisible(false)
        if (gif.video != null) {
            downloadMp4Option.setTitle(
                (getString(R.string.file_download_mp4)
                        + " " + v.context.formatFileSize(
                    gif.video.file_size
                ))
            )
            downloadMp4Option.setVisible(true)
        }
        downloadGifOption.setVisible(false)
        if (gif.video != null) {
            downloadGifOption.setTitle(
                (getString(R.string.file_download_gif)
                        + " " + v.context.formatFileSize(gif.size))
            )
            downloadGifOption.setVisible(true)
        }
        popupMenu.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.getItemId()) {
                R.id.download_mp4 -> downloadDoc(
                    gif,
                    false
                )

                R.id.download_gif -> downloadDoc(gif, true)
                R.id.share -> {}
                R.id.action_copy_link -> {
                    (if (gif.url == null) "" else gif.url).copyToClipboard(this)
                    Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT)
                        .show()
                }

                R.id.open_in_app -> gif.openUrl(this)
                // On success only a toast is shown; the activity stays open. On error the toast
                // shows the exception's toString, or a generic message when the error is null.
                R.id.more_menu_delete -> {
                    DocsApi.delete(gif.owner_id, gif.id, object : APIManager.ActionCallback() {
                        override fun onError(error: VKApiExecutionException?) {
                            super.onError(error)
                            Toast.makeText(
                                this@PreviewGifActivity,
                                error?.toString() ?: getString(R.string.an_error_occurred),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }

                        override fun onSuccess() {
                            Toast.makeText(this@PreviewGifActivity, R.string.docs_success_deleted, Toast.LENGTH_SHORT)
                                .show()
                        }
                    })
                }

                R.id.more_menu_copy -> copyDocument(gif)
                R.id.more_menu_edit -> {}
            }
            false
        }
        popupMenu.show()
    }

    /**
     * Acts only on RESULT_OK with request code 201, and calls attachVideoToGroup only when both
     * the group extra and the video extra are present and non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((resultCode == RESULT_OK) && (requestCode == 201)) {
            if (data != null) {
                var group: Group? = null
                var video: Video? = null
                if (data.hasExtra("SelectGroupActivity.group")) {
                    group = data.getParcelableExtra<Group>("SelectGroupActivity.group")
                }
                if (data.hasExtra("SelectGroupActivity.video")) {
                    video = data.getParcelableExtra<Video>("SelectGroupActivity.video")
                }
                if ((group != null) && (video != null)) {
                    attachVideoToGroup(video, group)
                }
            }
        }
    }
}
