package com.alsarex.kontakt.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class RecyclerBottomSheetDialog$BottomSheetMenuAdapter$ViewHolder_ViewBinding implements Unbinder {
    private RecyclerBottomSheetDialog.BottomSheetMenuAdapter.ViewHolder target;

    public RecyclerBottomSheetDialog$BottomSheetMenuAdapter$ViewHolder_ViewBinding(RecyclerBottomSheetDialog.BottomSheetMenuAdapter.ViewHolder target, View source) {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.image = Utils.findRequiredViewAsType(source, R.id.icon, "field 'image'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
