/*
 * Opens the VK web-view login for the requested scopes, using the app id from integer resources
 * and request code 282.
 */
package api

import android.app.Activity
import com.alsarex.kontakt.R
import com.vk.api.sdk.auth.VKAuthParams
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.ui.VKWebViewAuthActivity

object VkAuthHelper {
	/**
	 * Запуск авторизации.
	 */
	fun startAuth(activity: Activity, scopes: Collection<VKScope>) {
		val vkAppId = activity.resources.getInteger(R.integer.com_vk_sdk_AppId)
		val vkAuthParams = VKAuthParams(vkAppId, scope = scopes)
		VKWebViewAuthActivity.startForAuth(activity, vkAuthParams, 282)
	}
}
