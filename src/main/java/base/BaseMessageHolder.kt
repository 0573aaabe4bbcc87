package base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.model.Message

/**
 * Holder of one message row; keeps the bound message so the list can read it back.
 */
open class BaseMessageHolder(v: View) : RecyclerView.ViewHolder(v) {

    private var boundMessage: Message? = null

    val message: Message?
        get() = boundMessage

    open fun setMessage(message: Message?) {
        boundMessage = message
    }

    fun bindCommon(message: Message) {
        setMessage(message)
    }
}
