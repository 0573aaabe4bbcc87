package app.settings

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.UnreadCounters
import app.ui.CheckItemView
import app.ui.CheckItemView2
import app.ui.SettingsDividerView
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.WebViewActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.ArrayList

class SettingsFragment : Fragment() {

    /**
     * Each key names one screen of this fragment; showSection() matches currentSection against
     * these keys, and any unmatched key, including SECTION_MAIN_KEY, builds the main list.
     */
    companion object {
        private val SECTION_MAIN_KEY: String = "main"
        private val SECTION_BACK_ARROW: String = "back_arrow_behaviour"
        private val SECTION_ICON_CHOOSE: String = "icon_choose"
        private val SECTION_FIRST_TAB_CHOOSER: String = "first_tab_chooser"

        private val SECTION_SECURITY_KEY: String = "security"
        private val SECTION_SECURITY_PIN: String = "security_pin"
        private val SECTION_NOTIFICATIONS_KEY: String = "notifications"
        private val SECTION_MULTICHAT_KEY: String = "notifications_multichat"
        private val SECTION_CHAT_TEXT_KEY: String = "notifications_chat_text"
        private val SECTION_MESSAGE_TEXT_KEY: String = "notifications_msg_text"
        private val SECTION_NEWSFEED_SETTINGS_KEY: String = "newsfeed"
        private val SECTION_MESSAGES_SETTINGS_KEY: String = "notifications_messages"
        private val SECTION_DONATE_KEY: String = "donates"
        private val SECTION_ABOUT: String = "about"

        private val SECTION_ECO: String = "eco"
        private val SECTION_OFFLINE: String = "offline"
        private val SECTION_INPUT: String = "input"
        private val SECTION_INTERFACE: String = "interface"
        private val SECTION_LANGUAGE_KEY: String = "language_selection"
        private val SECTION_THEME_KEY: String = "theme"

        private val SECTION_OTHER_APPS: String = "other_apps"

        private val SECTION_MESSAGES_KEY: String = "messages"
        private val SECTION_WALLPAPER_KEY: String = "wallpaper"
        private val SECTION_AUTO_LOCK: String = "autolock_tab_chooser"

        /**
         * The flag goes to two places: UnreadCounters gets it as 1 or 0, and scoped prefs get it
         * as a Boolean. Both writes are needed to keep them in step.
         */
        private fun saveAutoPlayGifs(context: Context, value: Boolean) {
            UnreadCounters.setAutoPlayGifs(if (value) 1 else 0)
            PrefsHelper.putScopedBoolean(context.applicationContext, "autoPlayGifs", value)
        }

        private fun saveLoadBlurredPhotos(context: Context, value: Boolean) {
            UnreadCounters.setLoadBlurredPhotos(if (value) 1 else 0)
            PrefsHelper.putScopedBoolean(context.applicationContext, "loadBlurredPhotos", value)
        }

        /**
         * Each click creates a new Main-dispatcher scope, so the coroutine is not cancelled when
         * the fragment goes away.
         */
        private fun onSyncClick(fragment: SettingsFragment, view: View) {
            CoroutineScope(Dispatchers.Main).launch(block = ClearCacheCoroutine(fragment))
        }

        /**
         * The counter is set and the screen redrawn even when the fragment is detached; only the
         * pref write needs a context.
         */
        private fun onDarkTextClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                PrefsHelper.putScopedBoolean(fragment.context!!, "darkTextColor", true)
            }
            UnreadCounters.setUnreadPhotos(1)
            fragment.showSection()
        }

        /**
         * UnreadCounters is updated even without a context, so the stored pref can lag behind it
         * while the fragment is detached.
         */
        private fun saveNeedSuggestions(fragment: SettingsFragment, value: Boolean) {
            UnreadCounters.setUnreadPolls(if (value) 1 else 0)
            if (fragment.context != null) {
                PrefsHelper.putScopedBoolean(fragment.context!!, "need_suggestions", value)
            }
        }

        /**
         * Does nothing when "day" is already stored (also the default). Otherwise it stores it and
         * restarts the activity from its own intent.
         */
        private fun onDayThemeClick(fragment: SettingsFragment, v: View) {
            if (fragment.context != null) {
                val currentTheme = PrefsHelper.getScopedString(fragment.context!!.applicationContext, "theme", "day")
                if (currentTheme != "day") {
                    PrefsHelper.putScopedString(fragment.context!!.applicationContext, "theme", "day")
                    if (fragment.activity != null) {
                        fragment.activity!!.finish()
                        fragment.startActivity(fragment.activity!!.intent)
                    }
                }
            }
        }

        /**
         * Both the page and the toast need a context, so a detached fragment ignores the click.
         */
        private fun onDeleteAccountClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                WebViewActivity.start(fragment.context!!, "https://m.vk.com/settings?act=deactivate",
                        fragment.getString(R.string.multiaccount_delete))
                Toast.makeText(fragment.context!!, R.string.browser_option, Toast.LENGTH_SHORT).show()
            }
        }

        private fun onRefreshSectionClick(fragment: SettingsFragment, view: View) {
            fragment.purchase(1)
        }
    }

    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null
    /**
     * Starts on the main screen; listeners read this to decide what a click means.
     */
    private var currentSection: String = SECTION_MAIN_KEY

    /**
     * Requires the host activity to be an AppCompatActivity; the cast throws otherwise. Each
     * branch fills the adapter first, then sets the toolbar title.
     */
    private fun showSection() {
        // Check if adapter is set
        if (mRecyclerView.adapter == null) {
            mRecyclerView.adapter = adapter
        }

        // Check if layout manager is set
        if (mRecyclerView.layoutManager == null) {
            mRecyclerView.layoutManager = LinearLayoutManager(context)
        }

        // Populate section, then set the toolbar title
        when (currentSection) {
            SECTION_ABOUT -> {
                buildAboutList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_about)
            }
            SECTION_AUTO_LOCK -> {
                populateAutoLock()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.autolock_text)
            }
            SECTION_INPUT -> {
                populateInputSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.setTitle(R.string.title_input_settings)
            }
            SECTION_BACK_ARROW -> {
                populateBackArrow()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.title_back_arrow_behaviour)
            }
            SECTION_NOTIFICATIONS_KEY -> {
                populateNotificationSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notifications)
            }
            SECTION_DONATE_KEY -> {
                populateDonate()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_donate_dev)
            }
            SECTION_ECO -> {
                populateEcoSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_eco)
            }
            SECTION_FIRST_TAB_CHOOSER -> {
                populateWelcomeSections()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_first_tab_chooser)
            }
            SECTION_ICON_CHOOSE -> {
                populateIconColors()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_icon_choose)
            }
            SECTION_INTERFACE -> {
                populateInterfaceSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_interface)
            }
            SECTION_LANGUAGE_KEY -> {
                populateLanguageList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_language_selection)
            }
            SECTION_MESSAGES_KEY -> {
                rebuildMessagesList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_messages)
            }
            SECTION_MESSAGES_SETTINGS_KEY -> {
                loadMessagesSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.title_messages)
            }
            SECTION_MULTICHAT_KEY -> {
                loadMultichatSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_dialogs)
            }
            SECTION_OFFLINE -> {
                populateOfflineSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_offline)
            }
            SECTION_OTHER_APPS -> {
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_another_apps)
            }
            SECTION_NEWSFEED_SETTINGS_KEY -> {
                populateNewsfeedSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_newsfeed)
            }
            SECTION_CHAT_TEXT_KEY -> {
                loadChatNotificationText()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notification_multichats_text)
            }
            SECTION_MESSAGE_TEXT_KEY -> {
                loadMessageNotificationText()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notification_text)
            }
            SECTION_SECURITY_KEY -> {
                populateSecuritySettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_security)
            }
            SECTION_SECURITY_PIN -> {
                populatePinSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_pin)
            }
            SECTION_THEME_KEY -> {
                populateThemeItems()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_theme)
            }
            SECTION_WALLPAPER_KEY -> {
                populateWallpaperItems()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_messages_wallpaper)
            }
            else -> {
                // Reached for SECTION_MAIN_KEY and for any key that has no branch above.
                rebuildSettingsList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings)
            }
        }
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // Request code 101 identifies this pick in the result callback. A detached fragment gets
        // an empty chooser title.
        startActivityForResult(Intent.createChooser(intent, context?.getString(R.string.choose_an_app) ?: ""), 101)
    }

    /**
     * Runs even when context is null: the list is then cleared and an empty card is added.
     */
    private fun populateWelcomeSections() {
        val items = ArrayList<Any>()
        adapter?.items?.clear()
        context?.let { context ->
            val welcomeSections = intArrayOf(
                    R.string.title_news_news,
                    R.string.title_answers,
                    R.string.title_messages,
                    R.string.title_friends,
                    R.string.title_profile)
            // Stored value is a position in welcomeSections; 0 (news) is the default.
            val welcomeSection = PrefsHelper.getScopedInt(context.applicationContext, "welcome_section", 0)
            for (section in welcomeSections) {
                val item = CheckItemView(context)
                // The tag carries the index that languageClickListener parses when this section is
                // active. indexOf returns the first match, so the entries must stay distinct.
                item.tag = welcomeSections.indexOf(section)
                item.bind(getString(section), welcomeSections.indexOf(section) == welcomeSection, WeakReference<View.OnClickListener>(languageClickListener))
                items.add(item)

                // Divider after every item but the last
                if (section != welcomeSections.last())
                    items.add(SettingsDividerView(context))
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Precondition: R.array.icon_colors has at most four entries, one per iconList element, or
     * iconList[index] throws. With four colours the card holds 7 views: item, divider, item,
     * divider, item, divider, item.
     */
    private fun populateIconColors() {
        val items = ArrayList<Any>()
        adapter?.items?.clear()
        context?.let { context ->
            val iconColors = resources.getStringArray(R.array.icon_colors)

            // And icons for colors
            val iconList = intArrayOf(
                    R.mipmap.ic_launcher_blue,
                    R.mipmap.ic_launcher_green,
                    R.mipmap.ic_launcher_yellow,
                    R.mipmap.ic_launcher_pink)
            val selectedColor = PrefsHelper.getInt2(context, "app_icon_color_index", 0)

            iconColors.indices.forEach { index ->
                val item = CheckItemView2(context)
                item.tag = index
                item.bind(iconList[index], iconColors[index], index == selectedColor, WeakReference<View.OnClickListener>(onColorClick))
                items.add(item)

                // Divider after every item but the last
                if (index != iconColors.size - 1)
                    items.add(SettingsDividerView(context))
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * A no-op unless the host is a MainActivity.
     */
    private val changePhoneClickListener = View.OnClickListener {
        if (context != null)
            (activity as? MainActivity?)?.addSimpleFragment(ChangeNumber())
    }

    /**
     * Information only: the positive button just dismisses the dialog.
     */
    private val changePasswordClickListener = View.OnClickListener {
        if (context != null) {
            AlertDialog.Builder(context!!)
                    .setMessage(R.string.two_factor_text)
                    .setTitle(R.string.two_factor)
                    .setPositiveButton(R.string.agree, { _, _ -> })
                    .show()
        }
    }

    /**
     * Shared by the first-tab, auto-lock and language screens; the branch depends on
     * currentSection, not on the view.
     */
    private val languageClickListener = View.OnClickListener { view ->
        if (context != null) {
            when (currentSection) {
                SECTION_FIRST_TAB_CHOOSER -> {
                    // Tags are set from Int indices, so toString() parses back.
                    val firstTabIndex = Integer.valueOf(view.tag.toString())
                    (activity as? TabActivity?)?.setFirstTabIndex(firstTabIndex)
                }
                SECTION_AUTO_LOCK -> {
                    // Only redraws; nothing is stored in this branch.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showSection()
                    }, 250)
                }
                else -> {
                    val savedAppLanguage = PrefsHelper.getInt2(context!!.applicationContext, "app_language", 0)
                    val selectedLanguageIndex = Integer.valueOf(view.tag.toString())
                    // "app_language_pending" is written only when the choice differs from the
                    // saved one. "app_language" is written every time.
                    if (savedAppLanguage != selectedLanguageIndex)
                        PrefsHelper.putScopedInt(context!!.applicationContext, "app_language_pending", selectedLanguageIndex)
                    PrefsHelper.putScopedInt(context!!.applicationContext, "app_language", selectedLanguageIndex)
                    // The 250 ms delayed redraw rebuilds the checks from the value just stored.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showSection()
                    }, 250)
                }
            }
        }
    }

    /**
     * A tap on the already-selected colour does nothing.
     */
    private val onColorClick = View.OnClickListener { view ->
        if (context != null) {
            val selectedIndex = Integer.valueOf(view.tag.toString())
            val existingColor = PrefsHelper.getInt2(context!!.applicationContext, "app_icon_color_index", 0)
            if (selectedIndex != existingColor) {
                // The new index is in prefs only while toggleComponent() runs. Afterwards the
                // previous index is put back, so the stored value stays the old one.
                PrefsHelper.putInt2(this.context!!.applicationContext, "app_icon_color_index", selectedIndex)
                context?.toggleComponent()
                PrefsHelper.putInt2(this.context!!.applicationContext, "app_icon_color_index", existingColor)

                // Show alert dialog, it will be closed when user will close the app
                AlertDialog.Builder(context!!)
                        .setMessage(R.string.settings_icon_info)
                        .setTitle(R.string.settings_icon_info_title)
                        .setCancelable(false)
                        .show()
                showSection()
            }
        }
    }

    private val dayThemeListener = View.OnClickListener { v ->
        if (context != null) {
            val theme: String
            // View ids 0-3 select a theme. Any other id resolves to the current theme and returns
            // early below.
            when (v.id) {
                0 -> theme = "day"
                1 -> theme = "night"
                2 -> theme = "day_green"
                3 -> theme = "day_blue"
                else -> theme = PrefsHelper.getScopedString(context!!.applicationContext, "theme", "day")
            }
            val currentTheme = PrefsHelper.getScopedString(context!!.applicationContext, "theme", "day")
            if (theme == currentTheme) return@OnClickListener
            PrefsHelper.putScopedString(context!!.applicationContext, "theme", theme)
            // The activity restarts from its own intent only when the stored theme actually
            // changed.
            activity?.let {
                it.finish()
                startActivity(it.intent)
            }
        }
    }

}
