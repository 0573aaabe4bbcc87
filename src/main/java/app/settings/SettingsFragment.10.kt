package app.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import biometric.BiometricHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import app.data.PinLockManager
import app.data.UnreadCounters
import progress.LoadingDialog
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.isDontMarkAsReadEnabled
import app.kontakt.extensions.isOffline
import app.kontakt.extensions.isOnlineStatusEnabled
import app.kontakt.extensions.openSettingsPage
import app.kontakt.extensions.openUrl
import permission.PermissionRequester
import app.ui.SettingsDividerView
import app.ui.SettingsTextUnderTextView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import java.lang.ref.WeakReference
import java.util.ArrayList

class SettingsFragment : Fragment() {

    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null
    private var progressDialog: LoadingDialog? = null
    private var primaryColor: Int = Color.BLUE
    private var secondaryColor: Int = Color.BLUE
    private val permissionRequest: PermissionRequester
    private val messagesNotificationsClickListener: View.OnClickListener
    private val autolockClickListener: View.OnClickListener
    private val appNotificationsClickListener: View.OnClickListener
    private val changePasswordClickListener: View.OnClickListener
    private val deleteAccountClickListener: View.OnClickListener
    private val changePhoneClickListener2: View.OnClickListener
    private val appIconListener: View.OnClickListener
    private val changePinClickListener: View.OnClickListener
    private val offlineHelpClickListener: View.OnClickListener
    private val otherAppsClickListener: View.OnClickListener

    private fun populateNotificationSettings() {
        var disableOfflineSwitcher = ArrayList<View>()
        var onlineStatusSwitcher = ArrayList<View>()
        var markAsReadSwitcher = ArrayList<View>()
        var dndMarkAsReadSwitcher = ArrayList<View>()
        var blockOnlineSwitcher = ArrayList<View>()
        var alertPopupSwitcher = ArrayList<View>()

        // Each populate method clears the shared item list first, so the adapter only ever holds
        // one section's rows.
        adapter?.items?.clear()

        // Without an attached context no rows are built, but the list is still cleared and
        // refreshed, so the screen shows empty.
        val context = context
        if (context != null) {
            val disableOffline = context.isOffline()
            val disableOfflineView = SwitcherView(context).also {
                it.bindText(disableOffline, getString(R.string.settings_offline_opportunity), BeOfflineToggleListener(context, this))
            }
            disableOfflineSwitcher.add(disableOfflineView)
            val onlineStatusEnabled = context.isOnlineStatusEnabled
            val onlineStatusSwitcherView = SwitcherView(context).also {
                it.bindText(onlineStatusEnabled, getString(R.string.settings_const_online), ConstantOnlineToggleListener(context, this))
            }
            onlineStatusSwitcher.add(onlineStatusSwitcherView)
            // This is read through the application context, and the listener below writes through
            // one too, so both use the same scoped preference.
            val dontMarkAsRead = context.applicationContext.isDontMarkAsReadEnabled
            val dontMarkAsReadView = SwitcherView(context).also {
                it.bindText(dontMarkAsRead, getString(R.string.settings_dont_mark_as_read), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(checked: Boolean) {
                        // Sets unread mentions to 1 while the switch is on and to 0 when it is
                        // off.
                        UnreadCounters.setUnreadMentions(if (checked) 1 else 0)
                        // Resolves the fragment's context at click time. If the fragment is
                        // detached by then, the counter above still changes but the preference is
                        // not saved.
                        this@SettingsFragment.context?.let {
                            PrefsHelper.putScopedBoolean(it.applicationContext, "dont_mark_as_read", checked)
                        }
                    }
                })
            }
            markAsReadSwitcher.add(dontMarkAsReadView)
            adapter?.items?.add(MixedItemAdapter.CardItem(disableOfflineSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_offline_opportunity_detail)))

