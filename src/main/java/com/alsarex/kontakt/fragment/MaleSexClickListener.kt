/*
 * When clicked, switches the fragment's spinnerMarital to the male item list, records the sex
 * change and refreshes the fragment's sex buttons.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import com.alsarex.kontakt.R

internal class MaleSexClickListener(private val context: Context, private val fragment: ProfileEditFragment, private val maleItems: Array<String>, femaleItems: Array<String>, position: Int, otherItems: Array<String>, otherPosition: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val adapter = ArrayAdapter(this.context, R.layout.spinner_field_item, this.maleItems)
        adapter.setDropDownViewResource(R.layout.spinner_item)
        this.fragment.spinnerMarital.adapter = adapter
        // The change is stored as the string "2" before onFieldsChanged runs, so that callback
        // already sees it; the female listener stores "1".
        this.fragment.changedFields.put("sex", 2.toString())
        this.fragment.onFieldsChanged()
        this.fragment.updateSexButtons(2)
    }
}
