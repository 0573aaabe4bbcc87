/*
 * Stores the colored navigation bar switch as a scoped preference under the application context,
 * then calls applyFragmentSystemBars on the fragment. The write comes before that call.
 */
package app.settings

import android.content.Context
import app.kontakt.extensions.applyFragmentSystemBars
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper

class NavigationBarListener(private val context: Context, private val fragment: SettingsFragment) : SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(checked: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "navigation_bar_colored", checked)
        fragment.applyFragmentSystemBars()
    }
}
