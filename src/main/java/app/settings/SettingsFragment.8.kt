package app.settings

import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.VkAccountApi
import billing.Product
import billing.PurchaseState
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.AccountPushSettings
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog
import app.util.PrefsHelper
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.isChatVibrateEnabled
import app.kontakt.extensions.isMessageVibrateEnabled
import app.kontakt.extensions.openSettingsPage
import app.ui.CheckItemView
import app.ui.SettingsDividerView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import java.lang.ref.WeakReference

// Settings screen: notification sections, theme switch and purchase handlers.
class SettingsFragment : Fragment() {

    private var appBarLayout: AppBarLayout? = null
    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null
    private var progressDialog: LoadingDialog? = null
    private var lightColor = Color.BLUE
    private var darkColor = Color.BLUE

    // Assigned when the fragment is constructed.
    private val messagesTextHelpListener: View.OnClickListener
    private val filterClickListener: View.OnClickListener
    private val changePhoneClickListener: View.OnClickListener
    private val dayThemeListener: View.OnClickListener
    private val messageTextListener: View.OnClickListener
    private val onlyNameListener: View.OnClickListener
    private val changePasswordClickListener: View.OnClickListener

    private fun loadMessagesSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { PushSettingsUtil.saveSettings(it, result) }
                // Runs even when the fragment is detached; in that case the settings are not saved
                // and an empty card is shown.
                showMessagesSettings(result)
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                    // Falls back to the last locally saved copy, so the screen still renders when
                    // offline.
                    showChatSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun onMessagesTextHelpClick(view: View) {
        context?.let { openSettingsPage(it, "notifications_msg_text") }
    }

