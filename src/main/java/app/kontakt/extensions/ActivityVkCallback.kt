package app.kontakt.extensions

import android.app.Activity
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ActivityVkCallback(private val activity: Activity) : VKApiCallback<Int> {
    override fun success(o: Int) {
        // Assumes the response is numeric; any other type throws ClassCastException here.
        showResult((o as Number).toInt())
    }

    override fun fail(error: VKApiExecutionException) {}

    fun showResult(resultId: Int) {
        activity.openChat(resultId)
    }
}
