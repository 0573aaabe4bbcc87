/*
 * Turns a toggle of the mentions switch row into a dialog that offers off, friends of friends or
 * on. The MentionsChoiceListener it creates keeps this listener, so it can reach the fragment and
 * the settings, along with the toggle's enabled state and callback.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import com.alsarex.kontakt.R
import api.APIManager
import dialogs.DialogHelper
import com.alsarex.kontakt.model.AccountPushSettings
import app.ui.SwitchRowView

class MentionsSettingsListener(val fragment: SettingsFragment, val settings: AccountPushSettings, val firstItems: ArrayList<*>,
                              val secondItems: ArrayList<*>, val thirdItems: ArrayList<*>, val fourthItems: ArrayList<*>) : SwitchRowView.ToggleListener {
    override fun onToggle(enabled: Boolean, callback: APIManager.ActionCallback?) {
        DialogHelper.showFrOfFrDialog(fragment.context, fragment.getString(R.string.settings_mentions),
                fragment.getString(R.string.cancel), MentionsChoiceListener(this, enabled, callback))
    }
}
