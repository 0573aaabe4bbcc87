/*
 * Reacts to the likes row being toggled by opening the friends-of-friends choice dialog. A new
 * confirm listener is made for each toggle and carries this listener, the new state and the row's
 * callback. The fragment and the settings object are read through this listener by the confirm
 * listener and the result handlers.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import com.alsarex.kontakt.R
import dialogs.DialogHelper
import com.alsarex.kontakt.model.AccountPushSettings
import api.APIManager
import app.ui.SwitchRowView

class LikesSwitchListener(val fragment: SettingsFragment, val settings: AccountPushSettings,
                          val items1: ArrayList<*>, val items2: ArrayList<*>,
                          val items3: ArrayList<*>, val items4: ArrayList<*>) :
        SwitchRowView.ToggleListener {

    /**
     * The callback is not called here; it runs later from a result handler, or never if the dialog
     * is cancelled.
     */
    override fun onToggle(enabled: Boolean, callback: APIManager.ActionCallback?) {
        DialogHelper.showFrOfFrDialog(fragment.context,
                fragment.getString(R.string.settings_likes),
                fragment.getString(R.string.cancel),
                LikesConfirmListener(this, enabled, callback))
    }

}
