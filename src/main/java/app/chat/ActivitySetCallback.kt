/*
 * Handles the result of an action request for a chat fragment. Both outcomes clear its active
 * flag. Success also records the current time in milliseconds as the last-read value, and an error
 * with code 15 marks history complete.
 */
package app.chat

import android.util.Log
import api.APIManager
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ActivitySetCallback(private val chatFragment: ChatFragment) : APIManager.ActionCallback() {

    override fun onSuccess() {
        chatFragment.setActive(false)
        chatFragment.setLastReadId(System.currentTimeMillis())
    }

    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)
        chatFragment.setActive(false)
        Log.e("ChatFragment", error?.toString() ?: "error VKMessages.setActivity")
        if (error != null && error.code == 15)
            chatFragment.setHistoryComplete(true)
    }
}
