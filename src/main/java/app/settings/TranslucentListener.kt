/*
 * Stores the translucent switch as a scoped preference under the application context, then
 * reapplies the fragment's system bars through applyFragmentSystemBars.
 */
package app.settings

import android.content.Context
import app.kontakt.extensions.applyFragmentSystemBars
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper

class TranslucentListener(private val context: Context, private val fragment: SettingsFragment): SwitcherView.OnCheckedListener {
    override fun onCheckedChanged(checked: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "translucent", checked)
        fragment.applyFragmentSystemBars()
    }
}
