package app.settings

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.data.ColorSettings
import dialogs.DialogHelper
import app.kontakt.extensions.applyFragmentSystemBars
import extensions.openHelpPage
import app.kontakt.extensions.openSettingsPage
import app.kontakt.extensions.openUrl
import ui.AboutItemView
import app.ui.ColorPickerView
import app.ui.SettingsDividerView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper
import app.vk.api.WallApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.NewsfeedBanListActivity
import com.alsarex.kontakt.activity.StoriesBanListActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.User
import com.google.android.material.appbar.AppBarLayout
import api.APIManager
import progress.LoadingDialog
import permission.PermissionRequester
import java.io.File
import java.lang.ref.WeakReference

/**
 * Settings screen built as one list; every setting change writes a scoped preference and then
 * rebuilds the list so rows show the stored values.
 */
class SettingsFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var recyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null
    private var currentSection = "main"
    private var currentUser: User? = null
    private var progressDialog: LoadingDialog? = null
    /**
     * Android 13 (API 33) uses READ_MEDIA_IMAGES for picking images; earlier versions use
     * READ_EXTERNAL_STORAGE.
     */
    private val storagePermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Has no granted or denied actions set here, unlike permissionHelper below.
     */
    private val permissionRequester = PermissionRequester(this, storagePermission)
    private val permissionHelper = PermissionRequester(
        this,
        storagePermission
    ).apply {
        // The list is rebuilt before the picker opens so the wallpaper row matches the new
        // permission state.
        grantedAction = {
            refreshSettingsList()
            openFilePicker()
        }
        // Runs after an async permission result, so the fragment may already be detached; the
        // toast is skipped then.
        deniedAction = {
            context?.let { Toast.makeText(it, R.string.files_permission_denied, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * All four colors start as Color.BLUE until a picker callback replaces them.
     */
    private var primaryColor = Color.BLUE

    private var secondaryColor = Color.BLUE

    private var lightColor = Color.BLUE

    private var darkColor = Color.BLUE

    private val onColorClick = View.OnClickListener { view ->
        onIconColorSelected(view)
    }

    private val mainColorClickListener = View.OnClickListener { view ->
        enablePushSettings(view)
    }

    private val privacyPolicyClickListener = View.OnClickListener { view ->
        disablePushSettings(view)
    }

    private val cacheClearClickListener = View.OnClickListener { view ->
        onRefreshSectionClick(view)
    }

    private val donate2ClickListener = View.OnClickListener { view ->
        onPrimaryActionClick(view)
    }

    private val donate3ClickListener = View.OnClickListener { view ->
        onSecondaryActionClick(view)
    }

    /**
     * Stores the picked pair under camelCase keys and deletes the underscore-named keys, so only
     * the camelCase entries remain afterwards.
     */
    private val mainColorListener = object : ColorPickerView.OnColorSelectedListener {
        override fun onColorSelected(color1: Int, color2: Int) {
            lightColor = color1
            darkColor = color2
            ColorSettings.apply {
                accentColor = lightColor
                roundedCornersEnabled = true
                tintColor = darkColor
                tintEnabled = true
            }
            context?.let {
                PrefsHelper.putScopedInt(it, "selectedColor", lightColor)
                PrefsHelper.putScopedInt(it, "selectedColorMain", darkColor)
                PrefsHelper.removeScoped(it, "selected_color")
                PrefsHelper.removeScoped(it, "selected_color_main")
                PrefsHelper.removeScoped(it, "selected_toolbar_color")
                PrefsHelper.removeScoped(it, "selected_toolbar_color_main")
            }
            // System bars and the list refresh only after ColorSettings and the preferences hold
            // the new pair.
            applyFragmentSystemBars(this@SettingsFragment)
            refreshSettingsList()
        }
    }

    private val toolbarColorPickerListener = object : ColorPickerView.OnColorSelectedListener {
        override fun onColorSelected(color1: Int, color2: Int) {
            primaryColor = color1
            secondaryColor = color2
            ColorSettings.apply {
                // Inside apply the receiver is ColorSettings, so an unqualified secondaryColor
                // would mean its own property; the fragment fields need this@SettingsFragment.
                secondaryColor = this@SettingsFragment.primaryColor
                compactModeEnabled = true
                highlightColor = this@SettingsFragment.secondaryColor
                animationsEnabled = true
            }
            appBarLayout.setBackgroundColor(0)
            appBarLayout.setBackgroundColor(primaryColor)
            context?.let {
                PrefsHelper.putScopedInt(it, "selectedToolbarColor", primaryColor)
                PrefsHelper.putScopedInt(it, "selectedToolbarColorMain", secondaryColor)
                PrefsHelper.removeScoped(it, "selected_color")
                PrefsHelper.removeScoped(it, "selected_color_main")
                PrefsHelper.removeScoped(it, "selected_toolbar_color")
                PrefsHelper.removeScoped(it, "selected_toolbar_color_main")
            }
            applyFragmentSystemBars(this@SettingsFragment)
            refreshSettingsList()
        }
    }

    /**
     * fromUser is ignored, so programmatic progress changes also write the preference and rebuild
     * the list, once per step.
     */
    private val textSizeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.badgeColor = progress
            context?.let { PrefsHelper.putScopedInt(it.applicationContext, "text_size", progress) }
            refreshSettingsList()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    private val bubbleAlphaListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.opacityPercent = progress
            // Uses the application context, so the value is saved even when this fragment is
            // detached, as long as appContext() is non-null.
            App.appContext()?.let { PrefsHelper.putScopedInt(it, "bubble_alpha", progress) }
            refreshSettingsList()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    /**
     * Replaces all adapter items with a version header and one card of links. If context is null,
     * the card is still added, with an empty list.
     */
    private fun buildAboutSection() {
        val links = ArrayList<Any>()

        adapter?.items?.clear()

        context?.let {
            val changelogBlock = AboutItemView(it)
            // The listeners are fields of this fragment, so the weak references stay valid while
            // the fragment lives.
            changelogBlock.bind(
                    getString(R.string.settings_changelog_text),
                    true,
                    clickListener = WeakReference(mainColorClickListener)
            )
            links.add(changelogBlock)
            links.add(SettingsDividerView(it))

            val privacyPolicyBlock = AboutItemView(it)
            privacyPolicyBlock.bind(
                    getString(R.string.settings_privacy_policy_text),
                    true,
                    clickListener = WeakReference(privacyPolicyClickListener)
            )
            links.add(privacyPolicyBlock)

            links.add(SettingsDividerView(it))

            val termsBlock = AboutItemView(it)
            termsBlock.bind(
                    getString(R.string.settings_terms_of_use_text),
                    true,
                    clickListener = WeakReference(cacheClearClickListener)
            )
            links.add(termsBlock)
        }

        val versionText = getString(R.string.current_version_text)
        adapter?.items?.apply {
            add(MixedItemAdapter.HeaderItem("$versionText 1.5.2"))
            add(MixedItemAdapter.CardItem(links))
        }
    }
    private val loginClickListener = View.OnClickListener { view ->
        openMessagesNotificationSettings(view)
    }

    private val changelogClickListener = View.OnClickListener { view ->
        openSupport(view)
    }

    private val messagesTextHelpListener = View.OnClickListener { view ->
        openPrivacyPolicy(view)
    }

    private val termsClickListener = View.OnClickListener { view ->
        openTermsOfService(view)
    }

    private val disableAdsListener = View.OnClickListener { view ->
        onPurchaseClick(view)
    }

    /**
     * An unchecked switch means the user is turning the wallpaper on. An existing file is reused.
     * Otherwise, with permission the picker opens and the switch is confirmed at once. Without
     * permission only the request is launched and no result is reported here.
     */
    private val accountCallback = object : SwitcherView.ToggleRequester() {
        override fun request(isChecked: Boolean, onResultListener: SwitcherView.OnCheckedListener) {
            if (!isChecked) {
                val context = context ?: return
                // Same path that saveWallpaper writes with openFileOutput in filesDir.
                val wallpaperFile = File("${context.filesDir.path}/wallpaper.jpg")
                if (wallpaperFile.exists()) {
                    PrefsHelper.putScopedString(context, "wallpaper", Uri.fromFile(wallpaperFile).toString())
                    onResultListener.onCheckedChanged(true)
                    refreshSettingsList()
                } else {
                    activity?.let {
                        if (permissionHelper.isGranted(it.applicationContext)) {
                            openFilePicker()
                            onResultListener.onCheckedChanged(true)
                        } else {
                            permissionHelper.launch()
                        }
                    }
                }
            } else {
                // Turning off overwrites the stored value with an empty string instead of removing
                // the key.
                context?.let {
                    PrefsHelper.putScopedString(it.applicationContext, "wallpaper", "")
                }
                onResultListener.onCheckedChanged(false)
                refreshSettingsList()
            }
        }
    }

    private val blurSeekBarTrigger = View.OnClickListener { view ->
        onCheckAccessClick(view)
    }

    private val blurListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.linkColor = progress
            context?.let { PrefsHelper.putScopedInt(it.applicationContext, "wallpaper_blur", progress) }
            refreshSettingsList()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    private val multiAccountListener = View.OnClickListener { view ->
        onMultiAccountClick(view)
    }

    private val fontClickListener = View.OnClickListener { view ->
        openSessions(view)
    }

    private val chooserListener = View.OnClickListener { view ->
        onNewsfeedHelpClick(view)
    }

    private val messagesListener = View.OnClickListener { view ->
        openMessagesSettings(view)
    }

    private val chatVibrateClickListener = View.OnClickListener { view ->
        openSecuritySettings(view)
    }

    private val reminderClickListener = View.OnClickListener { view ->
        openThemeSettings(view)
    }

    private val chatBannersClickListener = View.OnClickListener { view ->
        openInterfaceSettings(view)
    }

    private val filterClickListener = View.OnClickListener { view ->
        openInputSettings(view)
    }

    private val firstTabClickListener = View.OnClickListener { view ->
        openFirstTabChooser(view)
    }

    private val autolockClickListener = View.OnClickListener { view ->
        openAutolockTabChooser(view)
    }

    private val backArrowBehaviourClickListener = View.OnClickListener { view ->
        openBackArrowBehaviourChooser(view)
    }

    private val bubbleClickListener = View.OnClickListener { view ->
        openIconChooser(view)
    }

    private val accountClickListener = View.OnClickListener { view ->
        openPrivacySettings(view)
    }

    private val languageListener = View.OnClickListener { view ->
        openLanguageSelection(view)
    }

    private val dataClickListener = View.OnClickListener { view ->
        onNotificationsHelpClick(view)
    }

    private val cacheClickListener = View.OnClickListener { view ->
        onDonateClick(view)
    }

    private val joinListener = View.OnClickListener { view ->
        onJoinGroupClick(view)
    }

    private val helpClickListener = View.OnClickListener { view ->
        openHelp(view)
    }

    private val aboutClickListener = View.OnClickListener { view ->
        openOfflineHelp(view)
    }

    private val ecoListener = View.OnClickListener { view ->
        onEcoClick(view)
    }

    private val exitListener = View.OnClickListener { view ->
        onLogoutClick(view)
    }

    private val clearCacheListener = View.OnClickListener { view ->
        onSyncClick(view)
    }

    private val shareAppLinkClickListener = View.OnClickListener { view ->
        shareAppLink(view)
    }

    private val aboutListener = View.OnClickListener { view ->
        openAboutSettings(view)
    }

    private val anotherAppsListener = View.OnClickListener { view ->
        openOtherAppsLink(view)
    }

    private val shareAppClickListener = View.OnClickListener { view ->
        shareApp(view)
    }

    private val newsfeedBanListClickListener = View.OnClickListener { view ->
        openNewsfeedBanList(view)
    }

    private val storiesBanListClickListener = View.OnClickListener { view ->
        openStoriesBanList(view)
    }

    private val changePhoneClickListener = View.OnClickListener { view ->
        onWallpaperClick(view)
    }

    private val lightTextColorListener = View.OnClickListener { view ->
        resetTheme(view)
    }

    private val darkTextColorListener = View.OnClickListener { view ->
        onDarkTextClick(view)
    }

    private val devicesClickListener = View.OnClickListener { view ->
        onMessagesTextHelpClick(view)
    }

    private val dialogsClickListener = View.OnClickListener { view ->
        onNotificationsMultichatClick(view)
    }

    private val friendsClickListener = View.OnClickListener { view ->
        openAppNotificationSettings(view)
    }

    private val changePasswordClickListener = View.OnClickListener { view ->
        showChangePasswordDialog(view)
    }

    private val deleteAccountClickListener = View.OnClickListener { view ->
        onDeleteAccountClick(view)
    }

    private val changePhoneClickListener2 = View.OnClickListener { view ->
        onChangePhoneClick(view)
    }

    private val appIconListener = View.OnClickListener { view ->
        openSecurityPinSettings(view)
    }

    private val changePinClickListener = View.OnClickListener { view ->
        onActivityOptionClick(view)
    }

    private val multichatsTextClickListener = View.OnClickListener { view ->
        onNotificationsChatClick(view)
    }

    private val disableNotificationsClickListener = View.OnClickListener { view ->
        onTimeRowClick(view)
    }

    private val doNotDisturbClickListener = View.OnClickListener { view ->
        onSupportClick(view)
    }

    private val messageTextListener = View.OnClickListener { view ->
        onMessagesResetClick(view)
    }

    private val appearanceResetClickListener = View.OnClickListener { view ->
        onNewsfeedResetClick(view)
    }

    private val languageClickListener = View.OnClickListener { view ->
        onWelcomeSectionClick(view)
    }

    private val backArrowClickListener = View.OnClickListener { view ->
        toggleBackArrowBehaviour(view)
    }

    private val fontSizeClickListener = View.OnClickListener { view ->
        onRestartRequiredSelected(view)
    }

    private val autoLockClickListener = View.OnClickListener { view ->
        onBlockTimeSelected(view)
    }

    private val appLockClickListener = View.OnClickListener { view ->
        onThemeToggleClick(view)
    }

    private val dayThemeListener = View.OnClickListener { view ->
        onDayThemeClick(view)
    }

    private val amoledThemeListener = View.OnClickListener { view ->
        onAmoledThemeClick(view)
    }

    private fun openAutolockTabChooser(view: View) {
        context?.let { openSettingsPage(it, "autolock_tab_chooser") }
    }

    /**
     * Has the DialogInterface.OnClickListener shape, so it can be passed as a method reference.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The view's tag must be an Int, or the cast throws. 1 becomes 2, and any other value becomes
     * 1, e.g. 2 -> 1 and 0 -> 1.
     */
    private fun toggleBackArrowBehaviour(view: View) {
        val context = context ?: return
        val current = view.tag as Int
        val newMode = if (current == 1) 2 else 1
        PrefsHelper.putScopedInt(context, "back_arrow_behaviour", newMode)
        showSection()
    }

    private fun openLanguageSelection(view: View) {
        context?.let { openSettingsPage(it, "language_selection") }
    }

    private fun openBackArrowBehaviourChooser(view: View) {
        context?.let { openSettingsPage(it, "back_arrow_behaviour") }
    }
    /**
     * The event is logged as soon as the post is started, whatever its outcome.
     */
    private fun shareApp(view: View) {
        WallApi.createOrEditPost(context,
                text = getString(R.string.settings_share_text),
                listener = ShareTextListener(this))
        APIManager.logEvent("SETTINGS.BTN_TELL_TO_FRIENDS.TAPPED", emptyMap())
    }
    /**
     * Enables the component whose name is at selectedIndex and disables every other entry of
     * icon_colors_names. An index outside the array disables them all. Each class name is the
     * package prefix plus the array entry, so entries must match declared component names.
     */
    private fun applyIconColor(selectedIndex: Int) {
        val colors = resources.getStringArray(R.array.icon_colors_names)
        for (index in colors.indices) {
            // DONT_KILL_APP keeps the running process alive while the components change.
            activity?.packageManager?.setComponentEnabledSetting(
                    ComponentName("com.alsarex.kontakt", "com.alsarex.kontakt.${colors[index]}"),
                    if (index == selectedIndex) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            )
        }
        // 1 equals Toast.LENGTH_LONG.
        context?.let { Toast.makeText(it, R.string.icon_apply_text, 1).show() }
    }
    private fun openNewsfeedBanList(view: View) {
        startActivity(Intent(context, NewsfeedBanListActivity::class.java))
    }
    private fun shareAppLink(view: View) {
        val url = getString(R.string.app_link)
        openUrl(url, context)
    }
    /**
     * Copies the picked content into the private wallpaper.jpg, then stores its file URI. If
     * openInputStream returns null, the file is still created (empty) and the preference is still
     * written.
     */
    private fun saveWallpaper(uri: Uri) {
        val context = context ?: return
        val inputStream = context.contentResolver.openInputStream(uri)
        val outputStream = context.openFileOutput("wallpaper.jpg", Context.MODE_PRIVATE)

        inputStream?.copyTo(outputStream)
        inputStream?.close()
        // Closed only after copyTo finishes, so the whole content is written before the URI is
        // saved.
        outputStream.close()

        val wallpaperFile = File("${context.filesDir.path}/wallpaper.jpg")
        PrefsHelper.putScopedString(context, "wallpaper", Uri.fromFile(wallpaperFile).toString())
        Toast.makeText(context, R.string.settings_wallpaper_success, Toast.LENGTH_SHORT).show()
    }
    private fun openStoriesBanList(view: View) {
        startActivity(Intent(context, StoriesBanListActivity::class.java))
    }
    private fun openHelp(view: View) {
        context?.let { it.openHelpPage(-175575947L) }
    }

    private fun showChangePasswordDialog(view: View) {
        DialogHelper.showChangePasswordDialog(
                context,
                getString(R.string.settings_old_password),
                getString(R.string.settings_new_password),
                getString(R.string.settings_change_password),
                getString(R.string.settings_change),
                getString(R.string.cancel),
                ChangePasswordListener(this)
        )
    }

    private companion object {
    }

}
