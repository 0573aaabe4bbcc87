/*
 * Shows two rows of round color swatches under two titles and reports the swatch the user taps.
 * bindColors fills the first row from the given color resource ids and the second from the palette
 * that ColorPalette returns for paletteKey. It clears both rows first, so it can be called again.
 * Each swatch is a FrameLayout whose round background is mutated and painted with its color, and
 * outlined with the theme border color when it matches the current choice. Clicks reach the caller
 * only through a weak reference that is looked up at click time.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.kontakt.extensions.resolveDrawableAttr
import app.util.AppUtils
import app.util.ColorPalette
import com.alsarex.kontakt.R
import java.lang.ref.WeakReference

/**
 * Custom view of color palette to pick color
 *
 */
class ColorPickerView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    // Row that holds one swatch per entry of the colors argument to bindColors.
    private val mainColorsLayout: LinearLayoutCompat
    private val addColorsLayout: LinearLayoutCompat
    private val mainColorTitle: TextView
    private val addColorTitle: TextView

    init {
        inflate(context, R.layout.settings_color_picker_view, this)

        mainColorsLayout = findViewById(R.id.main_colors_layout)
        addColorsLayout = findViewById(R.id.add_colors_layout)
        mainColorTitle = findViewById(R.id.main_color_title)
        addColorTitle = findViewById(R.id.add_color_title)
        // Uses the theme's selectable item background and makes the whole view clickable and
        // focusable, so it gives touch feedback like a settings row.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        isClickable = true
        isFocusable = true
    }

    /**
     * Setup elements (all possible colors) in color widget
     *
     * @param mainPrimaryColor selected color, outlined among the additional colors
     * @param paletteKey selected main color, outlined among the main colors; its palette gives the additional colors
     * @param titleColor title of the additional colors
     * @param titleColorMain title of the main colors
     * @param colors ids of main colors
     * @param onSelectedColorListener weakly held color selected listener
     */
    fun bindColors(
        mainPrimaryColor: Int,
        paletteKey: Int,
        titleColor: String,
        titleColorMain: String,
        colors: IntArray,
        onSelectedColorListener: WeakReference<OnColorSelectedListener>,
    ) {
        // Border color for the outlined swatch, read from the theme. The literal fallback is used
        // when the attribute is missing, and the typed array is recycled right after this single
        // read.
        val attrs = context.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPickerBorderColor))
        val colorStroke = attrs.getColor(0, -0x1)
        attrs.recycle()

        this.mainColorTitle.text = titleColorMain
        this.addColorTitle.text = titleColor

        // The loop over the palette walks indices up to this count, so the count must not exceed
        // the size of predefinedColors.
        val predefinedColors = ColorPalette.getColors(context, paletteKey)
        val predefinedColorsCount = ColorPalette.getColorCount(context, paletteKey)

        // Cleared before filling, so a repeated bind replaces the swatches instead of adding to
        // them.
        this.mainColorsLayout.removeAllViews()
        // Each swatch is 36dp square with 8dp margins at start, top and bottom and none at the
        // end, so neighbours sit 8dp apart.
        val itemSize = AppUtils.dpIntToPx(context, 36)
        val marginSize = AppUtils.dpIntToPx(context, 8)

        for (mainColor in colors) {
            val colorInt = ContextCompat.getColor(context, mainColor)
            val roundColorView = FrameLayout(context)
            val layoutParams =
                LinearLayoutCompat.LayoutParams(
                    itemSize,
                    itemSize,
                )
            layoutParams.setMargins(marginSize, marginSize, 0, marginSize)
            roundColorView.layoutParams = layoutParams
            roundColorView.setBackgroundResource(R.drawable.color_round)
            // Main swatches pass the same resolved color as both arguments. If the listener has
            // been collected, get() returns null and the tap does nothing.
            roundColorView.setOnClickListener { v: View? ->
                onSelectedColorListener.get()?.onColorSelected(
                    colorInt,
                    colorInt,
                )
            }

            // The branch depends on the drawable type inflated from color_round. Any other type is
            // left unpainted. Each swatch paints its own copy: the drawables of one resource share
            // their state until mutated.
            when (val drawable = roundColorView.background.mutate()) {
                is ShapeDrawable -> {
                    drawable.paint.color = colorInt
                }
                is GradientDrawable -> {
                    drawable.setColor(colorInt)
                    // Outlined only when the resolved color int equals paletteKey. Every other
                    // swatch gets a zero-width stroke, which also clears any outline on the
                    // mutated drawable.
                    if (colorInt == paletteKey) {
                        drawable.setStroke(
                            context.resources.getDimension(R.dimen.color_stroke_width).toInt(),
                            colorStroke,
                        )
                    } else {
                        drawable.setStroke(0, -0x1)
                    }
                }
                is ColorDrawable -> {
                    drawable.color = ContextCompat.getColor(context, mainColor)
                }
            }
            mainColorsLayout.addView(roundColorView)
        }

        this.addColorsLayout.removeAllViews()
        for (idx in 0 until predefinedColorsCount) {
            val colorId = predefinedColors[idx]
            val colorInt = ContextCompat.getColor(context, colorId)
            val roundColorView = FrameLayout(context)

            val layoutParams =
                LinearLayoutCompat.LayoutParams(
                    itemSize,
                    itemSize,
                )
            layoutParams.setMargins(marginSize, marginSize, 0, marginSize)
            roundColorView.layoutParams = layoutParams
            roundColorView.setBackgroundResource(R.drawable.color_round)
            // Palette swatches report the picked color together with paletteKey, so the listener
            // learns which main color the pick belongs to.
            roundColorView.setOnClickListener { v: View? ->
                onSelectedColorListener.get()?.onColorSelected(
                    colorInt,
                    paletteKey,
                )
            }

            when (val drawable = roundColorView.background.mutate()) {
                is ShapeDrawable -> {
                    drawable.paint.color = colorInt
                }
                is GradientDrawable -> {
                    drawable.setColor(colorInt)
                    // The outline marks every palette swatch whose color equals mainPrimaryColor.
                    // If that color is not in this palette, none is outlined.
                    if (colorInt == mainPrimaryColor) {
                        drawable.setStroke(
                            context.resources.getDimension(R.dimen.color_stroke_width).toInt(),
                            colorStroke,
                        )
                    } else {
                        drawable.setStroke(0, -0x1)
                    }
                }
                is ColorDrawable -> {
                    drawable.color = colorInt
                }
            }
            addColorsLayout.addView(roundColorView)
        }
    }

    // Callback for a tapped swatch. bindColors holds it only weakly, so the caller must keep its
    // own strong reference for taps to arrive.
    interface OnColorSelectedListener {
        /**
         * Called after user select colors
         *
         * @param mainColor the picked color
         * @param paletteKey the main color the picked color belongs to
         */
        fun onColorSelected(
            mainColor: Int,
            paletteKey: Int,
        )
    }
}
