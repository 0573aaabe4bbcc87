/*
 * A ViewHolder that remembers the last object passed to setItem. item stays null until the first
 * call.
 */
package holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var boundItem: Any? = null

    val item: Any?
        get() = boundItem

    fun setItem(item: Any) {
        boundItem = item
    }
}
