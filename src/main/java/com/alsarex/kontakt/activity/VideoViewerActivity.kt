package com.alsarex.kontakt.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import app.activity.PinLockActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.utils.VideoUrlResolver
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Plays the video of the intent: a direct file (or one the player page names) with ExoPlayer, any
 * other player page in the WebView.
 */
class VideoViewerActivity : PinLockActivity() {

    private var playerView: PlayerView? = null
    private var resumePlayback = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer)
        playerView = findViewById(R.id.playerView)
        val webView = findViewById<WebView>(R.id.webView)
        val video = intent.getParcelableExtra<Video>("VideoViewerFragment.video") ?: return
        findViewById<TextView>(R.id.title).text = video.title
        VideoUrlResolver(webView, lifecycle).resolveVideoUrl(video) { result ->
            when (result) {
                is VideoUrlResolver.ResolveResult.DirectUrl -> {
                    val player = SimpleExoPlayer.Builder(this).build()
                    playerView?.player = player
                    player.setMediaItem(MediaItem.fromUri(result.uri))
                    player.playWhenReady = true
                    player.prepare()
                }
                is VideoUrlResolver.ResolveResult.PlayerUrl -> {
                    playerView?.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.loadUrl(result.uri)
                }
                VideoUrlResolver.ResolveResult.ContentBlocked ->
                    Toast.makeText(this, R.string.privacy_video_text, Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(this, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (resumePlayback) {
            playerView?.player?.playWhenReady = true
            resumePlayback = false
        }
    }

    override fun onStop() {
        playerView?.player?.let {
            resumePlayback = it.playWhenReady
            it.playWhenReady = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        playerView?.player?.release()
        super.onDestroy()
    }
}
