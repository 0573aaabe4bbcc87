/*
 * Displays a wiki page for an owner. It reads the owner id and page title from the arguments, asks
 * the API for matching pages, and loads the returned page's view URL into a WebView with
 * JavaScript turned off, then puts the page title on the toolbar. The loaded flag stops a repeat
 * request when the view is recreated after a successful load. The toolbar colour is set both when
 * the view is created and on every start.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.theme.ThemeApplier
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.vk.api.model.VKApiPageResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class WikiFragment : Fragment() {
    private var webView: WebView? = null

    /**
     * 0 and null are used when the matching argument is absent; title is sent to the API as the
     * search text.
     */
    private var ownerId: Int = 0
    private var title: String? = null

    /**
     * Becomes true only after a response with a non-empty view URL, so a failed or empty result is
     * requested again the next time the view is created.
     */
    private var loaded: Boolean = false

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    override fun onStart() {
        super.onStart()
        context?.let {
            val backgroundColor = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(backgroundColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        k(true)

        context?.let {
            ThemeApplier.applyTheme(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wiki, container, false)

        ButterKnife.bind(this, view)

        webView = view.findViewById(R.id.web_container)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)

        arguments?.let { args ->
            if (args.containsKey("com.alsarex.kontakt.activity.WikiActivity.owner_id"))
                ownerId = args.getInt("com.alsarex.kontakt.activity.WikiActivity.owner_id")
            if (args.containsKey("com.alsarex.kontakt.activity.WikiActivity.title"))
                title = args.getString("com.alsarex.kontakt.activity.WikiActivity.title")
        }

        activity?.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(mToolbar)
                it.supportActionBar?.d(true)
                it.supportActionBar?.e(true)
            }
        }

        context?.let {
            val backgroundColor = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(backgroundColor)
        }

        if (!loaded)
            CommentRepository.getPages(ownerId, search = title, callback = object : VKApiCallback<VKApiPageResponse> {

                override fun success(result: VKApiPageResponse) {
                    // A null page, a null URL or an empty URL all fail this check and leave the
                    // WebView blank without showing any message.
                    if (result.page?.viewUrl?.isNotEmpty() == true) {
                        webView?.settings?.javaScriptEnabled = false
                        webView?.loadUrl(result.page?.viewUrl)

                        // The toolbar is set up again here so the page title from the response can
                        // be placed on it.
                        activity?.let {
                            if (it is AppCompatActivity) {
                                it.setSupportActionBar(mToolbar)
                                it.supportActionBar?.d(true)
                                it.supportActionBar?.e(true)
                                it.supportActionBar?.a(result.page?.title)
                            }
                        }

                        loaded = true

                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    // The callback can arrive after the fragment is detached, when context is
                    // null, so the toast is skipped then; a null error message falls back to the
                    // text Error.
                    if (context != null)
                        Toast.makeText(context, error.message ?: "Error", Toast.LENGTH_SHORT).show()
                }

            })

    }

}
