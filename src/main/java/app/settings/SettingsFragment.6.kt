package app.settings

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.isDontMarkAsReadEnabled
import app.kontakt.extensions.isFastSendEnabled
import app.kontakt.extensions.isFocusChatKeyboard
import app.kontakt.extensions.isHideTyping
import app.kontakt.extensions.isUnsupportedFeature
import app.kontakt.extensions.isVibrateOnMessageEnabled
import app.ui.IconTextView2
import app.ui.LogoutButton
import app.ui.SettingsDividerView
import app.ui.SwitchBetweenView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import core.CommentFooterView
import billing.FeatureFlags
import java.lang.ref.WeakReference

/**
 * Renders the settings and message-settings screens as cards in one RecyclerView through
 * MixedItemAdapter. Each rebuild replaces the whole item list. Rows receive their click listeners
 * only as WeakReference, so these fields are what keep the listeners reachable while the fragment
 * lives.
 */
class SettingsFragment : Fragment() {

    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null

    /**
     * Every listener must be assigned before either rebuild method runs. Reading an unassigned
     * lateinit field inside WeakReference(...) throws UninitializedPropertyAccessException.
     */
    private lateinit var exitListener: View.OnClickListener
    private lateinit var shareAppLinkClickListener: View.OnClickListener
    private lateinit var disableAdsListener: View.OnClickListener
    private lateinit var clearCacheListener: View.OnClickListener
    private lateinit var chooserListener: View.OnClickListener
    private lateinit var messagesListener: View.OnClickListener
    private lateinit var changePhoneClickListener: View.OnClickListener
    private lateinit var dontMarkAsReadSwitchListener: View.OnClickListener
    private lateinit var hideTypingSwitchListener: View.OnClickListener
    private lateinit var fastSendSwitchListener: View.OnClickListener
    private lateinit var focusKeyboardSwitchListener: View.OnClickListener
    private lateinit var multiAccountListener: View.OnClickListener
    private lateinit var fontClickListener: View.OnClickListener
    private lateinit var accountClickListener: View.OnClickListener
    private lateinit var chatVibrateClickListener: View.OnClickListener
    private lateinit var reminderClickListener: View.OnClickListener
    private lateinit var chatBannersClickListener: View.OnClickListener
    private lateinit var filterClickListener: View.OnClickListener
    private lateinit var languageListener: View.OnClickListener
    private lateinit var dataClickListener: View.OnClickListener
    private lateinit var aboutClickListener: View.OnClickListener
    private lateinit var ecoListener: View.OnClickListener
    private lateinit var shareAppClickListener: View.OnClickListener
    private lateinit var joinListener: View.OnClickListener
    private lateinit var helpClickListener: View.OnClickListener
    private lateinit var cacheClickListener: View.OnClickListener
    private lateinit var aboutListener: View.OnClickListener
    private lateinit var anotherAppsListener: View.OnClickListener
    private lateinit var lightTextColorListener: View.OnClickListener
    private lateinit var darkTextColorListener: View.OnClickListener

    /**
     * v.tag must hold an Int; any other tag, null included, makes the cast throw. With no context
     * attached the click is ignored and nothing is stored.
     */
    private fun onWelcomeSectionClick(v: View) {
        context?.let {
            PrefsHelper.putScopedInt(it.applicationContext, "welcome_section", v.tag as Int)
            showSection()
        }
    }

