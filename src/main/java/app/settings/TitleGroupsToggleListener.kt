/*
 * Saves the groups title switch under title_groups through the application context, with no event
 * or redraw.
 */
package app.settings

import android.content.Context
import app.util.PrefsHelper
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView

class TitleGroupsToggleListener(private val context: Context) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(isChecked: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "title_groups", isChecked)
    }
}
