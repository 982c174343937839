/*
 * Connects a ChannelMenu to its views by resource id. bind finds the channel list, the picker and
 * the two arrow views in the source, stores them in the target's fields, and sends clicks on the
 * arrows to highlightLeft and highlightRight. unbind clears the same four fields, so the menu no
 * longer holds the views.
 */
package com.lorranix.ngplayer.ui.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorranix.ngplayer.R;

public class ChannelMenu$$ViewBinder<T extends ChannelMenu> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent, so the layout must
    // contain all four ids.
    view = finder.findRequiredView(source, R.id.channel_layout_channels_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.channel_layout_channels_list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.picker, "field 'picker'");
    target.picker = finder.castView(view, R.id.picker, "field 'picker'");
    view = finder.findRequiredView(source, R.id.picker_left_arrow, "field 'leftArrow' and method 'highlightLeft'");
    target.leftArrow = view;
    // A DebouncingOnClickListener ignores clicks that arrive too soon after one it has accepted.
    // Each accepted arrow click moves the picker once, through the same moveSelection path that
    // D-pad presses use.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.highlightLeft();
      }
    });
    view = finder.findRequiredView(source, R.id.picker_right_arrow, "field 'rightArrow' and method 'highlightRight'");
    target.rightArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.highlightRight();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.picker = null;
    target.leftArrow = null;
    target.rightArrow = null;
  }
}
