// Stand-in for the text style of the Yandex Div kit's slider (com.yandex.div.internal.widget.slider):
// font size, typeface, x and y offsets and text colour.
package com.yandex.div.internal.widget.slider;

import android.graphics.Typeface;

public class SliderTextStyle {

    private final float fontSize;
    private final Typeface typeface;
    private final float offsetX;
    private final float offsetY;
    private final int textColor;

    public SliderTextStyle(float fontSize, Typeface typeface, float offsetX, float offsetY, int textColor) {
        this.fontSize = fontSize;
        this.typeface = typeface;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.textColor = textColor;
    }

    /** Font size in pixels. */
    public float getFontSize() {
        return fontSize;
    }

    public Typeface getFontWeight() {
        return typeface;
    }

    /** Horizontal offset of the text in pixels. */
    public float getOffsetX() {
        return offsetX;
    }

    /** Vertical offset of the text in pixels. */
    public float getOffsetY() {
        return offsetY;
    }

    /** Text colour. */
    public int getTextColor() {
        return textColor;
    }
}
