/*
 * On success, saves the account's push settings through PushSettingsUtil and then runs onReady. A
 * failure is ignored, so onReady does not run in that case.
 */
package api

import android.content.Context
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class PushSettingsCallback(private val context: Context, private val onReady: () -> Unit) : VKApiCallback<AccountPushSettings> {
    override fun success(result: AccountPushSettings) {
        PushSettingsUtil.saveSettings(context, result)
        onReady()
    }

    override fun fail(error: VKApiExecutionException) {
    }
}
