package app.settings

import android.content.Context
import app.util.PrefsHelper
import app.ui.SwitcherView

class TitleGroupsToggleListener(private val context: Context) : SwitcherView.OnCheckedListener {
    /**
     * Stores the switch state under "title_groups" via the application context.
     */
    override fun onCheckedChanged(isChecked: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "title_groups", isChecked)
    }
}
