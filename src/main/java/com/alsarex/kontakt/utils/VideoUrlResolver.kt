/*
 * Finds a playable address for a Video and reports it to a callback as one ResolveResult.
 * resolveVideoUrl first takes the best stored mp4 quality. If there is none, it downloads the
 * player page with OkHttp, sending the WebView's default user agent and a cookie jar that accepts
 * all cookies. parseHtml then sorts the HTML by marker strings. The outcome is a parsed direct
 * url, the player url, a blocked or unavailable state, or a lookup through
 * MentionsParser.getVideoUrl. The running coroutine is kept in job, and onStop from the observed
 * lifecycle cancels it.
 */
package com.alsarex.kontakt.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Video
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.LanguageManager
import app.kontakt.extensions.awaitCall
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.res.MentionsParser

/**
 * Registers itself with the lifecycle at construction. The WebView's context is used for resource
 * strings and the default user agent.
 */
class VideoUrlResolver(private val webView: WebView, lifecycle: Lifecycle) : DefaultLifecycleObserver {

    /**
     * DirectUrl and PlayerUrl carry a url for the listener; the object cases carry no data.
     */
    sealed interface ResolveResult {
        class DirectUrl(val uri: String) : ResolveResult
        class PlayerUrl(val uri: String) : ResolveResult
        object AccessDenied : ResolveResult
        object Unavailable : ResolveResult
        object Failure : ResolveResult
        object ContentBlocked : ResolveResult
        class ApiError : ResolveResult {
            var error: VKApiExecutionException? = null
                private set
        }
    }

    /**
     * Holds only the most recently launched coroutine. parseHtml overwrites it while the outer
     * coroutine from resolveVideoUrl is still running, so onStop then cancels the inner one.
     */
    private var job: Job? = null
    private val context: Context = webView.context

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Builds a GET request that carries the WebView's default user agent and the app's language
     * code as Accept-Language. The server then answers as it would to the embedded browser in the
     * user's language.
     */
    private fun buildRequest(url: HttpUrl): Request {
        val userAgent = defaultUserAgent()
        return Request.Builder()
                .header("User-Agent", userAgent)
                .header("Accept-Language", LanguageManager.getLanguageCode())
                .url(url)
                .build()
    }

