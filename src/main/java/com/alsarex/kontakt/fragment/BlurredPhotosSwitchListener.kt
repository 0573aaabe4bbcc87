/*
 * Applies the blurred-photos settings switch: each toggle sets the UnreadCounters flag to 1 or 0
 * and saves the same choice as a scoped boolean preference.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import app.data.UnreadCounters
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import app.util.PrefsHelper

class BlurredPhotosSwitchListener(private val context: Context) : SettingsSwitchItemView.SwitchToggleListener {

    override fun onToggled(boolean: Boolean) {
        UnreadCounters.setLoadBlurredPhotos(if (boolean) 1 else 0)
        PrefsHelper.putScopedBoolean(context.applicationContext, "loadBlurredPhotos", boolean)
    }

}
