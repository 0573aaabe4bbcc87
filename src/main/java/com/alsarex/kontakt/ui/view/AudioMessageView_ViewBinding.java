/*
 * Fills AudioMessageView's icon, subtitle text, duration text and waveform from the source view,
 * and keeps the view in target.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

import rm.com.audiowave.AudioWaveView;

public final class AudioMessageView_ViewBinding implements Unbinder {
    private AudioMessageView target;

    public AudioMessageView_ViewBinding(AudioMessageView target, View source) {
        this.target = target;

        target.mAudioImageView = Utils.findRequiredViewAsType(source, R.id.audioImageView, "field 'mAudioImageView'", ImageView.class);
        target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
        target.mDurationText = Utils.findRequiredViewAsType(source, R.id.durationText, "field 'mDurationText'", TextView.class);
        // The waveform type comes from the rm.com.audiowave library, so the R.id.wave element must
        // be an AudioWaveView or a subclass, or the type check throws.
        target.mWaveView = Utils.findRequiredViewAsType(source, R.id.wave, "field 'mWaveView'", AudioWaveView.class);
    }

    @Override
    public void unbind() {
    }
}
