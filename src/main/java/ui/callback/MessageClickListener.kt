/*
 * Being a fun interface, this single message-click handler can be given as a lambda.
 */
package ui.callback

import android.view.View
import com.alsarex.kontakt.model.Message

fun interface MessageClickListener {
    fun onMessageClick(view: View, message: Message)

}
