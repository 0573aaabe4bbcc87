package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

/**
 * Stores the switch state as the scoped boolean title_newsfeeds under the application context,
 * with no theme or section refresh.
 */
internal class TitleNewsfeedsListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context.applicationContext, "title_newsfeeds", enabled)
    }
}
