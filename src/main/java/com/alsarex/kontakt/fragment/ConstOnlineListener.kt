/*
 * Handles the constant-online switch. Turning it on saves the flag, posts UpdateForceToast, clears
 * the offline flag, cancels any pending ConstantOnlineReceiver alarm, sends an online request
 * through VkApi and schedules an exact wake-up alarm for that receiver. Turning it off saves the
 * flag and cancels the alarm. Both branches end by redrawing the fragment's section, so the
 * switches shown come from the stored values.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.network.api.VkApi
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.storage.PreferencesStore
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus

internal class ConstOnlineListener(private val context: Context,
                                   private val fragment: SettingsFragment,
                                   val list1: ArrayList<LayoutItem>,
                                   val list2: ArrayList<LayoutItem>,
                                   val list3: ArrayList<LayoutItem>,
                                   val list4: ArrayList<LayoutItem>,
                                   val list5: ArrayList<LayoutItem>,
                                   val list6: ArrayList<LayoutItem>) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        // Written both as a PreferencesStore int and as a scoped boolean; be_offline is written as
        // the same pair below.
        PreferencesStore.setConstOnline(if (enabled) 1 else 0)
        PrefsHelper.putScopedBoolean(context, "const_online", enabled)
        if (enabled) {
            EventBus.getDefault().post(UpdateForceToast())
            // Constant online and offline mode exclude each other, so enabling this one clears
            // be_offline in both stores.
            PreferencesStore.setBeOffline(0)
            PrefsHelper.putScopedBoolean(context, "be_offline", false)
            val alarmManager = (fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
            alarmManager?.apply {
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                // Built from the same receiver and request code 0 as in the other branch and in
                // OfflineModeListener, so the cancel calls there reach the alarm scheduled here.
                val pendingIntent = PendingIntent.getBroadcast(fragment.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                cancel(pendingIntent)
                VkApi.setOnline(OnlineStatusCallback())
                // Fires the receiver again 280 seconds from now
                AlarmManagerCompat.setExactAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 - 20000, pendingIntent)
            }
        } else {
            (fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.apply {
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                cancel(PendingIntent.getBroadcast(fragment.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
            }
        }

        fragment.showSection()
    }
}
