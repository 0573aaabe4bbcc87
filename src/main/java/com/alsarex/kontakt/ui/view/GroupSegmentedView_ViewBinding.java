package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;

public final class GroupSegmentedView_ViewBinding implements Unbinder {
    private GroupSegmentedView target;

    public GroupSegmentedView_ViewBinding(GroupSegmentedView target, View source) {
        this.target = target;

        // There are six counters, each a TextView under an id of the same name. These fields lack
        // the m prefix used elsewhere, so keep the quoted names matching.
        target.groupFollowers = butterknife.b.a.c(source, R.id.groupFollowers, "field 'groupFollowers'", TextView.class);
        target.groupTopics = butterknife.b.a.c(source, R.id.groupTopics, "field 'groupTopics'", TextView.class);
        target.groupPhotos = butterknife.b.a.c(source, R.id.groupPhotos, "field 'groupPhotos'", TextView.class);
        target.groupVideos = butterknife.b.a.c(source, R.id.groupVideos, "field 'groupVideos'", TextView.class);
        target.groupAlbums = butterknife.b.a.c(source, R.id.groupAlbums, "field 'groupAlbums'", TextView.class);
        target.groupDocs = butterknife.b.a.c(source, R.id.groupDocs, "field 'groupDocs'", TextView.class);
    }
}
