package com.alsarex.kontakt.activity

import android.os.Bundle
import android.webkit.WebView
import app.activity.PinLockActivity
import com.alsarex.kontakt.model.Video

class VideoViewerActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getParcelableExtra<Video>("VideoViewerFragment.video")?.player?.let { webView.loadUrl(it) }
    }
}
