// Stand-in for the text style of the Yandex Div kit's slider (com.yandex.div.internal.widget.slider,
// named b_2 where the app imports it): font size, typeface, x and y offsets and text colour,
// read through a() to e().
package com.yandex.div.internal.widget.slider;

import android.graphics.Typeface;

public class b_2 {

    private final float fontSize;
    private final Typeface typeface;
    private final float offsetX;
    private final float offsetY;
    private final int textColor;

    public b_2(float fontSize, Typeface typeface, float offsetX, float offsetY, int textColor) {
        this.fontSize = fontSize;
        this.typeface = typeface;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.textColor = textColor;
    }

    /** Font size in pixels. */
    public float a() {
        return fontSize;
    }

    public Typeface b() {
        return typeface;
    }

    /** Horizontal offset of the text in pixels. */
    public float c() {
        return offsetX;
    }

    /** Vertical offset of the text in pixels. */
    public float d() {
        return offsetY;
    }

    /** Text colour. */
    public int e() {
        return textColor;
    }
}
