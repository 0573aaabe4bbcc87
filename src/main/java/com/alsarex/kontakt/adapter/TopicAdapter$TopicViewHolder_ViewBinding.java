/*
 * Binds the row's TopicView into the topic holder, looked up by id under the row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.TopicView;

public final class TopicAdapter$TopicViewHolder_ViewBinding implements Unbinder {
    private TopicAdapter.TopicViewHolder target;

    public TopicAdapter$TopicViewHolder_ViewBinding(TopicAdapter.TopicViewHolder target, View source) {
        this.target = target;

        // R.id.topic must hold a TopicView; a missing view or any other type throws
        // IllegalStateException.
        target.mTopicView = Utils.findRequiredViewAsType(source, R.id.topic, "field 'mTopicView'", TopicView.class);
    }

    @Override
    public void unbind() {
    }
}
