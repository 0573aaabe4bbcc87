/*
 * Carries out logout once the account's stored records are gone. It removes the account-scoped
 * preferences, empties the in-memory caches and deletes the per-user cache files. It then resets
 * APIManager's session, stops background work and alarms, signs out of the VK SDK and opens
 * LoginActivity in a fresh task. LogOutClickListener builds it with itself and invokes it on the
 * main thread after UserDataClearTransaction has finished, and it reaches the fragment, its
 * context and its progress dialog through that listener. The order of steps matters where a later
 * step wipes something an earlier one reads, chiefly the user id.
 */
package com.alsarex.kontakt.fragment

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.alsarex.kontakt.LoginActivity
import api.APIManager
import app.vk.api.VkAccountApi
import app.data.UnreadCounters
import app.data.PendingList
import app.data.CityCache
import app.data.CountryCache
import app.data.MessageShareManager
import app.data.FriendSectioner
import app.data.NotificationHelper
import app.data.ConversationsCache
import app.data.GroupSearch
import app.data.CacheManager
import app.data.ProfileCache
import app.data.ColorSettings
import app.data.AccountCountersCache
import app.util.PrefsHelper
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.vk.api.sdk.VK

/**
 * Implemented as a Function0 so it can be invoked as a plain no-argument call. Each step re-reads
 * listener.fragment.context, so if the fragment has lost its context, every context-dependent step
 * is skipped while the context-free resets still run.
 */
class LogOutAction(private val listener: LogOutClickListener) : Function0<Unit> {

    override fun invoke() {
        // Keys are removed from the scoped preference store that PrefsHelper.putScopedBoolean also
        // writes to, so settings such as loadBlurredPhotos from the settings switch are among
        // those cleared here.
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "server_token") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "paid_stickers_packs") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "paid_vk_stickers_packs") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "paid_templates_categories") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_news") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_magazines") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_stories") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_recommend") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_photos") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_friends") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_groups") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "title_newsfeeds") }


        // Privacy and messaging switches are removed, so later reads fall back to whatever
        // defaults their readers supply.
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "stories_in_newsfeed") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "dont_mark_as_read") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "hide_typing") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "fast_send") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "be_offline") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "disableIncognitoPopup") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "disableOnlineAndPopup") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "disableIncognitoToast") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "msg_vibrate") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "msg_sound") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "msg_banners") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "chat_vibrate") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "chat_sound") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "chat_banners") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "generate_new_link") }

        // Appearance keys cover theme, wallpaper, colours and text size. Both snake_case and
        // camelCase colour keys are listed, so both spellings are removed.
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "theme") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "wallpaper") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "wallpaper_blur") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "compressImages") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "autoPlayGifs") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "loadBlurredPhotos") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "colored_links") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "navigation_bar_colored") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "translucent") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "text_size") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selected_color") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selected_color_main") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selected_toolbar_color") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selected_toolbar_color_main") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selectedColor") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selectedColorMain") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selectedToolbarColor") }
        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "selectedToolbarColorMain") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "wallpaper") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "push_settings") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "secureEntrance") }

        listener.fragment.context?.let { context -> PrefsHelper.removeScoped(context, "no_ads") }

        // In-memory singletons are emptied directly, without a context, so these resets happen
        // even when the fragment is detached.
        MessageShareManager.clearPending()
        CityCache.cities.clear()
        AccountCountersCache.clear()
        CountryCache.countries.clear()
        CountryCache.priorityCountries.clear()
        ConversationsCache.clear()
        PendingList.clearPending()
        FriendSectioner.clear()
        NotificationHelper.clearCaches()
        UnreadCounters.resetAll()
        ColorSettings.resetDefaults()
        GroupSearch.clearGroups()
        ProfileCache.clear()

        (listener.fragment.context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()

        // Both cache files are named by the current user id, so they must be deleted before
        // setUserId(0) below. Run afterwards, they would look up files under id 0.
        CacheManager.deleteCachedFile(listener.fragment.context, "watching_users_friends", APIManager.getUserId().toString())
        CacheManager.deleteCachedFile(listener.fragment.context, "watching_list_active", APIManager.getUserId().toString())

        // Clears the session held by APIManager. From here on getUserId no longer identifies the
        // logged-out account, so nothing after this line may rely on it.
        APIManager.setUserId(0)
        APIManager.serverToken = ""
        APIManager.settings = null
        APIManager.clearSession()

        // Stops LongPollService through the application context, which outlives the fragment.
        listener.fragment.context?.applicationContext?.let {
            it.stopService(Intent(it, LongPollService::class.java))
        }

        VkAccountApi.unregisterDevice()

        // InstanceIdDeleter runs on its own thread because invoke is called on the main thread and
        // must not block it.
        Thread(InstanceIdDeleter).start()

        (listener.fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let {
            // A PendingIntent for ConstantOnlineReceiver with request code 0 is rebuilt only so
            // AlarmManager.cancel can match any alarm set with an equal broadcast intent; this
            // code never sends it.
            val intent = Intent(listener.fragment.context, ConstantOnlineReceiver::class.java)
            val pending = PendingIntent.getBroadcast(listener.fragment.context, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT)
            it.cancel(pending)
        }

        // The VK SDK keeps its own login state apart from APIManager, so it is cleared separately
        // and only when the SDK reports a login.
        if (VK.isLoggedIn()) {
            VK.logout()
        }

        // Dismisses the LoadingDialog that LogOutClickListener.onClick showed before the database
        // clean-up started.
        listener.fragment.progressDialog?.dismiss()

        listener.fragment.context?.let {
            val intent = Intent(it.applicationContext, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK finishes every activity in the current task, so Back from
            // the login screen cannot return to the old account's settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
            listener.fragment.startActivity(intent)
        }
    }
}
