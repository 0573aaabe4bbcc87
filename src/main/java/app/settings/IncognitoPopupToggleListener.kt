/*
 * Stores the incognito-popup switch inverted: checked writes false to disableIncognitoPopup and
 * unchecked writes true. UpdateForceToast is posted before the write.
 */
package app.settings

import android.content.Context
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateForceToast

class IncognitoPopupToggleListener(private val context: Context) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        EventBus.getDefault().post(UpdateForceToast())
        PrefsHelper.putScopedBoolean(context, "disableIncognitoPopup", !isChecked)
    }
}
