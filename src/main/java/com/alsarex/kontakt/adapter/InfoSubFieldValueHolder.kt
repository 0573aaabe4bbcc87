/*
 * Holds the field and value text views of an info sub-field row so binding skips repeated lookups.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R

class InfoSubFieldValueHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mFieldView: TextView = itemView.findViewById(R.id.field)
    /**
     * Both ids must exist in the layout, because a missing view fails the non-null assignment.
     */
    val mValueView: TextView = itemView.findViewById(R.id.value)
}
