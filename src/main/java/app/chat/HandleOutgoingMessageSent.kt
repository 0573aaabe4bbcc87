/*
 * Lays out a just-sent message as a view whose width is the screen width minus a side inset, but
 * only when the fragment has a context. It then resolves the message's authors through a Realm
 * opened for this call and closed at the end.
 */
package app.chat

import android.util.DisplayMetrics
import api.APIManager
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageAuthors
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message

internal fun ChatFragment.processSentMessage(message: Message) {
    val context = context
    if (context != null) {
        val i = AppUtils.floatDpiToPx(130f, context)
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Incoming messages with peerId at or above 2000000000 reserve 102dp. All others reserve
        // the horizontal margin times four plus one eighth of it, so a 16px margin gives 64 + 2 =
        // 66px.
        val right: Int = if (message.peerId >= 2000000000L && !message.isOut) {
            AppUtils.dpIntToPx(context, 102)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
        }

        message.addMessageView(context, displayMetrics.widthPixels - right, i)
    }

    // These collections start empty, are handed to resolveMessageAuthors and are not read again
    // here.
    val ids = ArrayList<Int>()
    val userIds = ArrayList<Int>()
    val authors = HashMap<Int, Message>()

    val realm = openDefaultRealm()
    realm.resolveMessageAuthors(message, ids, userIds, authors, APIManager.getUserId())
    if (!realm.isClosed) {
        realm.close()
    }
}
