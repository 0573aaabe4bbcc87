/*
 * Reports a tapped additional colour paired with its base colour to a weakly held listener, so the
 * swatches never keep the listener alive; after collection, clicks do nothing.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import java.lang.ref.WeakReference

internal class SelectedColorPairClickListener(
        private var listenerRef: WeakReference<SettingsColorPickerView.OnColorSelectedListener>,
        private var color: Int,
        private var baseColor: Int
): View.OnClickListener {
    override fun onClick(v: View?) {
        listenerRef.get()?.onColorSelected(color, baseColor)
    }
}
