/*
 * Registers the device with the task's result as the token, along with the stored scoped
 * "push_settings" string, or "" when none is stored.
 */
package api

import android.content.Context
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import com.google.android.gms.tasks.Task

internal class PushTokenAction(private val task: Task<*>, private val context: Context) : () -> Unit {
    override fun invoke() {
        VkAccountApi.registerDevice(task.result as String?, PrefsHelper.getScopedString(context, "push_settings", "") ?: "")
    }
}
