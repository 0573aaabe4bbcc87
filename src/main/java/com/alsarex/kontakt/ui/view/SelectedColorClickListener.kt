/*
 * Reports one swatch colour to a weakly held listener as both the selected and the base colour;
 * once the listener is collected, clicks do nothing.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import java.lang.ref.WeakReference

internal class SelectedColorClickListener(
        private var listenerRef: WeakReference<SettingsColorPickerView.OnColorSelectedListener>,
        private var color: Int
): View.OnClickListener {
    override fun onClick(v: View?) {
        listenerRef.get()?.onColorSelected(color, color)
    }
}
