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
    protected lateinit var recyclerView: ExoPlayerRecyclerView
    protected lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * The recycler is destroyed before the superclass call.
     */
    override fun onPause() {
        recyclerView.destroy()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        refreshLayout.isRefreshing = false
        recyclerView.setupPlayer()
        // Posted to the main looper so playback is updated after the current main-thread work
        // finishes rather than inline.
        Handler(Looper.getMainLooper()).post {
            recyclerView.updatePlayback()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // refreshLayout is assigned in onCreateView, which runs before this, so the listener can
        // be attached here.
        refreshLayout.setOnRefreshListener { refresh() }
    }

    override fun onLoadComplete() {
        super.onLoadComplete()
        Handler(Looper.getMainLooper()).post {
            recyclerView.updatePlayback()
        }
    }

    override fun onLoadStart() {
        setLoading(false)
        refreshLayout.isRefreshing = false
    }

    override fun reloadData() {
        context?.let {
            val color = it.getSelectedColor()
            this.refreshLayout.setColorSchemeColors(color, color, color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView = root.findViewById(rv.id)
        refreshLayout = root.findViewById(R.id.refreshContainer)
        return root
    }

    override fun onDestroy() {
        // recyclerView is only assigned once onCreateView has run. The guard lets this run when it
        // never did.
        if (::recyclerView.isInitialized)
            recyclerView.releasePlayer()
        super.onDestroy()
    }
}