    private fun showMessagesSettings(settings: AccountPushSettings) {
        val list = ArrayList<Any>()
        // The adapter's list is cleared and exactly one card is appended below, so every show call
        // replaces the whole screen with this section. Without a context the card is still added,
        // but it is empty.
        adapter?.getItems()?.clear()
        context?.let { ctx ->
            val enableMessagesSound = settings.isEnableMessagesSound
            val soundSwitch = SwitcherView(ctx)
            soundSwitch.bindText(enableMessagesSound, getString(R.string.settings_notifications_sounds), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // Each toggle creates a new dialog and overwrites the reference. The callbacks
                    // below dismiss whichever dialog is current at that moment.
                    progressDialog = LoadingDialog(ctx)
                    progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

                    if (isChecked) {
                        PushSettingsUtil.toggleMsgTextMode(settings)
                    } else {
                        PushSettingsUtil.toggleMsgText(settings)
                    }

                    VkAccountApi.updatePushSettings(settings.settings, callback = object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            progressDialog?.dismiss()
                            // Only a server result of 1 counts as accepted; any other value, or a
                            // failure, leaves the previously saved settings in place.
                            if (result == 1) {
                                PushSettingsUtil.saveSettings(ctx, settings)
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                            progressDialog?.dismiss()
                            Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            })
            list.add(soundSwitch)
            list.add(SettingsDividerView(ctx))
            val vibrateEnabled = isMessageVibrateEnabled(ctx)
            val vibrateSwitch = SwitcherView(ctx)
            vibrateSwitch.bindText(vibrateEnabled, getString(R.string.settings_notifications_vibrate), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // Vibration is a local preference only; it is stored under "vibrate" and never
                    // sent to the server.
                    PrefsHelper.putScopedBoolean(ctx.applicationContext, "vibrate", isChecked)
                }
            })
            list.add(vibrateSwitch)
        }
        adapter?.getItems()?.add(MixedItemAdapter.CardItem(list))
        // The whole item list was replaced, so the full data-set refresh is needed rather than a
        // ranged notify.
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onMessagesResetClick(view: View) {
        progressDialog = LoadingDialog(context)
        progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        val settings = context?.let { PushSettingsUtil.loadSettings(it) }
        settings?.let {
            PushSettingsUtil.toggleMsgSound(it)
            VkAccountApi.updatePushSettings(it.settings, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    progressDialog?.dismiss()
                    if (result == 1) {
                        // Saves the same object that was sent to the server, so the stored copy
                        // matches what the server accepted.
                        context?.let { ctx -> PushSettingsUtil.saveSettings(ctx, settings) }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    progressDialog?.dismiss()
                    context?.let { ctx -> Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    private fun loadMessagesTextSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { ctx ->
                    PushSettingsUtil.saveSettings(ctx, result)
                    showMessagesTextSettings(result)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    val message = error.message ?: context?.getString(R.string.an_error_occurred)
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    showMessagesTextSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun onNewsfeedResetClick(view: View) {
        progressDialog = LoadingDialog(context)
        progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        val settings = context?.let { PushSettingsUtil.loadSettings(it) }
        settings?.let {
            // The local copy is reset before the request, and it is stored only after the server
            // confirms.
            PushSettingsUtil.resetNewsfeedSettings(it)
            VkAccountApi.updatePushSettings(it.settings, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    progressDialog?.dismiss()
                    if (result == 1) {
                        context?.let { ctx -> PushSettingsUtil.saveSettings(ctx, settings) }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    progressDialog?.dismiss()
                    context?.let { ctx -> Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    private fun showMessagesTextSettings(settings: AccountPushSettings) {
        val list = ArrayList<Any>()
        adapter?.getItems()?.clear()
        context?.let { ctx ->
            val enableMessagesText = settings.isEnableMessagesText
            val chatButt = CheckItemView(ctx)
            // The view keeps only a weak reference to the listener. The listener stays reachable
            // because the fragment holds it in a field for as long as the fragment lives.
            chatButt.bind(getString(R.string.settings_notification_name_text), enableMessagesText, WeakReference(messageTextListener))
            list.add(chatButt)
            list.add(SettingsDividerView(ctx))
            val justChatButt = CheckItemView(ctx)
            // The two check items are always opposite: exactly one of them is checked, depending
            // on isEnableMessagesText.
            justChatButt.bind(ctx.getString(R.string.settings_notification_only_name), !enableMessagesText, WeakReference(onlyNameListener))
            list.add(justChatButt)
        }
        adapter?.getItems()?.add(MixedItemAdapter.CardItem(list))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onNewsfeedHelpClick(view: View) {
        context?.let { openSettingsPage(it, "newsfeed") }
    }

    private fun loadChatSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { ctx ->
                    PushSettingsUtil.saveSettings(ctx, result)
                    showChatSettings(result)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    val message = error.message ?: context?.getString(R.string.an_error_occurred)
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    showChatSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun onThemeToggleClick(view: View) {
        context?.let { ctx ->
            val theme = PrefsHelper.getScopedString(ctx, "theme", "day")
            // The toggle only moves from any non-night value to "night"; when the theme is already
            // "night" the click does nothing. A missing value is read as "day".
            if (theme != "night") {
                PrefsHelper.putScopedString(ctx, "theme", "night")
                // The nullable property is captured once so the smart cast holds inside the let
                // block.
                val activity = activity
                // Finishing the activity and restarting it with its own intent recreates it, so
                // the newly stored theme is applied.
                activity?.let { activity.finish(); startActivity(activity.intent) }
            }
        }
    }

    private fun showChatSettings(settings: AccountPushSettings) {
        val list = ArrayList<Any>()
        adapter?.getItems()?.clear()
        context?.let { ctx ->
            val enableChatSound = settings.isEnableChatSound
            val soundSwitch = SwitcherView(ctx)
            soundSwitch.bindText(enableChatSound, getString(R.string.settings_notifications_sounds), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

                    if (isChecked) {
                        PushSettingsUtil.toggleChatMsgOrOn(settings)
                    } else {
                        PushSettingsUtil.toggleChatSoundOrOn(settings)
                    }

                    VkAccountApi.updatePushSettings(settings.settings, callback = object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            progressDialog?.dismiss()
                            if (result == 1) {
                                context?.let { PushSettingsUtil.saveSettings(it, settings) }
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                            progressDialog?.dismiss()
                            context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show() }
                        }
                    })
                }
            })
            list.add(soundSwitch)
            list.add(SettingsDividerView(ctx))
            val vibrateEnabled = isChatVibrateEnabled(ctx)
            val vibrateSwitch = SwitcherView(ctx)
            vibrateSwitch.bindText(vibrateEnabled, getString(R.string.settings_notifications_vibrate), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    context?.let {
                        // Local-only preference under "chat_vibrate", kept separate from the
                        // messages "vibrate" key.
                        PrefsHelper.putScopedBoolean(it.applicationContext, "chat_vibrate", isChecked)
                    }
                }
            })
            list.add(vibrateSwitch)
        }
        adapter?.getItems()?.add(MixedItemAdapter.CardItem(list))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onPurchaseClick(view: View) {
        val activity = activity
        val application = activity?.application
        // Billing is reached only through App. If the fragment is detached or the application is
        // another type, the click is silently ignored.
        if (application is App) {
            if (application.billingManager.isInitialized()) {
                // The ownership check comes first so an already purchased product is never offered
                // again.
                if (PurchaseState.isPurchased()) {
                    Toast.makeText(context, R.string.already_purchased, Toast.LENGTH_SHORT).show()
                } else {
                    application.billingManager.purchase(activity, Product.PREMIUM)
                }
            } else {
                Toast.makeText(context, getString(R.string.purchases_not_init), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadNotificationsSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { PushSettingsUtil.saveSettings(it, result) }
                showNotificationsSettings(result)
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                    // On failure the screen is built from the last saved copy, after the error
                    // toast.
                    showNotificationsSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun onNotificationsHelpClick(view: View) {
        context?.let { openSettingsPage(it, "notifications") }
    }

    private companion object
}
