package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.utils.PreferencesHelper

class FriendsSwitchListener(val context: Context) : SettingsSwitchItemView.SwitchToggleListener {
    override fun onToggled(toggled: Boolean) {
        // The key must match the one used to read this preference back.
        PreferencesHelper.putBoolean(context.applicationContext, "title_friends", toggled)
    }
}
