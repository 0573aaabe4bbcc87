/*
 * When clicked, switches the fragment's spinnerMarital to the female item list, records the sex
 * change and refreshes the fragment's sex buttons.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import com.alsarex.kontakt.R

internal class FemaleSexClickListener(private val context: Context, private val fragment: ProfileEditFragment, maleItems: Array<String>, private val femaleItems: Array<String>, position: Int, otherItems: Array<String>, otherPosition: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val adapter = ArrayAdapter(this.context, R.layout.spinner_field_item, this.femaleItems)
        adapter.setDropDownViewResource(R.layout.spinner_item)
        this.fragment.spinnerMarital.adapter = adapter
        // The change is recorded as the string "1" before onFieldsChanged runs, so that callback
        // already sees it; the male listener records "2".
        this.fragment.changedFields.put("sex", 1.toString())
        this.fragment.onFieldsChanged()
        this.fragment.updateSexButtons(1)
    }
}
