/*
 * Holds the field, value and subvalue text views of one info row for binding without repeated
 * lookups.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R

class InfoFieldValueSubvalueHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mFieldView: TextView = itemView.findViewById(R.id.field)
    val mValueView: TextView = itemView.findViewById(R.id.value)
    /**
     * Each id must exist in the inflated layout, because a null lookup fails the non-null
     * property.
     */
    val mSubvalueView: TextView = itemView.findViewById(R.id.subvalue)
}
