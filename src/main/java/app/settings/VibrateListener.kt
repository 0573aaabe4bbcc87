/*
 * Stores the message vibration switch as the scoped "msg_vibrate" preference, using the
 * application context rather than the one passed in.
 */
package app.settings

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper

class VibrateListener(private val context: Context): SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(checked: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "msg_vibrate", checked)
    }
}
