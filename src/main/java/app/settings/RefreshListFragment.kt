/*
 * Adds pull-to-refresh to the list of AbstractCommonFragment. onCreateView finds refreshContainer
 * in the base view and copies the base recyclerView into recyclerView2. onViewCreated and onResume
 * rely on that assignment, because refreshLayout is lateinit and would throw if read before it. A
 * pull calls refresh(), and reloadData tints the spinner.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.AbstractCommonFragment

abstract class RefreshListFragment<T> : AbstractCommonFragment<T>() {
    protected lateinit var refreshLayout: SwipeRefreshLayout
    protected lateinit var recyclerView2: RecyclerView

    private fun refreshData() {
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // The refresh spinner is cleared after the base onResume has run.
        refreshLayout.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshLayout.setOnRefreshListener { refreshData() }
    }

    /**
     * Clears the base isLoading flag and hides the spinner as soon as a load starts.
     */
    override fun onLoadStart() {
        isLoading = false
        refreshLayout.isRefreshing = false
    }

    override fun reloadData() {
        context?.let {
            val color = it.getSelectedColor()
            // The same color is passed three times, so every step of the spinner animation uses
            // one color.
            refreshLayout.setColorSchemeColors(color, color, color)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, parent, savedInstanceState)

        refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.refreshContainer) as SwipeRefreshLayout
        recyclerView2 = recyclerView

        return view
    }
}
