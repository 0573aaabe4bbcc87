/*
 * Adds a swipe-to-refresh layout and a player recycler view on top of the common fragment. Both
 * are looked up in the view that the superclass builds in onCreateView. The player is set up on
 * resume and destroyed on pause. A playback update is posted to the main thread after each resume
 * and after each completed load. The refresh spinner is hidden when a load starts and recolored in
 * reloadData.
 */
package app.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.AbstractCommonFragment
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView

import app.kontakt.extensions.getSelectedColor

abstract class BaseRecyclerFragment<T> : AbstractCommonFragment<T>() {
    protected lateinit var playerRecyclerView: ExoPlayerRecyclerView
    protected lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * The player is torn down before the superclass pause runs. onResume sets it up again.
     */
    override fun onPause() {
        playerRecyclerView.destroy()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        refreshLayout.isRefreshing = false
        playerRecyclerView.setupPlayer()
        // Posting runs the playback update on a later turn of the main message loop, after this
        // resume callback has returned.
        Handler(Looper.getMainLooper()).post {
            playerRecyclerView.updatePlayback()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // refreshLayout is bound in onCreateView, which runs before this method, so it is
        // initialized here.
        refreshLayout.setOnRefreshListener { refresh() }
    }

    override fun onLoadComplete() {
        super.onLoadComplete()
        Handler(Looper.getMainLooper()).post {
            playerRecyclerView.updatePlayback()
        }
    }

    /**
     * Does not call the superclass version. It clears the loading flag and hides any running
     * refresh spinner.
     */
    override fun onLoadStart() {
        isLoading = false
        refreshLayout.isRefreshing = false
    }

    override fun reloadData() {
        context?.let {
            val color = it.getSelectedColor()
            // The same selected color is passed three times, so the spinner shows a single color.
            this.refreshLayout.setColorSchemeColors(color, color, color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)!!
        // The recycler is found by the id of the superclass's recyclerView. A missing view fails
        // at the !!, and a view of another type fails the cast.
        playerRecyclerView = root.findViewById(recyclerView.id)!!
        refreshLayout = root.findViewById(R.id.refreshContainer)!!
        return root
    }

    override fun onDestroy() {
        // playerRecyclerView is only assigned once onCreateView has run. The guard lets this run when
        // it never did.
        if (::playerRecyclerView.isInitialized)
            playerRecyclerView.releasePlayer()
        super.onDestroy()
    }
}
