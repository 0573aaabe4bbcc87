/*
 * Array adapter that colors each closed spinner row with the mainTextColor attribute of the given
 * context's theme, and falls back to the ThemeUtils default color when the theme lacks that
 * attribute.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.settings.ProfileEditFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils

class MainTextColorSpinnerAdapter(private val context: Context, context1: Context, textViewResourceId: Int, objects: Array<String>, fragment: ProfileEditFragment, maleItems: Array<String>, femaleItems: Array<String>, position: Int, otherItems: Array<String>, otherPosition: Int) : ArrayAdapter<String>(context1, textViewResourceId, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val attrs = intArrayOf(R.attr.mainTextColor)
        // The color comes from the first context's theme, not from context1, which builds the
        // ArrayAdapter, so the two can differ.
        val ta = this.context.theme.obtainStyledAttributes(attrs)
        if (v is TextView) {
            v.setTextColor(ta.getColor(0, ThemeUtils.getDefaultColor(this.context)))
        }
        // The TypedArray is recycled on every call, whether or not the row is a TextView.
        ta.recycle()
        return v
    }
}
