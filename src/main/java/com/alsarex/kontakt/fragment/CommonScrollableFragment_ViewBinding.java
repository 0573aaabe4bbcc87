package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

/**
 * Non-final base for many fragment bindings; every subclass layout needs refreshContainer.
 */
public class CommonScrollableFragment_ViewBinding implements Unbinder {
  public CommonScrollableFragment_ViewBinding(CommonScrollableFragment target, View source) {
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshContainer, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
  }
}
