/*
 * A single callback fired when a view is tapped, receiving that view.
 */
package ui.callback

import android.view.View

interface SimpleViewListener {
    fun onViewTap(view: View)
}
