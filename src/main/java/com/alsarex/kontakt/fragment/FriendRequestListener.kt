/*
 * Reacts to the friend-request switch by opening a choice dialog instead of changing the settings
 * directly.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import com.alsarex.kontakt.R
import dialogs.DialogHelper
import com.alsarex.kontakt.model.AccountPushSettings
import api.APIManager.ActionCallback as ApiCallback
import app.ui.SwitchRowView

class FriendRequestListener internal constructor(
    internal val fragment: SettingsFragment,
    internal val settings: AccountPushSettings,
    private val messageItems: ArrayList<*>,
    private val chatItems: ArrayList<*>,
    private val soundItems: ArrayList<*>,
    private val iconItems: ArrayList<*>
) : SwitchRowView.ToggleListener {

    override fun onToggle(enabled: Boolean, callback: ApiCallback?) {

        // The new state and callback are packed into a SettingsChoiceListener. When a mode is
        // picked, it reads fragment and settings back from this instance.
        DialogHelper.showMutualDialog(fragment.context, fragment.getString(R.string.settings_friend_request),
            fragment.getString(R.string.cancel), SettingsChoiceListener(this, enabled, callback))
    }
}
