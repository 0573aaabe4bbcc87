/*
 * Receives Firebase push events for the app: a new token is registered with the VK account API,
 * and any message carrying data is handed to PushEventRouter. Registration uses push settings
 * stored in scoped preferences when present; otherwise it fetches them from VK first, saves a
 * non-null result, and registers either way.
 */
package com.alsarex.kontakt.services

import android.util.Log

import app.util.PrefsHelper

import com.alsarex.kontakt.model.AccountPushSettings
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import app.data.PushEventRouter

import app.kontakt.extensions.PushSettingsUtil

import app.vk.api.VkAccountApi

class VkFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Messages with an empty data payload are ignored.
        if (data.isNotEmpty()) {
            PushEventRouter.route(applicationContext, data)
        }
    }

    override fun onDestroy() {
        sendUnRegistrationToServer()
        super.onDestroy()
    }


    private fun sendRegistrationToServer(token: String) {
        val pushSettingsJson: CharSequence? = PrefsHelper.getScopedString(this, "push_settings", "")

        // Loads settings at call time, so settings saved in the fetch callback just before are the
        // ones sent.
        fun registerDevice() {
            val settings = PushSettingsUtil.loadSettings(applicationContext).settings.toJSONObject()
            VkAccountApi.registerDevice(token, settings.toString())
        }
         // Settings are fetched from VK only when nothing is stored locally.
         if (pushSettingsJson.isNullOrEmpty()) {
             VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings?> {
                 override fun success(result: AccountPushSettings?) {
                     // The fetched settings are saved whenever they are returned. Otherwise
                     // registration uses the locally loaded defaults.
                     if (result != null)
                        PushSettingsUtil.saveSettings(applicationContext, result)
                     registerDevice()
                 }
                 // A failed fetch still registers the device, using the locally loaded settings.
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

    companion object {

        private const val TAG = "VkFirebaseMes...Service"
    }
}
