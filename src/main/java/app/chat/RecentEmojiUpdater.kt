/*
 * Runs the fragment's emoji selection work on its IO context, and only after that returns posts an
 * UpdateRecentEmojiEvent on the default EventBus. It is invoked as an operator extension inside a
 * coroutine scope.
 */
package app.chat

import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class RecentEmojiUpdater(private val chatFragment: ChatFragment, private val emoji: String){
    suspend operator fun CoroutineScope.invoke(){
        withContext(chatFragment.getIoContext()) {
            chatFragment.emojiSelectCoroutine(emoji)
        }

        EventBus.getDefault().post(UpdateRecentEmojiEvent())
    }
}
