package app.data

import android.graphics.Color

object ColorSettings {
    private var darkMode = false
    private var primaryColor = Color.BLUE
    private var roundedCorners = false
    private var accentColor = Color.BLUE
    private var compactMode = false
    private var secondaryColor = Color.BLUE
    private var tintEnabled = false
    private var tintColor = Color.BLUE
    private var animationsEnabled = false
    private var highlightColor = Color.BLUE
    private var opacity = 100
    private var badgeColor = Color.WHITE
    private var borderColor = Color.WHITE
    private var linkColor = Color.WHITE
    private var shadowColor = Color.WHITE

    fun setPrimaryColor(color: Int) {
        primaryColor = color
    }

    fun getSecondaryColor(): Int = secondaryColor

    fun setTintColor(color: Int) {
        tintColor = color
    }

    fun setDarkMode(enabled: Boolean) {
        darkMode = enabled
    }

    fun getAccentColor(): Int = accentColor

    fun getTintColor(): Int = tintColor

    fun getHighlightColor(): Int = highlightColor

    fun getOpacity(): Int = opacity

    fun getBadgeColor(): Int = badgeColor

    fun getPrimaryColor(): Int = primaryColor

    fun isTintEnabled(): Boolean = tintEnabled

    fun isAnimationsEnabled(): Boolean = animationsEnabled

    fun setHighlightColor(color: Int) {
        highlightColor = color
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        animationsEnabled = enabled
    }

    fun setBadgeColor(color: Int) {
        badgeColor = color
    }

    fun getBorderColor(): Int = borderColor

    fun setBorderColor(color: Int) {
        borderColor = color
    }

    fun setRoundedCorners(enabled: Boolean) {
        roundedCorners = enabled
    }

    fun isDarkMode(): Boolean = darkMode

    fun isCompactMode(): Boolean = compactMode

    fun isRoundedCorners(): Boolean = roundedCorners

    fun setLinkColor(color: Int) {
        linkColor = color
    }

    /**
     * This also clears darkMode and overwrites primaryColor. Call setPrimaryColor afterwards if a
     * custom primary color must survive.
     */
    fun setAccentColor(color: Int) {
        darkMode = false
        primaryColor = -0xffff01
        accentColor = color
    }

    fun setTintEnabled(enabled: Boolean) {
        tintEnabled = enabled
    }

    fun setSecondaryColor(color: Int) {
        secondaryColor = color
    }

    fun setCompactMode(enabled: Boolean) {
        compactMode = enabled
    }

    fun resetDefaults() {
        darkMode = false
        primaryColor = Color.BLUE
        roundedCorners = false
        // This runs after primaryColor is assigned, so primaryColor ends up with the value set
        // inside setAccentColor.
        setAccentColor(Color.BLUE)
        compactMode = false
        secondaryColor = Color.BLUE
        tintEnabled = false
        tintColor = Color.BLUE
        animationsEnabled = false
        highlightColor = Color.BLUE
        badgeColor = Color.WHITE
        borderColor = Color.WHITE
        linkColor = Color.WHITE
        shadowColor = Color.WHITE
    }

    // Converts a percentage into a 0..255 alpha value.
    fun setOpacityPercent(percent: Int) {
        opacity = (percent.toFloat() * 2.55f).toInt()
    }
}
