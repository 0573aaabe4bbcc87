/*
 * Builds two rows of round colour swatches for a settings screen: one from the given main colour
 * resources, and one from the additional shades that ColorPalette returns for mainColor. setColors
 * rebuilds both rows from scratch on each call and ties every swatch to one weakly held
 * OnColorSelectedListener. Main swatches report a colour on its own, and additional swatches
 * report it paired with mainColor. A stroke in the themed border colour marks a main swatch equal
 * to mainColor and an additional swatch equal to selectedColor.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils
import app.util.ColorPalette
import app.util.AppUtils
import java.lang.ref.WeakReference

class SettingsColorPickerView(context: Context) : ConstraintLayout(context) {
    @BindView(R.id.main_color_title)
    lateinit var mMainColorTitle: TextView
    @BindView(R.id.main_color_layout)
    lateinit var mMainColorLayout: LinearLayoutCompat
    @BindView(R.id.add_color_title)
    lateinit var mAddColorTitle: TextView
    @BindView(R.id.add_color_layout)
    lateinit var mAddColorLayout: LinearLayoutCompat

    init {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
            inflate(context, R.layout.settings_color_picker_view, this)
            ButterKnife.bind(this)
    
            ViewCompat.setBackground(this, ThemeUtils.getThemeDrawable(context,
                    R.attr.selectableItemBackground))
            isClickable = true
            isFocusable = true
    }

    fun setColors(selectedColor: Int, mainColor: Int,
                  titleColor: String, titleColorMain: String, colors:IntArray,
                  onSelectedColorListener: WeakReference<OnColorSelectedListener>) {
        // Reads colorPickerBorderColor from the theme, falling back to white, and recycles the
        // array before any swatch is built.
        val attrs = intArrayOf(R.attr.colorPickerBorderColor)
        val ta = context.theme.obtainStyledAttributes(attrs)
        val strokeColor = ta.getColor(0, Color.WHITE)
        ta.recycle()

        mMainColorTitle.text = titleColorMain
        mAddColorTitle.text = titleColor
        val addColors = ColorPalette.getColors(context, mainColor)
        // The second loop reads addColors at indices 0 until this count, so the count must not
        // exceed the array length.
        val addColorsCount = ColorPalette.getColorCount(context, mainColor)
        // Clearing the row first keeps repeated calls from appending duplicate swatches.
        mMainColorLayout.removeAllViews()
        val colorSize = AppUtils.dpIntToPx(context, 36)
        val margin = AppUtils.dpIntToPx(context, 8)

        // colors holds colour resource ids, not colour values, and each id is resolved before it
        // is compared. For example, three ids give three swatches, and any swatch whose resolved
        // value equals mainColor gets the stroke.
        for (colorRes in colors) {
            val colorValue = ContextCompat.getColor(context, colorRes)
            val iv = FrameLayout(context)
            val params = LinearLayoutCompat.LayoutParams(colorSize, colorSize)
            params.setMargins(margin, margin, 0, margin)
            iv.layoutParams = params
            iv.setBackgroundResource(R.drawable.color_round)
            iv.setOnClickListener(SelectedColorClickListener(onSelectedColorListener, colorValue))
            val background = iv.background
            // How the colour is applied depends on the drawable class that color_round inflates
            // to. Only the GradientDrawable branch draws or clears the selection stroke.
            if (background is ShapeDrawable) {
                background.paint.color = colorValue
            } else if (background is GradientDrawable) {
                background.setColor(colorValue)
                if (colorValue == mainColor) {
                    background.setStroke(context.resources.getDimension(R.dimen.color_stroke_width).toInt(),
                            strokeColor)
                } else {
                    background.setStroke(0, Color.WHITE)
                }
            } else if (background is ColorDrawable) {
                background.color = ContextCompat.getColor(context, colorRes)
            }
            mMainColorLayout.addView(iv)
        }

        mAddColorLayout.removeAllViews()

        // Each additional swatch passes mainColor as the base colour, so the listener learns both
        // the shade picked and the main colour it belongs to.
        for (i in 0 until addColorsCount) {
            val colorValue = ContextCompat.getColor(context, addColors[i])
            val iv = FrameLayout(context)
            val params = LinearLayoutCompat.LayoutParams(colorSize, colorSize)
            params.setMargins(margin, margin, 0, margin)
            iv.layoutParams = params
            iv.setBackgroundResource(R.drawable.color_round)
            iv.setOnClickListener(SelectedColorPairClickListener(onSelectedColorListener,
                    colorValue, mainColor))
            val background = iv.background
            if (background is ShapeDrawable) {
                background.paint.color = colorValue
            } else if (background is GradientDrawable) {
                background.setColor(colorValue)
                // In this row the stroke follows selectedColor rather than mainColor, marking the
                // currently chosen shade.
                if (colorValue == selectedColor) {
                    background.setStroke(context.resources.getDimension(R.dimen.color_stroke_width).toInt(),
                            strokeColor)
                } else {
                    background.setStroke(0, Color.WHITE)
                }
            } else if (background is ColorDrawable) {
                background.color = colorValue
            }
            mAddColorLayout.addView(iv)
        }

    }

    /**
     * Receives the picked colour and its base colour; for main-row swatches both arguments hold
     * the same value.
     */
    interface OnColorSelectedListener {
        fun onColorSelected(selectedColor: Int, baseColor: Int)
    }
}
