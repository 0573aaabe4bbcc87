/*
 * Persists the auto-play GIF switch in two stores: as 1 or 0 through PreferencesStore, and as a
 * scoped boolean under "autoPlayGifs" on the application context.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import app.data.UnreadCounters as PreferencesStore
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

class AutoPlayGifsListener internal constructor(private val context: Context) :
    SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(enabled: Boolean) {

        PreferencesStore.setAutoPlayGifs(if (enabled) 1 else 0)
        PrefsHelper.putScopedBoolean(context.applicationContext, "autoPlayGifs", enabled)
    }
}
