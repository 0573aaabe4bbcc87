/*
 * Holds the field and value text views of one info row so binding skips repeated lookups.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R

class InfoFieldValueHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mFieldView: TextView = itemView.findViewById(R.id.field)
    /**
     * The layout must contain both ids, because a missing view fails the non-null assignment.
     */
    val mValueView: TextView = itemView.findViewById(R.id.value)
}
