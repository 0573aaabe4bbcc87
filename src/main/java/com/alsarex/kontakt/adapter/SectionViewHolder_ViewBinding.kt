package com.alsarex.kontakt.adapter

import android.view.View
import android.widget.TextView
import butterknife.Unbinder
import butterknife.internal.Utils
import com.alsarex.kontakt.R

// ButterKnife finds this class by the holder's binary name plus "_ViewBinding"
class `AudioAdapter$SectionViewHolder_ViewBinding`(target: AudioAdapter.SectionViewHolder, source: View) : Unbinder {

    init {
        // Throws if R.id.title is missing or not a TextView; the field name appears in that error.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView::class.java)
    }

    /**
     * Nothing is cleared here, so mTitle keeps its view.
     */
    override fun unbind() {
    }

}
