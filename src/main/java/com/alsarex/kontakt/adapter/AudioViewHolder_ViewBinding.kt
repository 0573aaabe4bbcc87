package com.alsarex.kontakt.adapter

import android.view.View
import butterknife.Unbinder
import butterknife.internal.Utils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.ui.view.AudioView

// ButterKnife finds this class by the holder's binary name plus "_ViewBinding"
class `AudioAdapter$AudioViewHolder_ViewBinding`(target: AudioAdapter.AudioViewHolder, source: View) : Unbinder {

    init {
        // Throws if R.id.audio is missing or not an AudioView; the field name appears in that
        // error.
        target.mAudioView = Utils.findRequiredViewAsType(source, R.id.audio, "field 'mAudioView'", AudioView::class.java)
    }

    /**
     * Nothing is cleared here, so the field keeps its view.
     */
    override fun unbind() {
    }

}
