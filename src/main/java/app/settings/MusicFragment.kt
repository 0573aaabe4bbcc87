/*
 * Builds a screen with a toolbar and one button that opens, in WebViewActivity, a web page whose
 * address embeds APIManager.userId. onCreateView inflates the layout, wires the button, installs
 * the toolbar as the host's support action bar and then recolors the app bar. No state outlives
 * the view.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import api.APIManager
import app.kontakt.extensions.applyAppBarColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.WebViewActivity
import com.google.android.material.appbar.AppBarLayout

class MusicFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var playlistButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_music, container, false)

        toolbar = rootView.findViewById(R.id.toolbar)
        playlistButton = rootView.findViewById(R.id.myPlaylistButton)

        // The context is looked up when the click happens, so if the fragment is detached by then,
        // nothing opens.
        playlistButton.setOnClickListener {
            getContext()?.let {
                WebViewActivity.start(it, "https://m.vk.com/audios${APIManager.userId}?section=my", it.getString(R.string.music))
            }
        }

        (activity as? AppCompatActivity)?.let {
            // This block runs only when the host is an AppCompatActivity; any other host keeps its
            // own bar and gets no title.
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.setTitle(it.getString(R.string.music))
        }

        val appBarLayout = rootView.findViewById<AppBarLayout>(R.id.appbar)

        // When getContext() returns null, this setup is skipped and the app bar stays as inflated.
        getContext()?.let { context ->
            context.applyAppBarColor(appBarLayout, toolbar)
        }

        return rootView
    }
}
