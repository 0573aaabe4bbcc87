/*
 * Fills the header holder of a group feed with its views, each looked up by id under one source
 * view in the order listed. The profile, wall tab and segmented views are the app's own view
 * types. The status, wiki, description and info blocks each come as a layout, their content views
 * and a divider.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.GroupProfileView;
import com.alsarex.kontakt.ui.view.GroupSegmentedView;
import com.alsarex.kontakt.ui.view.GroupWallTabView;

public final class GroupHeadingFeedPostAdapter$SegmentedHeaderViewHolder_ViewBinding implements Unbinder {
    private GroupHeadingFeedPostAdapter.SegmentedHeaderViewHolder target;

    /**
     * Every lookup is required. One missing id or wrong view type throws IllegalStateException and
     * stops the binding, so the fields above it are set and the ones below are not.
     */
    public GroupHeadingFeedPostAdapter$SegmentedHeaderViewHolder_ViewBinding(GroupHeadingFeedPostAdapter.SegmentedHeaderViewHolder target, View source) {
        this.target = target;

        target.mGroupProfile = Utils.findRequiredViewAsType(source, R.id.group_profile, "field 'mGroupProfile'", GroupProfileView.class);
        target.mWallTabView = Utils.findRequiredViewAsType(source, R.id.wallTab, "field 'mWallTabView'", GroupWallTabView.class);
        target.mGroupSegmentedView = Utils.findRequiredViewAsType(source, R.id.segmented_view, "field 'mGroupSegmentedView'", GroupSegmentedView.class);
        // Layouts and dividers are bound as plain View, so any kind of view at those ids passes
        // the lookup.
        target.mStatusLayoutView = Utils.findRequiredView(source, R.id.status_layout, "field 'mStatusLayoutView'");
        // R.id.value is also used by the InfoAdapter rows. Each lookup searches only inside
        // source, so every layout resolves its own view for that id.
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.value, "field 'mStatusView'", TextView.class);
        target.mStatusChangeView = Utils.findRequiredViewAsType(source, R.id.value_change, "field 'mStatusChangeView'", TextView.class);
        target.mStatusDivider = Utils.findRequiredView(source, R.id.divider_status, "field 'mStatusDivider'");
        target.mWikiLayout = Utils.findRequiredView(source, R.id.wiki_layout, "field 'mWikiLayout'");
        // The wiki and info images are cast to ImageView, so a subclass at those ids also passes.
        target.mWikiImageView = Utils.findRequiredViewAsType(source, R.id.wiki_image, "field 'mWikiImageView'", ImageView.class);
        target.mWiki = Utils.findRequiredViewAsType(source, R.id.wiki, "field 'mWiki'", TextView.class);
        target.mWikiDivider = Utils.findRequiredView(source, R.id.divider_wiki, "field 'mWikiDivider'");
        target.mDescriptionLayout = Utils.findRequiredView(source, R.id.description_layout, "field 'mDescriptionLayout'");
        target.mDescription = Utils.findRequiredViewAsType(source, R.id.description_value, "field 'mDescription'", TextView.class);
        target.mDescriptionDivider = Utils.findRequiredView(source, R.id.divider_description, "field 'mDescriptionDivider'");
        target.mInfoLayout = Utils.findRequiredView(source, R.id.info_layout, "field 'mInfoLayout'");
        target.mInfoImageView = Utils.findRequiredViewAsType(source, R.id.info_image, "field 'mInfoImageView'", ImageView.class);
        target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
        target.mInfoDivider = Utils.findRequiredView(source, R.id.divider_info, "field 'mInfoDivider'");
    }

    @Override
    public void unbind() {
    }
}
