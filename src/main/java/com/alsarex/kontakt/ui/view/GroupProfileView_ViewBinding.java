/*
 * Binds the six child views GroupProfileView uses: the subscribe button, the group name and type
 * labels, the send-message icon, the message text and the send layout container.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class GroupProfileView_ViewBinding implements Unbinder {
    private GroupProfileView target;

    public GroupProfileView_ViewBinding(GroupProfileView target, View source) {
        this.target = target;

        // Several ids differ from their field names, for example mGroupSubscribeButton reads
        // R.id.subscribe and mSendMessage reads R.id.message. A layout id change must therefore be
        // made in these lookups.
        target.mGroupSubscribeButton = Utils.findRequiredViewAsType(source, R.id.subscribe, "field 'mGroupSubscribeButton'", Button.class);
        target.mGroupName = Utils.findRequiredViewAsType(source, R.id.groupName, "field 'mGroupName'", TextView.class);
        target.mGroupType = Utils.findRequiredViewAsType(source, R.id.groupType, "field 'mGroupType'", TextView.class);
        target.mGroupSendMessage = Utils.findRequiredViewAsType(source, R.id.groupSendMessage, "field 'mGroupSendMessage'", ImageView.class);
        target.mSendMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mSendMessage'", TextView.class);
        // This is the only lookup here without a type check, so R.id.send_layout may be any View.
        target.mSendLayoutView = Utils.findRequiredView(source, R.id.send_layout, "field 'mSendLayoutView'");
    }

    @Override
    public void unbind() {
    }
}
