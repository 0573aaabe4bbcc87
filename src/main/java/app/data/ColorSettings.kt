/*
 * Holds color and display settings as mutable process-wide state in a singleton, with most colors
 * paired with a Boolean that records whether that color has been loaded. Values and flags change
 * only through their own setters. The exception is setSelectedColor, which also resets the
 * translucent color and its flag, so a custom translucent color has to be applied after it.
 * resetDefaults returns the object to its starting values, apart from bubbleAlpha.
 */
package app.data

import android.graphics.Color

object ColorSettings {
    /**
     * A Loaded flag is never set by its color's setter, so callers set the color and the flag
     * separately. These flags change only through the flag setters, setSelectedColor and
     * resetDefaults.
     */
    private var translucentSelectedColorLoaded = false
    private var translucentSelectedColor = Color.BLUE
    private var selectedColorLoaded = false
    private var selectedColor = Color.BLUE
    private var toolbarColorLoaded = false
    private var toolbarColor = Color.BLUE
    private var selectedColorMainLoaded = false
    private var selectedColorMain = Color.BLUE
    private var toolbarColorMainLoaded = false
    private var toolbarColorMain = Color.BLUE
    /**
     * Alpha on a 0..255 scale once set through setBubbleAlphaPercent; resetDefaults does not touch
     * it.
     */
    private var bubbleAlpha = 100
    private var textSize = Color.WHITE
    private var coloredLinks = Color.WHITE
    private var wallpaperBlur = Color.WHITE
    private var shadowColor = Color.WHITE

    fun setTranslucentSelectedColor(color: Int) {
        translucentSelectedColor = color
    }

    fun getToolbarColor(): Int = toolbarColor

    fun setSelectedColorMain(color: Int) {
        selectedColorMain = color
    }

    fun setTranslucentSelectedColorLoaded(loaded: Boolean) {
        translucentSelectedColorLoaded = loaded
    }

    fun getSelectedColor(): Int = selectedColor

    fun getSelectedColorMain(): Int = selectedColorMain

    fun getToolbarColorMain(): Int = toolbarColorMain

    fun getBubbleAlpha(): Int = bubbleAlpha

    fun getTextSize(): Int = textSize

    fun getTranslucentSelectedColor(): Int = translucentSelectedColor

    fun isSelectedColorMainLoaded(): Boolean = selectedColorMainLoaded

    fun isToolbarColorMainLoaded(): Boolean = toolbarColorMainLoaded

    fun setToolbarColorMain(color: Int) {
        toolbarColorMain = color
    }

    fun setToolbarColorMainLoaded(loaded: Boolean) {
        toolbarColorMainLoaded = loaded
    }

    fun setTextSize(size: Int) {
        textSize = size
    }

    fun getColoredLinks(): Int = coloredLinks

    fun setColoredLinks(flag: Int) {
        coloredLinks = flag
    }

    fun setSelectedColorLoaded(loaded: Boolean) {
        selectedColorLoaded = loaded
    }

    fun isTranslucentSelectedColorLoaded(): Boolean = translucentSelectedColorLoaded

    fun isToolbarColorLoaded(): Boolean = toolbarColorLoaded

    fun isSelectedColorLoaded(): Boolean = selectedColorLoaded

    fun setWallpaperBlur(blur: Int) {
        wallpaperBlur = blur
    }

    /**
     * This also clears translucentSelectedColorLoaded and overwrites translucentSelectedColor. Call
     * setTranslucentSelectedColor afterwards if a custom translucent color must survive.
     */
    fun setSelectedColor(color: Int) {
        // With the flag cleared, isTranslucentSelectedColorLoaded reports false until
        // setTranslucentSelectedColorLoaded(true) is called again.
        translucentSelectedColorLoaded = false
        translucentSelectedColor = Color.BLUE
        selectedColor = color
    }

    fun setSelectedColorMainLoaded(loaded: Boolean) {
        selectedColorMainLoaded = loaded
    }

    fun setToolbarColor(color: Int) {
        toolbarColor = color
    }

    fun setToolbarColorLoaded(loaded: Boolean) {
        toolbarColorLoaded = loaded
    }

    /**
     * Every color goes back to Color.BLUE and every Loaded flag to false, while textSize,
     * coloredLinks, wallpaperBlur and shadowColor go back to Color.WHITE.
     */
    fun resetDefaults() {
        translucentSelectedColorLoaded = false
        translucentSelectedColor = Color.BLUE
        selectedColorLoaded = false
        // This runs after translucentSelectedColor is assigned, so translucentSelectedColor ends up
        // with the value set inside setSelectedColor.
        setSelectedColor(Color.BLUE)
        toolbarColorLoaded = false
        toolbarColor = Color.BLUE
        selectedColorMainLoaded = false
        selectedColorMain = Color.BLUE
        toolbarColorMainLoaded = false
        toolbarColorMain = Color.BLUE
        textSize = Color.WHITE
        coloredLinks = Color.WHITE
        wallpaperBlur = Color.WHITE
        shadowColor = Color.WHITE
    }

    // Converts a percentage into a 0..255 alpha value.
    fun setBubbleAlphaPercent(percent: Int) {
        // The product is truncated toward zero, so 50 becomes 127 rather than 128, and input
        // outside 0..100 is not clamped.
        bubbleAlpha = (percent.toFloat() * 2.55f).toInt()
    }
}
