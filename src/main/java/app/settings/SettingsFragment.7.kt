package app.settings

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SessionsActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.vk.api.GroupsApi
import app.vk.api.VkAccountApi
import app.analytics.EventParams
import progress.LoadingDialog
import java.lang.ref.WeakReference
import app.kontakt.extensions.NavigationUtils
import app.kontakt.extensions.PushSettingsUtil
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import app.ui.CheckItemView
import app.ui.SettingsDividerView
import app.data.ColorSettings
import app.data.GroupSearch
import app.data.ProfileCache
import app.data.NotificationHelper
import app.data.FriendSectioner
import app.data.UnreadCounters
import app.data.MessageShareManager
import app.data.CityCache
import app.data.AccountCountersCache
import app.data.CountryCache
import app.data.PendingList
import app.data.CacheManager
import app.data.TokenStore
import app.data.SessionCache
import app.util.PrefsHelper

/**
 * Builds the settings screens into one MixedItemAdapter, each section as cards of views, and
 * performs logout.
 */
class SettingsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null
    private var progressDialog: LoadingDialog? = null
    private val newsfeedBanListClickListener: View.OnClickListener
    private val storiesBanListClickListener: View.OnClickListener
    private val showChatTextClickListener: View.OnClickListener
    private val onlyDialogNameClickListener: View.OnClickListener

    companion object {
        private const val TAG = "SettingsFragment"
    }

    private fun populateNewsfeedSettings() {
        val items = ArrayList<View>()
        val stories = ArrayList<View>()
        val newsfeed = ArrayList<View>()

        // Every populate method clears the shared adapter list first, so the screen shows only the
        // section just built.
        adapter?.items?.clear()

        context?.apply {
            val newsfeedBanListItem = TextActionView(this)
            // The adapter views receive only weak references. The fragment's fields keep the
            // listeners alive for as long as the fragment lives.
            newsfeedBanListItem.bind(resources.getString(R.string.newsfeed_banned), WeakReference(newsfeedBanListClickListener))
            items.add(newsfeedBanListItem)

            items.add(SettingsDividerView(this))

            val storiesBanListItem = TextActionView(this)
            storiesBanListItem.bind(resources.getString(R.string.stories_banned), WeakReference(storiesBanListClickListener))
            stories.add(storiesBanListItem)

            // A key that was never stored, or was removed on logout, reads as true, so the item is
            // shown by default.
            val titleNews = PrefsHelper.getScopedBoolean(applicationContext, "title_news", true)
            val newNewsItem = SwitcherView(this)
            newNewsItem.bindText(titleNews, resources.getString(R.string.title_news_news), NewsNotificationToggleListener(this))
            newsfeed.add(newNewsItem)

            newsfeed.add(SettingsDividerView(this))

            val titleStories = PrefsHelper.getScopedBoolean(applicationContext, "title_stories", true)
            val newStoriesItem = SwitcherView(this)
            newStoriesItem.bindText(titleStories, resources.getString(R.string.title_news_stories), StoriesNotificationToggleListener(this))
            newsfeed.add(newStoriesItem)

            newsfeed.add(SettingsDividerView(this))

            val titleMagazines = PrefsHelper.getScopedBoolean(applicationContext, "title_magazines", true)
            val newMagazinesItem = SwitcherView(this)
            newMagazinesItem.bindText(titleMagazines, resources.getString(R.string.title_news_magazines), MagazinesNotificationToggleListener(this))
            newsfeed.add(newMagazinesItem)

            newsfeed.add(SettingsDividerView(this))

            val titleRecommend = PrefsHelper.getScopedBoolean(applicationContext, "title_recommend", true)
            val newRecommendItem = SwitcherView(this)
            newRecommendItem.bindText(titleRecommend, resources.getString(R.string.title_news_recommendations), RecommendToggleListener(this))
            newsfeed.add(newRecommendItem)

            newsfeed.add(SettingsDividerView(this))

            val titleFriends = PrefsHelper.getScopedBoolean(applicationContext, "title_friends", true)
            val titleFriendsItem = SwitcherView(this)
            titleFriendsItem.bindText(titleFriends, resources.getString(R.string.title_news_friends), TitleFriendsToggleListener(this))
            newsfeed.add(titleFriendsItem)

            newsfeed.add(SettingsDividerView(this))

            val titleGroups = PrefsHelper.getScopedBoolean(applicationContext, "title_groups", true)
            val titleGroupsItem = SwitcherView(this)
            titleGroupsItem.bindText(titleGroups, resources.getString(R.string.groups), TitleGroupsToggleListener(this))
            newsfeed.add(titleGroupsItem)

            newsfeed.add(SettingsDividerView(this))

            val titlePhotos = PrefsHelper.getScopedBoolean(applicationContext, "title_photos", true)
            val titlePhotosItem = SwitcherView(this)
            titlePhotosItem.bindText(titlePhotos, resources.getString(R.string.title_news_photos), TitlePhotosToggleListener(this))
            newsfeed.add(titlePhotosItem)

            newsfeed.add(SettingsDividerView(this))

            val titleNewsfeeds = PrefsHelper.getScopedBoolean(applicationContext, "title_newsfeeds", true)
            val titleNewsfeedsItem = SwitcherView(this)
            titleNewsfeedsItem.bindText(titleNewsfeeds, resources.getString(R.string.title_news_feeds), TitleNewsfeedsToggleListener(this))
            newsfeed.add(titleNewsfeedsItem)
        }

        // Card order on screen: newsfeed ban list, stories ban list, the explanatory header, then
        // the switches for item types.
        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        adapter?.items?.add(MixedItemAdapter.CardItem(stories))
        adapter?.items?.add(MixedItemAdapter.HeaderItem(getString(R.string.settings_newsfeed_you_can_disable)))
        adapter?.items?.add(MixedItemAdapter.CardItem(newsfeed))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Fetches push settings from the API and caches them locally before rendering.
     */
    private fun loadPushSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                // The callback can arrive after the fragment is detached. The result is then
                // neither saved nor shown.
                context?.let {
                    PushSettingsUtil.saveSettings(it, result)
                    applyAccountSettings(result)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    // On failure, the last settings saved by PushSettingsUtil are shown, so the
                    // screen still reflects a stored state.
                    applyAccountSettings(PushSettingsUtil.loadSettings(it))
                    // The API message may be null, so it falls back to the generic error text.
                    Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Replaces the whole list with a single card holding the chat-text choice.
     */
    private fun populateNotificationSettings(settings: AccountPushSettings) {
        val switches = ArrayList<View>()

        adapter?.items?.clear()

        context?.apply {
            // The two check items always form an exclusive pair. Exactly one is checked, depending
            // on isEnableChatText.
            val cvNameText = settings.isEnableChatText
            val checkedName = CheckItemView(this)
            checkedName.bind(getString(R.string.settings_notification_name_text), cvNameText, WeakReference(showChatTextClickListener))
            val viewMode = CheckItemView(this)
            viewMode.bind(getString(R.string.settings_notification_only_name), !cvNameText, WeakReference(onlyDialogNameClickListener))
            switches.add(checkedName)
            switches.add(SettingsDividerView(this))
            switches.add(viewMode)
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(switches))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openFirstTabChooser(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "first_tab_chooser")
        }
    }

    private fun onDontMarkAsReadChanged(checked: Boolean) {
        UnreadCounters.setUnreadMentions(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "dont_mark_as_read", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openInputSettings(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "input")
        }
    }

    private fun onHideTypingChanged(checked: Boolean) {
        UnreadCounters.setUnreadGroupInvites(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "hide_typing", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openInterfaceSettings(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "interface")
        }
    }

    private fun onFastSendChanged(checked: Boolean) {
        UnreadCounters.setUnreadFriends(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "fast_send", checked)
        }
    }

    private fun onJoinGroupClick(view: View) {
        GroupsApi.joinGroup(175575947, callback = ApiResultToastCallback(this, view))
        APIManager.logEvent("SETTINGS.BTN_JOIN_GROUP.TAPPED", EventParams.empty())
    }

    private fun onFocusChatKeyboardChanged(checked: Boolean) {
        UnreadCounters.setUnreadChatInvites(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "focus_chat_keyboard", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openSessions(view: View) {
        startActivity(Intent(context, SessionsActivity::class.java))
    }

    private fun onNeedSuggestionsChanged(checked: Boolean) {
        UnreadCounters.setUnreadPolls(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(this, "need_suggestions", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun resetTheme(view: View) {
        context?.apply {
            PrefsHelper.putScopedBoolean(this, "darkTextColor", false)
        }
        UnreadCounters.setUnreadPhotos(0)
        showSection()
    }

    private fun onVibrateOnMessageChanged(checked: Boolean) {
        UnreadCounters.setUnreadReplies(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "vibrate_on_message_received", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLogoutClick(view: View) {
        progressDialog = LoadingDialog(context)
        progressDialog!!.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

        // The clearing runs on the main dispatcher, so it only starts after the dialog has been
        // shown. The dialog is dismissed inside clearAccountData before the login screen opens.
        CoroutineScope(Dispatchers.Main).launch {
            clearAccountData()
        }
    }

    /**
     * Wipes every per-account trace in this order: scoped prefs, in-memory caches, notifications,
     * session, long poll service, push registration, the constant-online alarm, the VK SDK
     * session, then the login screen. If the fragment is already detached, the steps that need a
     * context are skipped, but the in-memory caches and APIManager state are still cleared.
     */
    private fun clearAccountData() {
        context?.apply {
            PrefsHelper.removeScoped(this, "server_token")
            PrefsHelper.removeScoped(this, "paid_stickers_packs")
            PrefsHelper.removeScoped(this, "paid_templates_categories")
            // Removing the title_* keys makes the newsfeed switches fall back to their default of
            // true on the next login.
            PrefsHelper.removeScoped(this, "title_news")
            PrefsHelper.removeScoped(this, "title_magazines")
            PrefsHelper.removeScoped(this, "title_stories")
            PrefsHelper.removeScoped(this, "title_recommend")
            PrefsHelper.removeScoped(this, "title_photos")
            PrefsHelper.removeScoped(this, "title_friends")
            PrefsHelper.removeScoped(this, "title_groups")
            PrefsHelper.removeScoped(this, "title_newsfeeds")
            PrefsHelper.removeScoped(this, "stories_in_newsfeed")
            PrefsHelper.removeScoped(this, "dont_mark_as_read")
            PrefsHelper.removeScoped(this, "hide_typing")
            PrefsHelper.removeScoped(this, "fast_send")
            PrefsHelper.removeScoped(this, "be_offline")
            PrefsHelper.removeScoped(this, "disableIncognitoPopup")
            PrefsHelper.removeScoped(this, "disableOnlineAndPopup")
            PrefsHelper.removeScoped(this, "disableIncognitoToast")
            PrefsHelper.removeScoped(this, "msg_vibrate")
            PrefsHelper.removeScoped(this, "msg_sound")
            PrefsHelper.removeScoped(this, "msg_banners")
            PrefsHelper.removeScoped(this, "chat_vibrate")
            PrefsHelper.removeScoped(this, "chat_sound")
            PrefsHelper.removeScoped(this, "chat_banners")
            PrefsHelper.removeScoped(this, "generate_new_link")
            PrefsHelper.removeScoped(this, "theme")
            PrefsHelper.removeScoped(this, "wallpaper")
            PrefsHelper.removeScoped(this, "wallpaper_blur")
            PrefsHelper.removeScoped(this, "compressImages")
            PrefsHelper.removeScoped(this, "autoPlayGifs")
            PrefsHelper.removeScoped(this, "loadBlurredPhotos")
            PrefsHelper.removeScoped(this, "colored_links")
            PrefsHelper.removeScoped(this, "navigation_bar_colored")
            PrefsHelper.removeScoped(this, "translucent")
            PrefsHelper.removeScoped(this, "text_size")
            PrefsHelper.removeScoped(this, "selected_color")
            PrefsHelper.removeScoped(this, "selected_color_main")
            PrefsHelper.removeScoped(this, "selected_toolbar_color")
            PrefsHelper.removeScoped(this, "selected_toolbar_color_main")
            PrefsHelper.removeScoped(this, "selectedColor")
            PrefsHelper.removeScoped(this, "selectedColorMain")
            PrefsHelper.removeScoped(this, "selectedToolbarColor")
            PrefsHelper.removeScoped(this, "selectedToolbarColorMain")
            PrefsHelper.removeScoped(this, "wallpaper")
            PrefsHelper.removeScoped(this, "push_settings")
            PrefsHelper.removeScoped(this, "secureEntrance")
            PrefsHelper.removeScoped(this, "no_ads")
        }

        // Clear all cache data (local)
        MessageShareManager.clearPending()
        CityCache.getCities().clear()
        AccountCountersCache.clear()
        CountryCache.getCountries().clear()
        CountryCache.getPriorityCountries().clear()

        SessionCache.clear()

        PendingList.clearPending()

        FriendSectioner.clear()
        NotificationHelper.clearCaches()

        // In-memory state is cleared whether or not a context is still available.
        UnreadCounters.resetAll()

        ColorSettings.resetDefaults()

        GroupSearch.clearGroups()

        ProfileCache.clear()

        // Clear notifications
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Cancels every notification this app posted, so none from the old account remain after
        // logout.
        notificationManager?.cancelAll()

        // Clear cached user data and session
        APIManager.apply {
            // These files and the token are keyed by the current userId, so they must be removed
            // before userId is reset to 0 below.
            CacheManager.deleteCachedFile(context, "watching_users_friends", userId.toString())
            CacheManager.deleteCachedFile(context, "watching_list_active", userId.toString())
            TokenStore.removeToken(context, userId)
            userId = 0
            serverToken = ""
            settings = null
            clearSession()
        }

        // Clear long poll
        context?.applicationContext?.run {
            // The application context is used so the stop call does not depend on this fragment's
            // host activity.
            this.stopService(Intent(this, LongPollService::class.java))
        }

        VkAccountApi.unregisterDevice()

        // deleteInstanceId() blocks on network I/O and may not run on the main thread, so it runs
        // on its own thread. A failure is only logged and does not stop the logout.
        Thread {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }.start()


        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager != null) {
            // Android 12 (API 31) and later reject a PendingIntent without an explicit mutability
            // flag, so FLAG_IMMUTABLE is added only there. The intent target and request code 0
            // must match the ones used when the alarm was scheduled, or cancel() will not find it.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
            val intent = Intent(context, ConstantOnlineReceiver::class.java)
            val constantOnlinePendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            alarmManager.cancel(constantOnlinePendingIntent)
        }

        // Guarded so logout is only called when the SDK still holds a session.
        if (VK.isLoggedIn()) {
            VK.logout()
        }

        progressDialog?.dismiss()

        context?.apply {
            val buildIntent = Intent(applicationContext, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the login screen
            // cannot return to a signed-in screen.
            buildIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            this@SettingsFragment.startActivity(buildIntent)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openMessagesSettings(view: View) {
        context?.let {
            NavigationUtils.openSettingsPage(it, "messages")
        }
    }

}
