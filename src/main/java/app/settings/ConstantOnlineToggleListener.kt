/*
 * Handles the stay-online switch. Turning it on clears offline mode and cancels any pending
 * ConstantOnlineReceiver alarm. It then sends one online request through VkAccountApi and sets the
 * receiver as an exact wake-up alarm that may fire in idle. Turning it off only cancels that
 * alarm. Flags go to UnreadCounters and scoped preferences before any alarm work, and the fragment
 * is redrawn last.
 */
package app.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import app.data.UnreadCounters
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.vk.api.VkAccountApi
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver

class ConstantOnlineToggleListener(private val context: Context, private val fragment: SettingsFragment) :
    SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        UnreadCounters.constOnline = if (isChecked) 1 else 0
        PrefsHelper.putScopedBoolean(context, "const_online", isChecked)
        if (isChecked) {
            EventBus.getDefault().post(UpdateForceToast())
            // Turning this on forces offline off, just as BeOfflineToggleListener forces this mode
            // off, so the two never stay on together from these switches.
            UnreadCounters.beOffline = 0
            PrefsHelper.putScopedBoolean(context, "be_offline", false)
            val mAlarm = fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val flags = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
            mAlarm?.let {
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(fragment.context, 0, intent, flags)
                // Clears any alarm already set for the receiver before the same PendingIntent is
                // used for the new one.
                it.cancel(pendingIntent)
                // The online request is sent now and its result is dropped. The alarm only covers
                // later runs. Toggled at time t ms, the alarm is set for t + 300000 - 20000 = t +
                // 280000, which is 4 min 40 s later.
                VkAccountApi.setOnline(BooleanNoopCallback())
                // next run fires 20 seconds before the five-minute period ends
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    it,
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 300000 - 20000,
                    pendingIntent
                )
            }
        } else {
            val mAlarm = fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val flags = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
            // If no AlarmManager is available, the cancel is skipped and the preference still
            // reads off.
            mAlarm?.let {
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(fragment.context, 0, intent, flags)
                it.cancel(pendingIntent)
            }
        }
        fragment.showSection()
    }
}