    private fun rebuildSettingsList() {
        // The suffix is appended with a single space only when it is non-empty, so the label never
        // ends in a stray space. For example, suffix "X" gives "<label> X" and an empty suffix
        // gives "<label>". Fragment.getString needs an attached fragment, so this method must only
        // run while attached.
        val advSupport = getString(R.string.settings_adv_disable) + if (CommentFooterView.suffix().isNotEmpty()) " " + CommentFooterView.suffix() else ""

        val mainGroup = mutableListOf<Any>()
        val notificationsGroup = mutableListOf<Any>()
        val shareGroup = mutableListOf<Any>()
        val supportGroup = mutableListOf<Any>()
        val advGroup = mutableListOf<Any>()
        val aboutGroup = mutableListOf<Any>()
        val cacheGroup = mutableListOf<Any>()
        val exitGroup = mutableListOf<Any>()

        // The list is cleared before refilling so that repeated rebuilds do not stack duplicate
        // cards. With a null adapter, this and every later add do nothing.
        adapter?.items?.clear()

        // With no context the groups stay empty, and the cards added below are then empty.
        context?.let { c ->
            val accountsListItem = IconTextView2(c)
            accountsListItem.setContent(R.drawable.outline_supervisor_account_24, c.getString(R.string.settings_multiaccount), true, listener = WeakReference(multiAccountListener))
            mainGroup.add(accountsListItem)

            // Dividers go only between rows, never after the last row of a group. Keep this
            // pattern when adding or removing rows.
            mainGroup.add(SettingsDividerView(c))

            val devicesItem = IconTextView2(c)
            devicesItem.setContent(R.drawable.outline_devices_24, c.getString(R.string.settings_sessions), true, listener = WeakReference(fontClickListener))
            mainGroup.add(devicesItem)

            mainGroup.add(SettingsDividerView(c))

            val newsfeedItem = IconTextView2(c)
            newsfeedItem.setContent(R.drawable.outline_chat_white_24, c.getString(R.string.settings_newsfeed), true, listener = WeakReference(chooserListener))
            mainGroup.add(newsfeedItem)

            mainGroup.add(SettingsDividerView(c))

            val messagesItem = IconTextView2(c)
            messagesItem.setContent(R.drawable.outline_email_white_24, c.getString(R.string.settings_messages), true, listener = WeakReference(messagesListener))
            mainGroup.add(messagesItem)

            mainGroup.add(SettingsDividerView(c))

            val privacyItem = IconTextView2(c)
            privacyItem.setContent(R.drawable.ic_lock_outline_black_24dp, c.getString(R.string.settings_privacy), true, listener = WeakReference(accountClickListener))
            mainGroup.add(privacyItem)

            mainGroup.add(SettingsDividerView(c))

            val securityItem = IconTextView2(c)
            securityItem.setContent(R.drawable.outline_security_24, c.getString(R.string.settings_security), true, listener = WeakReference(chatVibrateClickListener))
            mainGroup.add(securityItem)

            mainGroup.add(SettingsDividerView(c))

            val colorsItem = IconTextView2(c)
            colorsItem.setContent(R.drawable.outline_palette_24, c.getString(R.string.settings_theme), true, listener = WeakReference(reminderClickListener))
            mainGroup.add(colorsItem)

            mainGroup.add(SettingsDividerView(c))

            val interfaceItem = IconTextView2(c)
            interfaceItem.setContent(R.drawable.ic_filter_1_24dp, c.getString(R.string.settings_interface), true, listener = WeakReference(chatBannersClickListener))
            mainGroup.add(interfaceItem)

            mainGroup.add(SettingsDividerView(c))

            val inputItem = IconTextView2(c)
            inputItem.setContent(R.drawable.ic_keyboard_outline_24, R.string.title_input_settings, true, listener = WeakReference(filterClickListener))
            mainGroup.add(inputItem)

            mainGroup.add(SettingsDividerView(c))

            val languageItem = IconTextView2(c)
            languageItem.setContent(R.drawable.ic_outline_translate_24, c.getString(R.string.settings_language_selection), true, listener = WeakReference(languageListener))
            mainGroup.add(languageItem)

            val dataStorageItem = IconTextView2(c)
            dataStorageItem.setContent(R.drawable.outline_notifications_active_24, c.getString(R.string.settings_notifications), true, listener = WeakReference(dataClickListener))
            notificationsGroup.add(dataStorageItem)

            notificationsGroup.add(SettingsDividerView(c))

            val onlineItem = IconTextView2(c)
            onlineItem.setContent(R.drawable.outline_visibility_white_24, c.getString(R.string.settings_offline), true, listener = WeakReference(aboutClickListener))
            notificationsGroup.add(onlineItem)

            notificationsGroup.add(SettingsDividerView(c))

            val ecoItem = IconTextView2(c)
            ecoItem.setContent(R.drawable.outline_signal_wifi_1_bar_24, c.getString(R.string.settings_eco), true, listener = WeakReference(ecoListener))
            notificationsGroup.add(ecoItem)

            val rateAppItem = IconTextView2(c)
            rateAppItem.setContent(R.drawable.outline_thumb_up_24, c.getString(R.string.settings_star_app), listener = WeakReference(shareAppLinkClickListener))
            shareGroup.add(rateAppItem)

            shareGroup.add(SettingsDividerView(c))

            val shareAppItem = IconTextView2(c)
            shareAppItem.setContent(R.drawable.outline_share_24, c.getString(R.string.settings_share), listener = WeakReference(shareAppClickListener))
            shareGroup.add(shareAppItem)

            shareGroup.add(SettingsDividerView(c))

            val humanComItem = IconTextView2(c)
            humanComItem.setContent(R.drawable.outline_group_white_24, c.getString(R.string.settings_join), listener = WeakReference(joinListener))
            shareGroup.add(humanComItem)

            val supportAppItem = IconTextView2(c)
            supportAppItem.setContent(R.drawable.outline_contact_support_24, c.getString(R.string.settings_support_app), listener = WeakReference(helpClickListener))
            supportGroup.add(supportAppItem)

            supportGroup.add(SettingsDividerView(c))

            val donateDevItem = IconTextView2(c)
            donateDevItem.setContent(R.drawable.outline_monetization_on_24, c.getString(R.string.settings_donate_dev), listener = WeakReference(cacheClickListener))
            supportGroup.add(donateDevItem)

            // This condition must match the one guarding the card below. Otherwise the row is
            // built without being shown, or an empty card appears.
            if (!c.isUnsupportedFeature && !FeatureFlags.isAdFree()) {
                val disableAdvertisingItem = IconTextView2(c)
                disableAdvertisingItem.setContent(R.drawable.outline_cancel_presentation_black_24, advSupport, listener = WeakReference(disableAdsListener))
                advGroup.add(disableAdvertisingItem)
            }

            val aboutAppItem = IconTextView2(c)
            aboutAppItem.setContent(R.drawable.ic_info_outline_24dp, c.getString(R.string.settings_about), true, listener = WeakReference(aboutListener))
            aboutGroup.add(aboutAppItem)

            aboutGroup.add(SettingsDividerView(c))

            val anotherAppsItem = IconTextView2(c)
            anotherAppsItem.setContent(R.drawable.outline_store_24, c.getString(R.string.settings_another_apps), true, listener = WeakReference(anotherAppsListener))
            aboutGroup.add(anotherAppsItem)

            val clearCacheItem = TextActionView(c)
            clearCacheItem.bind(c.getString(R.string.settings_clear_cache), WeakReference(clearCacheListener))
            cacheGroup.add(clearCacheItem)

            val exitItem = LogoutButton(c)
            exitItem.bindText(c.getString(R.string.settings_exit), WeakReference(exitListener))
            exitGroup.add(exitItem)
        }


        // The order of these adds is the order of the cards on screen.
        adapter?.items?.add(MixedItemAdapter.CardItem(mainGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(notificationsGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(shareGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(supportGroup))

        // A null context counts as false here, so the ad card is skipped. When this holds,
        // advGroup was filled above, so the card is never empty.
        if (context?.let { !it.isUnsupportedFeature } == true && !FeatureFlags.isAdFree()) {
            adapter?.items?.add(MixedItemAdapter.CardItem(advGroup))
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(aboutGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(cacheGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(exitGroup))

        // The whole list was replaced, so a full refresh is used rather than per-item
        // notifications. mRecyclerView must already be initialised.
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Each switch is bound to the stored value read at rebuild time, and its change goes to the
     * matching handler on this fragment. Rebuild after those values change elsewhere, or the
     * switches show stale state.
     */
    private fun rebuildMessagesList() {
        val appGroup = mutableListOf<Any>()
        val markAsReadGroup = mutableListOf<Any>()
        val typingGroup = mutableListOf<Any>()
        val fastSendGroup1 = mutableListOf<Any>()
        val fastSendGroup2 = mutableListOf<Any>()
        val suggestionsGroup = mutableListOf<Any>()
        val hapticFeedSendGroup = mutableListOf<Any>()
        val textColorGroup = mutableListOf<Any>()

        adapter?.items?.clear()

        context?.let { c ->
            val wallpaperItem = TextActionView(c)
            wallpaperItem.bind(c.getString(R.string.settings_messages_wallpaper), WeakReference(changePhoneClickListener))
            appGroup.add(wallpaperItem)

            // The preference flags are read through the application context.
            val dontMarkAsReadChecked = c.applicationContext.isDontMarkAsReadEnabled
            val dontMarkAsReadItem = SwitcherView(c)
            dontMarkAsReadItem.bindTextRes(dontMarkAsReadChecked, R.string.settings_dont_mark_as_read, ::onDontMarkAsReadChanged)
            markAsReadGroup.add(dontMarkAsReadItem)

            val hideTypingChecked = c.applicationContext.isHideTyping
            val hideTypingItem = SwitcherView(c)
            hideTypingItem.bindTextRes(hideTypingChecked, R.string.settings_hide_typing, ::onHideTypingChanged)
            typingGroup.add(hideTypingItem)

            val fastSendChecked = c.applicationContext.isFastSendEnabled
            val fastSendItem1 = SwitcherView(c)
            fastSendItem1.bindTextRes(fastSendChecked, R.string.settings_fast_send, ::onFastSendChanged)
            fastSendGroup1.add(fastSendItem1)

            val focusKeyboardChecked = c.applicationContext.isFocusChatKeyboard
            val focusKeyboardItem = SwitcherView(c)
            focusKeyboardItem.bindTextRes(focusKeyboardChecked, R.string.settings_focus_chat_keyboard, ::onFocusChatKeyboardChanged)
            fastSendGroup2.add(focusKeyboardItem)

            // A missing "need_suggestions" preference reads as true, so suggestions start enabled.
            val needSuggestions = PrefsHelper.getScopedBoolean(c.applicationContext, "need_suggestions", true)
            val suggestionsItem = SwitcherView(c)
            suggestionsItem.bindTextRes(needSuggestions, R.string.settings_stickers_suggestion, ::onNeedSuggestionsChanged)
            suggestionsGroup.add(suggestionsItem)

            val vibrateOnMessageChecked = c.applicationContext.isVibrateOnMessageEnabled
            val vibrateItem = SwitcherView(c)
            vibrateItem.bindTextRes(vibrateOnMessageChecked, R.string.settings_vibrate_on_received_message, ::onVibrateOnMessageChanged)
            hapticFeedSendGroup.add(vibrateItem)

            // The stored flag picks which of the two options starts selected. The labels and
            // listeners are passed in the same light-then-dark order, so swapping one pair without
            // the other would mismatch them.
            val isDarkTextColor = c.isDarkTextColor
            val textColorItem = SwitchBetweenView(c)
            textColorItem.bind(c.getString(R.string.settings_msg_out_text_color), isDarkTextColor, c.getString(R.string.settings_text_color_light), c.getString(R.string.settings_text_color_dark), WeakReference(lightTextColorListener), WeakReference(darkTextColorListener))
            textColorGroup.add(textColorItem)
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(appGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(markAsReadGroup))
        // Each CommentItem comes directly after the card it explains. Keep each pair adjacent when
        // reordering.
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_mark_as_read_detail)))
        adapter?.items?.add(MixedItemAdapter.CardItem(typingGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_typing_detail)))

        adapter?.items?.add(MixedItemAdapter.CardItem(fastSendGroup1))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_typing_enter)))

        // This card has no explanatory comment after it, unlike the fast-send card above.
        adapter?.items?.add(MixedItemAdapter.CardItem(fastSendGroup2))
        adapter?.items?.add(MixedItemAdapter.CardItem(suggestionsGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_stickers_suggestion_detail)))
        adapter?.items?.add(MixedItemAdapter.CardItem(hapticFeedSendGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(textColorGroup))

        // As in rebuildSettingsList, this is a full refresh after replacing every item.
        mRecyclerView.adapter?.notifyDataSetChanged()
    }
}
