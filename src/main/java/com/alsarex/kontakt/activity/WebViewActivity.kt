/*
 * Shows one URL inside an in-app web view, with a titled toolbar, a load progress bar and a menu
 * action that opens the same URL outside the app. start() packs the URL, title and an optional
 * user-agent flag into the intent. onCreate reads these back, taking them from saved instance
 * state when the activity is recreated and from the intent otherwise. It then runs initViews,
 * which uses the title and flag, and loads the page. onSaveInstanceState writes the same three
 * values under the same keys, and LinkWebViewClient keeps every followed link inside the web view.
 */
package com.alsarex.kontakt.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.alsarex.common.LollipopFixedWebView
import com.alsarex.kontakt.R
import com.google.android.material.appbar.AppBarLayout
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.kontakt.extensions.openUrl
import app.kontakt.extensions.applyAppBarColor
import app.util.PrefsHelper

class WebViewActivity : PinLockActivity() {

    private lateinit var webView: LollipopFixedWebView
    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Read by initViews, so it must be set before that call; stays false unless the state or
     * intent says otherwise.
     */
    private var needCustomUserAgent = false
    /**
     * Empty when neither source supplied a URL; the open-in-browser action skips an empty value.
     */
    private var linkUrl = ""
    private var title = ""

    private fun loadLinkUrl() {
        webView.loadUrl(linkUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initViews() {
        appBarLayout = findViewById(R.id.appbar)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            // Enabling the home-as-up button is what makes onSupportNavigateUp reachable from the
            // toolbar.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        applyAppBarColor(appBarLayout, toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }

        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webview)
        webView.getSettings().javaScriptEnabled = true
        // Only when flagged is the default user agent replaced by the fixed string below.
        if (needCustomUserAgent)
            webView.settings.userAgentString = "Gecko/20100101 Firefox/88.0"
        webView.webViewClient = LinkWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Progress runs 0 to 100: a value of 40 makes a hidden bar visible and sets it to 40,
            // while 100 is set and then hides the bar.
            override fun onProgressChanged(view: WebView, progress: Int) {
                if (progress < 100) {
                    if (progressBar.visibility == View.GONE) {
                        progressBar.visibility = View.VISIBLE
                    }
                }
                progressBar.progress = progress
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                }
            }
        }
        // The theme preference defaults to "day", and any other value counts as dark, e.g. "night"
        // gives FORCE_DARK_ON; devices whose web view lacks FORCE_DARK keep default rendering.
        val currentTheme = PrefsHelper.getScopedString(this, "theme", "day")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            val darkModeSetting = if (currentTheme != "day")
                WebSettings.FORCE_DARK_ON
            else
                WebSettings.FORCE_DARK_OFF
            WebSettingsCompat.setForceDark(webView.settings, darkModeSetting)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // Saved state wins over the intent after recreation; missing keys fall back to "" and
        // false.
        if (savedInstanceState != null) {
            linkUrl = savedInstanceState
                .getString(INTENT_LINK_URL_KEY, "")
            title = savedInstanceState
                .getString(INTENT_TITLE_KEY, "")
            needCustomUserAgent = savedInstanceState
                .getBoolean(INTENT_NEED_CUSTOM_USER_AGENT, false)
        } else {
            // Each extra is read only if present, and a null string becomes "".
            if (intent.hasExtra(INTENT_LINK_URL_KEY)) {
                linkUrl = intent
                    .getStringExtra(INTENT_LINK_URL_KEY) ?: ""
            }
            if (intent.hasExtra(INTENT_TITLE_KEY)) {
                title = intent
                    .getStringExtra(INTENT_TITLE_KEY) ?: ""
            }
            if (intent.hasExtra(INTENT_NEED_CUSTOM_USER_AGENT)) {
                needCustomUserAgent = intent
                    .getBooleanExtra(INTENT_NEED_CUSTOM_USER_AGENT, false)
            }
        }

        // Must follow the field setup above, and loadLinkUrl must follow initViews because webView
        // is only assigned there.
        initViews()
        loadLinkUrl()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.webview_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.more_open_in_browser) {
            if (linkUrl.isNotEmpty()) {
                linkUrl.openUrl(this)
            }
            // The item is consumed even when there is no URL to open.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(INTENT_LINK_URL_KEY, linkUrl)
        outState.putString(INTENT_TITLE_KEY, title)
        outState.putBoolean(INTENT_NEED_CUSTOM_USER_AGENT, needCustomUserAgent)
    }

    override fun onSupportNavigateUp(): Boolean {
        webView.destroy()
        goBackOrFinish(this)
        return true
    }

    companion object {

        /**
         * These keys serve both as intent extras and as saved-state keys.
         */
        private const val INTENT_LINK_URL_KEY = "link_irl"
        private const val INTENT_TITLE_KEY = "title"
        private const val INTENT_NEED_CUSTOM_USER_AGENT = "need_custom_user_agent"

        fun start(context: Context, linkUrl: String, title: String, needCustomUserAgent: Boolean = false) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(INTENT_LINK_URL_KEY, linkUrl)
            intent.putExtra(INTENT_TITLE_KEY, title)
            // The flag is stored only when true; an absent extra reads back as false.
            if (needCustomUserAgent) {
                intent.putExtra(INTENT_NEED_CUSTOM_USER_AGENT, true)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Both overloads load the URL into the same view and return true, so navigation never leaves
     * the app; the request-based one applies from API 24 and the string one on older devices.
     */
    private class LinkWebViewClient : WebViewClient() {

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            view.loadUrl(url)
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }
}
