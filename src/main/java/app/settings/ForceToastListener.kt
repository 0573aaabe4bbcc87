/*
 * Handles the switch for forced toasts: it posts an UpdateForceToast event and stores the inverted
 * value, so checking the switch writes false to "disableIncognitoToast".
 */
package app.settings

import android.content.Context
import app.util.PrefsHelper
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateForceToast
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView

class ForceToastListener(private val context: Context): SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(checked: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableIncognitoToast", !checked)
    }
}
