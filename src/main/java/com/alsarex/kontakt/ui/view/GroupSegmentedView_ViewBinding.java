/*
 * Binds GroupSegmentedView's six counter labels, for followers, topics, photos, videos, albums and
 * docs. Each is a required TextView looked up by an id of the same name.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class GroupSegmentedView_ViewBinding implements Unbinder {
    private GroupSegmentedView target;

    public GroupSegmentedView_ViewBinding(GroupSegmentedView target, View source) {
        this.target = target;

        // The lookups run in this order and stop at the first failure. A layout missing several of
        // these ids therefore reports the earliest one in this list, and the fields after it stay
        // unassigned.
        target.groupFollowers = Utils.findRequiredViewAsType(source, R.id.groupFollowers, "field 'groupFollowers'", TextView.class);
        target.groupTopics = Utils.findRequiredViewAsType(source, R.id.groupTopics, "field 'groupTopics'", TextView.class);
        target.groupPhotos = Utils.findRequiredViewAsType(source, R.id.groupPhotos, "field 'groupPhotos'", TextView.class);
        target.groupVideos = Utils.findRequiredViewAsType(source, R.id.groupVideos, "field 'groupVideos'", TextView.class);
        target.groupAlbums = Utils.findRequiredViewAsType(source, R.id.groupAlbums, "field 'groupAlbums'", TextView.class);
        target.groupDocs = Utils.findRequiredViewAsType(source, R.id.groupDocs, "field 'groupDocs'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
