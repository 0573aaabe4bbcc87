/*
 * Holds the single field text view of an info header row for binding.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R

class InfoHeaderHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Throws during construction if the layout lacks this id.
     */
    val mFieldView: TextView = itemView.findViewById(R.id.field)
}
