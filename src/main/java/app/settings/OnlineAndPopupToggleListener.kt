/*
 * Writes the switch state straight to disableOnlineAndPopup, so checked means disabled, after
 * posting UpdateForceToast. IncognitoPopupToggleListener, by contrast, stores its switch inverted.
 */
package app.settings

import android.content.Context
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateForceToast

class OnlineAndPopupToggleListener(private val context: Context) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableOnlineAndPopup", isChecked)
    }
}
