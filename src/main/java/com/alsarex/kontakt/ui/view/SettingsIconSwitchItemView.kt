/*
 * Declares a settings row type that holds an icon, a text and a SwitchCompat as
 * ButterKnife-annotated fields, and that has only a protected no-argument constructor and no
 * inflation or binding of its own.
 */
package com.alsarex.kontakt.ui.view

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import com.alsarex.kontakt.R

class SettingsIconSwitchItemView : ConstraintLayout {

    @BindView(R.id.image) lateinit var mImage: ImageView
    @BindView(R.id.text) lateinit var mText: TextView
    @BindView(R.id.switch_button) lateinit var mSwitchButton: SwitchCompat

    protected constructor() : super(null)
}
