/*
 * Handles the offline-mode switch: every toggle posts UpdateForceToast and saves be_offline as a
 * PreferencesStore int of 1 or 0 and as a scoped boolean. Enabling it also cancels the
 * ConstantOnlineReceiver alarm and clears const_online in both stores, the mirror of what
 * ConstOnlineListener does to be_offline. The fragment's section is redrawn afterwards in either
 * case, so both switches show the stored values.
 */
package com.alsarex.kontakt.fragment

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.storage.PreferencesStore
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus

internal class OfflineModeListener(private val context: Context,
                                   private val fragment: SettingsFragment,
                                   val list1: ArrayList<LayoutItem>,
                                   val list2: ArrayList<LayoutItem>,
                                   val list3: ArrayList<LayoutItem>,
                                   val list4: ArrayList<LayoutItem>,
                                   val list5: ArrayList<LayoutItem>,
                                   val list6: ArrayList<LayoutItem>) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PreferencesStore.setBeOffline(if (enabled) 1 else 0)
        PrefsHelper.putScopedBoolean(context, "be_offline", enabled)
        if (enabled) {
            // Offline mode turns constant online off and stops its alarm
            (fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.apply {
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                // Built with the same receiver and request code 0 as in ConstOnlineListener, so
                // this cancels the alarm scheduled there.
                cancel(PendingIntent.getBroadcast(fragment.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
            }
            PreferencesStore.setConstOnline(0)
            PrefsHelper.putScopedBoolean(context, "const_online", false)
        }

        fragment.showSection()
    }
}
