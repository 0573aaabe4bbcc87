/*
 * Receives Firebase Cloud Messaging events: data messages go to PushDataHandler, and each new
 * token is registered with the VK push API along with the push settings serialized as JSON. If no
 * scoped push_settings preference is stored, the settings are first fetched from the server.
 * Registration then goes ahead whether that request succeeds or fails. onDestroy calls an
 * unregistration hook before the superclass teardown.
 */
package com.alsarex.kontakt.push

import android.util.Log
import com.alsarex.kontakt.model.AccountPushSettings
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.storage.PushDataHandler
import app.util.PrefsHelper
import com.alsarex.kontakt.vk.api.VkApi
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class VkFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "VkFirebaseMes...Service"
    }

    override fun onDestroy() {
        sendUnRegistrationToServer()
        super.onDestroy()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Notification-only messages carry an empty data map and are ignored here.
        if (remoteMessage.data.isNotEmpty()) {
            PushDataHandler.handle(applicationContext, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    /**
     * Builds a job targeting VkPushJobService under a fixed tag and hands it to the Google Play
     * driver.
     */
    private fun scheduleJob () {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val myJob = dispatcher.newJobBuilder()
                .setService(VkPushJobService::class.java)
                .setTag("com.alsarex.kontakt.VkPushJobService")
                .build()
        dispatcher.schedule(myJob)
    }

    private fun handleNow() {
        // Short lived task is done.
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
        // Reads settings from PushSettingsUtil at call time, so it sends whatever the fetch
        // callback saved just before calling it.
        fun registerDevice() {
            val applicationContext = this@VkFirebaseMessagingService.applicationContext
            val pushSettings = PushSettingsUtil.loadSettings(applicationContext).settings.toJSONObject().toString()
            VkApi.PushSettingsApi.registerDevice(token, pushSettings)
        }
        val pushSettings = PrefsHelper.getScopedString(this, "push_settings", "")
        // Registration waits until the network call returns; both callbacks end in registerDevice,
        // so a failed fetch still registers the token.
        if (pushSettings.isNullOrEmpty()) {
            VkApi.PushSettingsApi.getSettings(object : VKApiCallback<AccountPushSettings> {
                override fun success(account: AccountPushSettings) {
                    // Fetched settings are stored only when both messages and chat are enabled.
                    // Otherwise registerDevice sends whatever PushSettingsUtil already holds.
                    if (account.isEnableMessages && account.isEnableChat) {
                        val applicationContext = this@VkFirebaseMessagingService.applicationContext
                        PushSettingsUtil.saveSettings(applicationContext, account)
                    }
                    registerDevice()
                }

                override fun fail(error: VKApiExecutionException) {
                    registerDevice()
                }
            })
        } else {
            registerDevice()
        }
    }

    private fun sendUnRegistrationToServer() {
    }
}
