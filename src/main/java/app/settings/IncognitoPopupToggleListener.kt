package app.settings

import android.content.Context
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import bi.c_2
import com.alsarex.kontakt.events.UpdateForceToast

class IncognitoPopupToggleListener(private val context: Context) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        c_2.c().k(UpdateForceToast())
        // The value is stored inverted, so a checked switch writes false to
        // "disableIncognitoPopup".
        PrefsHelper.putScopedBoolean(context, "disableIncognitoPopup", !isChecked)
    }
}