    private fun defaultUserAgent(): String {
        return WebSettings.getDefaultUserAgent(context)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun attachClients(view: WebView) {
        try {
            view.settings.javaScriptEnabled = true
        } catch (e: Exception) {
            Log.e("VideoUrlResolver", e.toString())
        }
        var webViewClient: WebViewClient? = null
        var webChromeClient: WebChromeClient? = null
        try {
            webViewClient = WebViewClient()
        } catch (e: Exception) {
            Log.e("VideoUrlResolver", e.toString())
        }
        try {
            webChromeClient = WebChromeClient()
        } catch (e: Exception) {
            Log.e("VideoUrlResolver", e.toString())
        }
        try {
            view.webViewClient = webViewClient!!
            view.webChromeClient = webChromeClient!!
        } catch (e: Exception) {
            Log.e("VideoUrlResolver", e.toString())
        }
    }

    /**
     * The branches are tested in order and the first match decides the result. The first test runs
     * on the raw HTML and is case-sensitive. The later tests run on a lowercased copy, so a
     * resource string with capital letters can never match.
     */
    private fun parseHtml(context: Context, client: OkHttpClient, video: Video, html: String, userAgent: String,
                          resultListener: (ResolveResult) -> Unit) {
        val pornContent = context.getString(R.string.porn_content)
        val privacyText = context.getString(R.string.privacy_video_text)
        val loc = Locale.getDefault()
        val lowerHtmlContent = html.lowercase(loc)

        // For example, a page that contains "video id=" but yields no parseable video url gives
        // PlayerUrl(video.player).
        if (html.contains("source src=") || html.contains("video id=") ||
                html.contains("video-player") || html.contains("video/")) {

            val hlmlElements = MentionsParser.parseMentions(MentionsParser.UrlType.VideoUrl, html)
            val uri = hlmlElements.firstOrNull()
            if (!uri.isNullOrEmpty()) {
                resultListener(ResolveResult.DirectUrl(uri))
            } else {
                resultListener(ResolveResult.PlayerUrl(video.player))
            }
        } else if (lowerHtmlContent.contains(pornContent) ||
                lowerHtmlContent.contains(privacyText)) {
            resultListener(ResolveResult.ContentBlocked)
        } else if (lowerHtmlContent.contains("login_blocked ")) {
            // The extracted path is appended to the m.vk.com host and requested on IO. The
            // response is closed unread, and Unavailable is reported on Main whether the request
            // succeeded or failed.
            val elements = MentionsParser.parseMentions(MentionsParser.UrlType.LogoutUrlBlocked, html)
            if (!elements.isEmpty()) {
                job = CoroutineScope(Dispatchers.Main).launch {
                    val resultUrl = "https://m.vk.com" + elements.first()
                    // If the joined string is not a valid http url, toHttpUrlOrNull returns null
                    // and !! throws inside this coroutine.
                    val httpUrl = resultUrl.toHttpUrlOrNull()!!
                    val newUrl = httpUrl.newBuilder()
                            .build()
                    val newRequest = buildRequest(newUrl)
                    withContext(Dispatchers.IO) {
                        try {
                            client.newCall(newRequest).awaitCall().close()
                            Log.i("VideoUrlResolver", "Subscriber success")
                        } catch (t: Throwable) {
                            Log.e("VideoUrlResolver", "Subscriber Parser fail, error: " + t.message)
                        }
                    }
                    resultListener(ResolveResult.Unavailable)
                }
            } else {
                resultListener(ResolveResult.Unavailable)
            }
        } else if (lowerHtmlContent.contains("authorization required") ||
                lowerHtmlContent.contains("перейти к вконтакте") ||
                lowerHtmlContent.contains("перейти до vk") ||
                lowerHtmlContent.contains("забыли пароль?")) {

            // The page asks for a login, so the url is requested through the API instead
            job = CoroutineScope(Dispatchers.IO).launch {
                // success calls the listener on whichever thread the callback arrives on, while
                // fail switches to Main before calling it.
                val subscriber = object : VKApiCallback<List<String>> {
                    override fun success(result: List<String>) {
                        if (!result.isEmpty()) {
                            resultListener(ResolveResult.DirectUrl(result.first()))
                        } else {
                            resultListener(ResolveResult.PlayerUrl(video.player))
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        Log.e("VideoUrlResolver", "Subscriber Parser fail")
                        CoroutineScope(Dispatchers.Main).launch {
                            // Error code 101341 is reported as AccessDenied; any other code is
                            // reported as Failure.
                            if (error.code == 101341) {
                                resultListener(ResolveResult.AccessDenied)
                            } else {
                                resultListener(ResolveResult.Failure)
                            }
                        }
                    }
                }

                // The client passes along the cookies it received while loading the player page.
                MentionsParser.getVideoUrl(client, context, video.player, userAgent, subscriber)
            }
        } else {
            resultListener(ResolveResult.PlayerUrl(video.player))
        }
    }

    /**
     * Qualities are checked from 1080 down to 240, and the first non-empty one is reported at once
     * on the caller's thread. For example, with mp4_1080 empty and mp4_720 set, the result is
     * DirectUrl(mp4_720).
     */
    fun resolveVideoUrl(video: Video, resultListener: (ResolveResult) -> Unit) {
        if (!video.mp4_1080.isNullOrEmpty()) {
            resultListener(ResolveResult.DirectUrl(video.mp4_1080!!))
        } else if (!video.mp4_720.isNullOrEmpty()) {
            resultListener(ResolveResult.DirectUrl(video.mp4_720!!))
        } else if (!video.mp4_480.isNullOrEmpty()) {
            resultListener(ResolveResult.DirectUrl(video.mp4_480!!))
        } else if (!video.mp4_360.isNullOrEmpty()) {
            resultListener(ResolveResult.DirectUrl(video.mp4_360!!))
        } else if (!video.mp4_240.isNullOrEmpty()) {
            resultListener(ResolveResult.DirectUrl(video.mp4_240!!))
        } else {
            // No direct file, so load the player page and look for the url in its HTML
            job = CoroutineScope(Dispatchers.Main).launch {
                // JavaScript and default clients are set on the WebView before the fetch, though
                // the page itself is loaded through OkHttp.
                attachClients(webView)
                val userAgent = defaultUserAgent()
                // A new cookie store is made for each call, so only cookies from this player page
                // reach the follow-up requests in parseHtml.
                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
                val client: OkHttpClient = OkHttpClient.Builder()
                        .cookieJar(JavaNetCookieJar(cookieManager))
                        .build()
                // Throws inside the coroutine if video.player is not a valid http or https url.
                val url = video.player.toHttpUrlOrNull()!!
                val newUrl = url.newBuilder()
                        .build()
                val newRequest = buildRequest(newUrl)
                // A network failure and a failed body read both become null, which falls back to
                // PlayerUrl.
                val html: String? = withContext(Dispatchers.IO) {
                    val response: Response? = try {
                        client.newCall(newRequest).awaitCall()
                    } catch (t: Throwable) {
                        null
                    }
                    try {
                        response?.body?.string()
                    } catch (t: Throwable) {
                        null
                    }
                }
                if (!html.isNullOrEmpty()) {
                    parseHtml(context, client, video, html, userAgent, resultListener)
                } else {
                    resultListener(ResolveResult.PlayerUrl(video.player))
                }
            }
        }
    }

    /**
     * Cancelling stops the current coroutine before it can call the listener, so a pending resolve
     * may never report a result.
     */
    override fun onStop(owner: LifecycleOwner) {
        job?.run {
            if (!job!!.isCancelled) {
                job!!.cancel()
            }
        }
        job = null
    }
}