            adapter?.items?.add(MixedItemAdapter.CardItem(onlineStatusSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_constant_online_detail)))
            adapter?.items?.add(MixedItemAdapter.CardItem(markAsReadSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_mark_as_read_detail)))
            // The three extra switches and their captions are only listed while offline mode is
            // on.
            if (disableOffline) {
                // The stored flag disables the popup, so the switch shows its inverse. With no
                // stored value the switch starts checked.
                val disableIncognitoPopupMode = !PrefsHelper.getScopedBoolean(context, "disableIncognitoPopup", false)
                val disableIncognitoPopupModeView = SwitcherView(context).also {
                    it.bindText(disableIncognitoPopupMode, getString(R.string.settings_offline_show_popup), IncognitoPopupToggleListener(context))
                }
                alertPopupSwitcher.add(disableIncognitoPopupModeView)
                // Unlike the popup and toast switches, this one shows the stored flag as it is.
                val disableOnlineAndPopup = PrefsHelper.getScopedBoolean(context, "disableOnlineAndPopup", false)
                val disableOnlineAndPopupView = SwitcherView(context).also {
                    it.bindText(disableOnlineAndPopup, getString(R.string.settings_block_online), OnlineAndPopupToggleListener(context))
                }
                blockOnlineSwitcher.add(disableOnlineAndPopupView)
                // Inverted like the popup switch: checked means the stored "disableIncognitoToast"
                // flag is false.
                val disableIncognitoToast = !PrefsHelper.getScopedBoolean(context, "disableIncognitoToast", false)
                val disableIncognitoToastView = SwitcherView(context).also {
                    it.bindText(disableIncognitoToast, getString(R.string.settings_popup_show_warning), ForceToastListener(context))
                }
                // This list holds the toast-warning switch, whatever its name says.
                dndMarkAsReadSwitcher.add(disableIncognitoToastView)

                adapter?.items?.add(MixedItemAdapter.CardItem(alertPopupSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_offline_show_popup_detail)))
                adapter?.items?.add(MixedItemAdapter.CardItem(blockOnlineSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_block_online_detail)))
                adapter?.items?.add(MixedItemAdapter.CardItem(dndMarkAsReadSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_popup_show_warning_detail)))
            }
        }

        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun populateSecuritySettings() {
        val blockSection = ArrayList<View>()

        adapter?.items?.clear()

        val context = context
        if (context != null) {
            val pinEnabled = PrefsHelper.getScopedBoolean(context, "pin_entrance_enable", false)
            val pinSwitcher = SwitcherView(context).also {
                it.bindText(pinEnabled, getString(R.string.pin_entrance)) { value ->
                    onPinEntryToggled(context, value)
                }
            }
            blockSection.add(pinSwitcher)
            blockSection.add(SettingsDividerView(context))

            // Fingerprint, change-PIN and autolock rows only appear while PIN entry is on. With it
            // off, the card holds only the switch and a divider.
            if (pinEnabled) {
                // The fingerprint row also needs biometric hardware to be available.
                if (BiometricHelper.isAvailable(context)) {
                    val fingerEnabled = PrefsHelper.getScopedBoolean(context, "fingerprint_entrance_enable", false)
                    val fpSwitcher = SwitcherView(context).also {
                        it.bindText(fingerEnabled, getString(R.string.fingerprint_entrance)) { value ->
                            onFingerprintToggled(context, value)
                        }
                    }
                    blockSection.add(fpSwitcher)
                    blockSection.add(SettingsDividerView(context))
                }

                val txtChangePin = TextActionView(context).also {
                    it.bind(getString(R.string.change_pin), WeakReference(changePinClickListener))
                }
                blockSection.add(txtChangePin)
                blockSection.add(SettingsDividerView(context))

                // The stored index must stay within the array's bounds. The default 0 picks the
                // first entry.
                val blockTimes = resources.getStringArray(R.array.autolock_times_array)
                val blockTimeIndex = PrefsHelper.getScopedInt(context, "block_time", 0)
                val autolockTimer = SettingsTextUnderTextView(context).also {
                    it.bind(getString(R.string.autolock_text), blockTimes[blockTimeIndex], WeakReference(autolockClickListener))
                }
                blockSection.add(autolockTimer)
            }
        }

        // This card is added even without a context, in which case it is empty.
        adapter?.items?.add(MixedItemAdapter.CardItem(blockSection))

        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun populateAccountSettings() {
        val manageCards = ArrayList<View>()
        val trustedSection = ArrayList<View>()

        adapter?.items?.clear()

        val context = context
        if (context != null) {
            val changePassword = TextActionView(context).also {
                it.bind(getString(R.string.settings_change_password), WeakReference(changePasswordClickListener))
            }
            manageCards.add(changePassword)
            manageCards.add(SettingsDividerView(context))

            val deleteAccount = TextActionView(context).also {
                it.bind(getString(R.string.multiaccount_delete), WeakReference(deleteAccountClickListener))
            }
            manageCards.add(deleteAccount)
            manageCards.add(SettingsDividerView(context))

            val changePhone = TextActionView(context).also {
                it.bind(getString(R.string.change_phone_number), WeakReference(changePhoneClickListener2))
            }
            manageCards.add(changePhone)

            val pinItem = TextActionView(context).also {
                it.bind("PIN", WeakReference(appIconListener))
            }
            trustedSection.add(pinItem)
        }

        // Both cards are added even when they are empty.
        adapter?.items?.add(MixedItemAdapter.CardItem(manageCards))
        adapter?.items?.add(MixedItemAdapter.CardItem(trustedSection))

        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onPinEntryToggled(context: Context, enabled: Boolean) {
        // Turning the switch on stores nothing here. If there is no activity, it returns without
        // any change being saved.
        if (enabled) {
            val activity = activity ?: return
            PinLockManager.setListener(PinEntranceListener(context, this))
            PinLockManager.startPinDisable(activity)
        } else {
            // Fingerprint is cleared together with PIN, so it never stays enabled without a PIN.
            PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", false)
            PrefsHelper.putScopedBoolean(context, "pin_entrance_enable", false)
            // Rebuilds the rows so the PIN-dependent ones disappear.
            showSection()
        }
    }

    private fun onFingerprintToggled(context: Context, enabled: Boolean) {
        // Saved directly with no re-render, since no row depends on this flag.
        PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", enabled)
    }

    /**
     * The helpers receive the fragment explicitly instead of using an instance.
     */
    private companion object {
        private fun openAppNotificationSettings(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return
            // If no activity handles the intent, startActivity throws. The catch logs the error
            // instead of crashing.
            try {
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                // "app_package" and "app_uid" are the extras read before Android 8.0, and
                // EXTRA_APP_PACKAGE is read from 8.0 on. Both sets are sent so either version
                // opens the right page.
                intent.putExtra("app_package", context.applicationContext.packageName)
                intent.putExtra("app_uid", context.applicationContext.applicationInfo.uid)
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.applicationContext.packageName)
                fragment.startActivity(intent)
            } catch (e2: Exception) {
                // The exception message may be null, so its toString is used instead.
                Log.e("SettingsFragment", e2.message ?: e2.toString())
            }
        }

        private fun openMessagesNotificationSettings(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return

            context.openSettingsPage("notifications_messages")
        }

        private fun openOfflineHelp(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return

            context.openSettingsPage("offline")
        }

        private fun openOtherAppsLink(fragment: SettingsFragment, view: View) {
            val s = fragment.getString(R.string.settings_other_apps_link)
            openUrl(s, fragment.context)
        }

        private fun enablePushSettings(fragment: SettingsFragment, view: View) {
            // The dialog is kept on the fragment, and the save callback receives that fragment.
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

            val context = fragment.context

            val privacySettings = if (context != null) PushSettingsUtil.loadPrivacySettings(context) else null

            // The settings are saved only when a context exists and loading returned settings.
            if (privacySettings != null) {
                // Changes the loaded settings in place. The same object is sent to the server and
                // handed to the callback.
                PushSettingsUtil.cycleChatTextMode(privacySettings)

                // The two optional parameters keep their default values
                VkAccountApi.saveSettings(privacySettings.settings, callback = PushSettingsSaveCallback(fragment, privacySettings))
            }
        }

        private fun disablePushSettings(fragment: SettingsFragment, view: View) {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

            val context = fragment.context

            val privacySettings = if (context != null) PushSettingsUtil.loadPrivacySettings(context) else null

            if (privacySettings != null) {
                // Same flow as enablePushSettings, but it toggles the sound mode and uses the
                // update callback.
                PushSettingsUtil.toggleMsgSoundMode(privacySettings)

                // The two optional parameters keep their default values
                VkAccountApi.saveSettings(privacySettings.settings, callback = PushSettingsUpdateCallback(fragment, privacySettings))
            }
        }
    }
}
