/*
 * Shows either the privacy policy or the localized terms of use in a web view. linkType selects
 * the page: 0 gives the privacy policy and any other value gives the terms. onCreate reads the
 * extras, sets up the toolbar and web view, then downloads the page with OkHttp on pageScope. If
 * the download throws, the matching bundled asset is read instead. Either result is loaded into
 * the web view on the main thread. The scope is cancelled in onDestroy.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.os.ConfigurationCompat
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.awaitCall
import app.kontakt.extensions.goBackOrFinish
import app.kontakt.extensions.applyAppBarColor
import com.alsarex.common.LollipopFixedWebView
import com.alsarex.kontakt.R
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStreamReader

class PrivacyPolicyActivity : PinLockActivity() {

    /**
     * The asset and URL getters pick their page the same way. For example, a missing link-type
     * extra leaves linkType at -1, so the terms page is chosen.
     */
    private val pageFileName: String
        get() {
            return if (this.linkType == 0) {
                "privacy_policy.html"
            } else termsFileName
        }

    private val pageUrl: String
        get() {
            return if (this.linkType == 0) {
                "https://www.vendor.example/terms/kontakt_privacy_policy.html"
            } else termsUrl
        }

    /**
     * Uses the first configured locale. The language "ru" yields "terms_of_use_ru.html", and any
     * other language or a null locale yields "terms_of_use.html".
     */
    private val termsFileName: String
        get() {
            var language = ""
            val currentLocale = ConfigurationCompat.getLocales(resources.configuration).get(0)
            if (currentLocale?.language == "ru") {
                language = "_ru"
            }
            return "terms_of_use$language.html"
        }

    /**
     * Follows the same locale rule as termsFileName, with the suffix RU for "ru" and EN for
     * everything else.
     */
    private val termsUrl: String
        get() {
            var language = "EN"
            val currentLocale = ConfigurationCompat.getLocales(resources.configuration).get(0)
            if (currentLocale?.language == "ru") {
                language = "RU"
            }
            return "https://www.vendor.example/terms/kontakt_terms_of_use_$language.html"
        }

    /**
     * The SupervisorJob lets the request coroutine and the asset-loading coroutine fail
     * independently. onDestroy cancels the whole scope before the activity is torn down.
     */
    private val pageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var webView: LollipopFixedWebView
    private lateinit var mAppBarLayout: AppBarLayout
    private lateinit var mToolbar: Toolbar
    /**
     * The value -1 marks an intent that carried no link-type extra, and updateTitle and the
     * getters treat it like any nonzero type.
     */
    private var linkType: Int = -1
    private var fromLogin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        this.applyTheme()
        this.applySystemBarColors()
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_web_view)
        if (intent.hasExtra(EXTRA_LINK_TYPE))
            this.linkType = intent.getIntExtra(EXTRA_LINK_TYPE, 0)
        if (intent.hasExtra(EXTRA_FROM_LOGIN))
            this.fromLogin = intent.getBooleanExtra(EXTRA_FROM_LOGIN, false)
        this.initViews()
        this.requestPolicyPage()
    }

    override fun onDestroy() {
        pageScope.cancel()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // When opened from login, up behaves like a plain back press instead of going through
        // goBackOrFinish.
        if (this.fromLogin) {
            this.onBackPressed()
        } else {
            goBackOrFinish(this)
        }
        return true
    }

    private fun initViews() {
        this.mAppBarLayout = this.findViewById(R.id.appbar)
        this.mToolbar = this.findViewById(R.id.toolbar)
        this.setSupportActionBar(this.mToolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        this.applyAppBarColor(this.mAppBarLayout, this.mToolbar)
        this.updateTitle()
        // webView is lateinit. It must be assigned here, before requestPolicyPage starts a
        // coroutine that loads content into it.
        this.webView = this.findViewById(R.id.webview)
    }

    private fun requestPolicyPage() {
        val url = pageUrl
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        // The request runs on the IO dispatcher. Only the WebView call switches to Main, because
        // WebView methods must run on the UI thread.
        pageScope.launch {
            val data: String?
            try {
                val response = client.newCall(request).awaitCall()
                data = response.body?.string()
                // A response with a null body loads nothing and does not trigger the asset
                // fallback. The fallback runs only when an exception is thrown.
                if (data != null) {
                    withContext(Dispatchers.Main) { webView.loadData(data, "text/html; charset=utf-8", null) }
                }
            } catch (e: Exception) {
                // Falls back to the page bundled in the assets
                setTextFromDisk()
            }
        }
    }

    /**
     * Runs on the IO coroutine that caught the failure, so the asset is read there. Only the
     * loadData call is posted to the main thread.
     */
    private fun setTextFromDisk() {
        val prettyHTML = InputStreamReader(this.assets.open(pageFileName), "UTF-8").use { it.readText() }
        pageScope.launch(Dispatchers.Main) { webView.loadData(prettyHTML, "text/html; charset=utf-8", null) }
    }

    private fun updateTitle() {
        val titleRes = if (linkType == 0) R.string.privacy_policy_title else R.string.terms_of_use_title
        this.supportActionBar?.title = this.getString(titleRes)
    }

    companion object PrivacyPolicyCompanion {
        const val EXTRA_LINK_TYPE = "link_type"
        const val EXTRA_FROM_LOGIN = "from_login"
    }
}
