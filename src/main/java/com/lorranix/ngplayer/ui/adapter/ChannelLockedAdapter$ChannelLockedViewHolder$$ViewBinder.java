/*
 * Extends the channel card binder with the lock overlay. bind fills the base fields first and then
 * finds and casts card_item_locked_overlay; unbind clears the base fields before nulling
 * lockedOverlay.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;

public class ChannelLockedAdapter$ChannelLockedViewHolder$$ViewBinder<T extends ChannelLockedAdapter.ChannelLockedViewHolder> extends BaseChannelAdapter$BaseChannelViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.card_item_locked_overlay, "field 'lockedOverlay'");
    target.lockedOverlay = finder.castView(view, R.id.card_item_locked_overlay, "field 'lockedOverlay'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.lockedOverlay = null;
  }
}
