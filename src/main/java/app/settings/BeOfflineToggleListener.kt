/*
 * Handles the appear-offline switch. The choice is saved to the UnreadCounters flag as 1 or 0 and
 * to scoped preferences. Turning it on also ends constant-online mode: it cancels that mode's
 * receiver alarm and clears its flag and preference, so this switch never leaves both modes on.
 * The fragment is redrawn last, so it shows both changes.
 */
package app.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.data.UnreadCounters
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver

class BeOfflineToggleListener(private val context: Context, private val fragment: SettingsFragment) :
    SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        UnreadCounters.beOffline = if (isChecked) 1 else 0
        PrefsHelper.putScopedBoolean(context, "be_offline", isChecked)
        if (isChecked) {
            val mAlarm = fragment.context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            mAlarm?.let {
                // FLAG_IMMUTABLE is required from API 31. The same receiver intent, request code 0
                // and flags as ConstantOnlineToggleListener let this PendingIntent match the
                // scheduled alarm, so cancel removes it.
                val flags = if (Build.VERSION.SDK_INT >= 31) {
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
                val intent = Intent(fragment.context, ConstantOnlineReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(fragment.context, 0, intent, flags)
                it.cancel(pendingIntent)
            }
            UnreadCounters.constOnline = 0
            PrefsHelper.putScopedBoolean(context, "const_online", false)
        }
        fragment.showSection()
    }
}
