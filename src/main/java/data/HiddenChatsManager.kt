package data

import android.content.Context
import app.data.MessageShareManager
import app.util.PrefsHelper

/**
 * Hidden chats of the chat list: the ids are kept by MessageShareManager; hiding is on once a PIN
 * code is stored.
 */
object HiddenChatsManager {
    private var pinSet = false
    private var changed = false

    val hiddenIds: List<Int>
        get() = MessageShareManager.getHiddenConversationIds()

    fun init(context: Context) {
        MessageShareManager.loadHiddenConversations(context)
        pinSet = !PrefsHelper.getScopedString(context, "hide_chat_pin").isNullOrEmpty()
    }

    fun isHidden(): Boolean = pinSet

    fun hideConversation(id: Int, context: Context) {
        MessageShareManager.hideConversation(id, context)
        pinSet = !PrefsHelper.getScopedString(context, "hide_chat_pin").isNullOrEmpty()
        changed = true
    }

    fun unhideConversation(id: Int, context: Context) {
        MessageShareManager.unhideConversation(id, context)
        changed = true
    }

    fun needsRefresh(): Boolean {
        val result = changed
        changed = false
        return result
    }
}
