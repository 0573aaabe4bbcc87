/*
 * Base fragment that pairs a SwipyRefreshLayout with an ExoPlayerRecyclerView. onCreateView finds
 * both in the superclass's view, and pulls to refresh call refresh(). Load callbacks stop the
 * spinner and re-check playback, and onDestroyView releases the player. The lateinit fields must
 * be assigned in onCreateView before any other override uses them.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout

abstract class BaseRefreshFragment<T> : AbstractCommonFragment<T>() {

    protected lateinit var recyclerView: ExoPlayerRecyclerView
    protected lateinit var refreshLayout: SwipyRefreshLayout

    override fun onPause() {
        super.onPause()
        refreshLayout.setRefreshing(false)
        // Posted so playback updates after the current lifecycle callback returns.
        Handler(Looper.getMainLooper()).post { recyclerView.updatePlayback() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshLayout.setOnRefreshListener { refresh() }
    }

    override fun onLoadComplete() {
        super.onLoadComplete()
        Handler(Looper.getMainLooper()).post { recyclerView.updatePlayback() }
    }

    override fun onLoadStart() {
        // When a load starts, this hides both the loading state and the pull spinner.
        setLoading(false)
        refreshLayout.setRefreshing(false)
    }

    override fun reloadData() {
        context?.let {
            val color = it.getSelectedColor()
            // All three spinner slots use the selected colour.
            refreshLayout.setColorSchemeColors(color, color, color)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView = view.findViewById(rv.id)
        refreshLayout = view.findViewById(R.id.refreshContainer)
        return view
    }

    override fun onDestroyView() {
        // A lateinit field read before onCreateView assigns it would throw.
        if (this::recyclerView.isInitialized) recyclerView.releasePlayer()
        super.onDestroyView()
    }

}
