package app.settings

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import progress.LoadingDialog
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SettingsFragment : Fragment() {
    /**
     * Callbacks in this file run when the server answers a push-settings update. The local copy is
     * saved through PushSettingsUtil only in onSuccess, so a rejected change is never stored on
     * the device.
     */
    class FrOfFrPushSettingsDialogCallback(private val dialog: DialogInterface,
                                           private val settingsFragment: SettingsFragment,
                                           private val settings: AccountPushSettings,
                                           private val invokeCallback: Boolean,
                                           private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        /**
         * On success the choice dialog is closed. On error it is left open, so the user can pick
         * again.
         */
        override fun onSuccess() {
            dialog.dismiss()
            // If the fragment has been detached by the time the response arrives, context is null
            // and the local save is skipped, even though the server already holds the change.
            settingsFragment.context?.let {
                PushSettingsUtil.saveSetCommentFriendsOfFriends(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()
            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        /**
         * The list is refreshed on error as well as on success, so what the user sees is rebuilt
         * after every request whatever its outcome.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                // getString is only reached inside the let, while the fragment is attached.
                // Fragment.getString throws when it is not attached. A null exception falls back
                // to the generic message.
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    class OffPushSettingsDialogCallback(private val settingsFragment: SettingsFragment,
                                        private val settings: AccountPushSettings,
                                        private val invokeCallback: Boolean,
                                        private val callback: APIManager.ActionCallback?,
                                        private val dialog: DialogInterface): APIManager.ActionCallback() {
        /**
         * Unlike the other dialog callbacks, this one closes the dialog last, after the refresh
         * and the progress call.
         */
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOffComment(it, settings)
            }
            if (!invokeCallback) callback?.onSuccess()

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
            dialog.dismiss()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()

            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    class DefaultPushSettingsDialogCallback(private val dialog: DialogInterface,
                                                    private val settingsFragment: SettingsFragment,
                                                    private val settings: AccountPushSettings,
                                                    private val invokeCallback: Boolean,
                                                    private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOnComment(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This listener handles the text returned by the push-mode chooser. Each branch changes
     * settings in place through PushSettingsUtil, sends settings.settings, and lets the matching
     * callback save the result locally.
     */
    class PushSettingsChoiceListener(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings,
                                     private val invokeCallback: Boolean,
                                     private val callback: APIManager.ActionCallback?): DialogHelper.TextInputListener {
        /**
         * Cancelling sends no request and does not touch callback.
         */
        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()
        }

        // "fr_of_fr" and "off" pick those modes, any other choice turns the setting on
        override fun onTextInput(dialog: DialogInterface, text: String) {
            if (text == "fr_of_fr") {
                // The loading dialog is set on the fragment before the request starts, because the
                // callback reaches it later through getProgressDialog(). A new instance replaces
                // the previous one on every choice.
                settingsFragment.setPushSettings(LoadingDialog(settingsFragment.context))
                settingsFragment.getProgressDialog()?.r(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                // This step must come before the request. settings.settings is read afterwards, so
                // the update sends whatever this call left in it.
                PushSettingsUtil.setRepostFriendsOfFriends(settings)
                VkAccountApi.updatePushSettings(settings.settings,
                        callback = FrOfFrPushSettingsDialogCallback(dialog, settingsFragment, settings, invokeCallback, callback))
            } else if (text == "off") {
                settingsFragment.setPushSettings(LoadingDialog(settingsFragment.context))
                settingsFragment.getProgressDialog()?.r(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOffRepost(settings)
                VkAccountApi.updatePushSettings(settings.settings,
                        callback = OffPushSettingsDialogCallback(settingsFragment, settings, invokeCallback, callback, dialog))
            } else {
                settingsFragment.setPushSettings(LoadingDialog(settingsFragment.context))
                settingsFragment.getProgressDialog()?.r(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnRepost(settings)
                VkAccountApi.updatePushSettings(settings.settings,
                        callback = DefaultPushSettingsDialogCallback(dialog, settingsFragment, settings, invokeCallback, callback))
            }
        }
    }

    /**
     * These three switch listeners only write a local scoped preference. No server request is made
     * and nothing is refreshed. applicationContext is used for the write so the stored value does
     * not depend on the fragment's own context.
     */
    class StoriesNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_stories", checked)
        }
    }

    class MagazinesNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_magazines", checked)
        }
    }

    class NewsNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_news", checked)
        }
    }

    /**
     * enabled must match the value that was sent to the server. It alone decides whether the
     * turn-on or the turn-off local save runs.
     */
    class StoriesPushSettingsCallback(private val enabled: Boolean,
                                      private val settingsFragment: SettingsFragment,
                                      private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            if (enabled) {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOnWallPublish(it, settings)
                }
            } else {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOffWallPublish(it, settings)
                }
            }
            // The refresh runs after the local save, so the list is rebuilt from the stored value.
            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This follows the same pattern as StoriesPushSettingsCallback, but saves the wall-post
     * setting.
     */
    class NewsPushSettingsCallback(private val enabled: Boolean,
                                   private val settingsFragment: SettingsFragment,
                                   private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            if (enabled) {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOnWallPost(it, settings)
                }
            } else {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOffWallPost(it, settings)
                }
            }

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Here the progress call comes before the refresh, the reverse of the dialog callbacks above.
     * No dialog or outer callback is involved.
     */
    class TogglePushSettingsCallback(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveToggleChatSoundOrOn(it, settings)
            }
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This saves the chat text mode chosen before the request. The same settings instance that was
     * sent must be passed in, because it is what gets stored.
     */
    class PushSettingsSaveCallback(private val settingsFragment: SettingsFragment,
                                   private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveCycleChatTextMode(it, settings)
            }
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On error this callback only refreshes the list and shows no message.
     */
    class PushSettingsUpdateCallback(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveToggleMsgSoundMode(it, settings)
            }
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.getProgressDialog()?.c()
            settingsFragment.refreshSettingsList()
        }
    }

    /**
     * This has the same shape as FrOfFrPushSettingsDialogCallback, but stores through
     * saveSetFriendsOfFriends. The dialog closes only on success.
     */
    class FriendsOfFriendsDialogCallback(private val dialog: DialogInterface,
                                         private val settingsFragment: SettingsFragment,
                                         private val settings: AccountPushSettings,
                                         private val invokeCallback: Boolean,
                                         private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveSetFriendsOfFriends(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()
            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The dialog is closed only on success, after the local save and the refresh. On error it
     * stays open.
     */
    class TurnOffDialogCallback(private val settingsFragment: SettingsFragment,
                                private val settings: AccountPushSettings,
                                private val invokeCallback: Boolean,
                                private val callback: APIManager.ActionCallback?,
                                private val dialog: DialogInterface): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOff(it, settings)
            }
            if (!invokeCallback) callback?.onSuccess()

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
            dialog.dismiss()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The dialog is closed first and the local save follows, so saveTurnOn still runs if the
     * dialog was already gone, as long as the fragment is attached.
     */
    class TurnOnDialogCallback(private val dialog: DialogInterface,
                               private val settingsFragment: SettingsFragment,
                               private val settings: AccountPushSettings,
                               private val invokeCallback: Boolean,
                               private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOn(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.refreshSettingsList()
            settingsFragment.getProgressDialog()?.c()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

}
