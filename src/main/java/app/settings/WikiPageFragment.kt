/*
 * Looks up a wiki page by owner id and title through APIManager.getPages and shows its view URL in
 * a WebView with JavaScript off, putting the page title in the action bar. The fragment instance
 * is retained, so the loaded URL and title outlive its view, and onViewCreated reloads them from
 * the fields instead of calling the API again. Until a response with a non-empty URL arrives, each
 * new view sends the request again.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.kontakt.extensions.getToolbarColor
import app.res.MentionsParser
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiPageResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class WikiPageFragment : Fragment() {
    private var ownerId: Int = 0
    private var pageTitle: String? = null
    /**
     * Set only in success, and only when a usable URL came back; it, pageUrl and shownTitle
     * persist because the instance is retained.
     */
    private var pageLoaded = false
    private var pageUrl: String? = null
    private var shownTitle: String? = null
    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this object across configuration changes, which is what lets the fields above skip
        // the request on the next view.
        setRetainInstance(true)

        context?.let { MentionsParser.initialize(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_wiki, container, false)
        toolbar = v.findViewById(R.id.toolbar)
        webView = v.findViewById(R.id.web_container)

        return v
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // Missing keys leave ownerId at 0 and pageTitle null, and the request is still sent
            // with those values.
            if (it.containsKey("com.alsarex.kontakt.activity.WikiActivity.owner_id")) {
                ownerId = it.getInt("com.alsarex.kontakt.activity.WikiActivity.owner_id")
            }
            if (it.containsKey("com.alsarex.kontakt.activity.WikiActivity.title")) {
                pageTitle = it.getString("com.alsarex.kontakt.activity.WikiActivity.title")
            }
        }

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }

        // The page is requested only until it has been shown once
        if (!pageLoaded) {
            APIManager.getPages(ownerId, search = pageTitle, callback = object : VKApiCallback<VKApiPageResponse> {
                override fun success(result: VKApiPageResponse) {
                    val viewUrl = result.page?.viewUrl
                    // A null or empty URL leaves the view blank and pageLoaded false, so the next
                    // view creation asks again.
                    if (viewUrl != null && viewUrl.isNotEmpty()) {
                        webView.settings.javaScriptEnabled = false
                        webView.loadUrl(viewUrl)

                        (activity as? AppCompatActivity)?.run {
                            setSupportActionBar(toolbar)
                            supportActionBar?.setDisplayHomeAsUpEnabled(true)
                            supportActionBar?.setDisplayShowHomeEnabled(true)
                            supportActionBar?.setTitle(result.page?.title)
                        }
                        pageUrl = viewUrl
                        shownTitle = result.page?.title
                        pageLoaded = true
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    // Once the fragment has no context, no toast is shown; a null message falls
                    // back to "Error".
                    context?.let { Toast.makeText(it, error.message ?: "Error", Toast.LENGTH_SHORT).show() }
                }
            })
        } else {
            // Same WebView setting as the first load; the title comes from shownTitle, which is
            // null if the response carried none.
            webView.settings.javaScriptEnabled = false
            pageUrl?.let { webView.loadUrl(it) }
            (activity as? AppCompatActivity)?.supportActionBar?.setTitle(shownTitle)
        }
    }
}
