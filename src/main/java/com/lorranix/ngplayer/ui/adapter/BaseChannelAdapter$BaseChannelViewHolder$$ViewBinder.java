/*
 * Connects each field of the channel card holder to its view in an inflated item layout, and
 * clears those fields again. bind looks up every id in source through the finder, which throws if
 * the id is absent, and then casts the view to the field's type. unbind sets the same fourteen
 * fields back to null. BaseChannelViewHolder's constructor reaches this binder through
 * ButterKnife.bind, and the locked-channel binder extends it so locked cards get these fields too.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;

/**
 * T is bounded by the holder type, so the same binder serves subclasses such as
 * ChannelLockedViewHolder, whose binder calls this bind first and then adds its own field.
 */
public class BaseChannelAdapter$BaseChannelViewHolder$$ViewBinder<T extends BaseChannelAdapter.BaseChannelViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the item's root view. The quoted string only feeds the error text that names the
   * field when a lookup or cast fails.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Each pair first finds the view by id and then casts it to the field's declared type. A
    // layout whose view under an id has another class therefore fails here, at holder creation,
    // rather than later in onBindViewHolder.
    view = finder.findRequiredView(source, R.id.channel_item_card_view, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.channel_item_card_view, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.text_view_channel_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.text_view_channel_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program, "field 'tvCurrentProgram'");
    target.tvCurrentProgram = finder.castView(view, R.id.text_view_channel_current_program, "field 'tvCurrentProgram'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_category, "field 'tvCurrentProgramCategory'");
    target.tvCurrentProgramCategory = finder.castView(view, R.id.text_view_channel_current_program_category, "field 'tvCurrentProgramCategory'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program_category, "field 'tvNextProgramCategory'");
    target.tvNextProgramCategory = finder.castView(view, R.id.text_view_channel_next_program_category, "field 'tvNextProgramCategory'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_begin, "field 'tvCurrentProgramBegin'");
    target.tvCurrentProgramBegin = finder.castView(view, R.id.text_view_channel_current_program_begin, "field 'tvCurrentProgramBegin'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_end, "field 'tvCurrentProgramEnd'");
    target.tvCurrentProgramEnd = finder.castView(view, R.id.text_view_channel_current_program_end, "field 'tvCurrentProgramEnd'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program, "field 'tvNextProgram'");
    target.tvNextProgram = finder.castView(view, R.id.text_view_channel_next_program, "field 'tvNextProgram'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program_counter, "field 'tvNextProgramCounter'");
    target.tvNextProgramCounter = finder.castView(view, R.id.text_view_channel_next_program_counter, "field 'tvNextProgramCounter'");
    view = finder.findRequiredView(source, R.id.image_view_channel_picture, "field 'ivPicture'");
    target.ivPicture = finder.castView(view, R.id.image_view_channel_picture, "field 'ivPicture'");
    view = finder.findRequiredView(source, R.id.image_next, "field 'ivNext'");
    target.ivNext = finder.castView(view, R.id.image_next, "field 'ivNext'");
    view = finder.findRequiredView(source, R.id.image_timer_circle, "field 'ivTimerCircle'");
    target.ivTimerCircle = finder.castView(view, R.id.image_timer_circle, "field 'ivTimerCircle'");
    // Bound as a SeekBar, although the adapter blocks its touches so it only shows progress.
    view = finder.findRequiredView(source, R.id.seekBar_channel_current_program_progress, "field 'seekBarProgress'");
    target.seekBarProgress = finder.castView(view, R.id.seekBar_channel_current_program_progress, "field 'seekBarProgress'");
    view = finder.findRequiredView(source, R.id.image_favorite, "field 'ivFavorite'");
    target.ivFavorite = finder.castView(view, R.id.image_favorite, "field 'ivFavorite'");
  }

  /**
   * Drops every view reference held by the holder. The fields are null afterwards, so nothing may
   * read them until bind runs again.
   */
  @Override public void unbind(T target) {
    target.cardView = null;
    target.tvTitle = null;
    target.tvCurrentProgram = null;
    target.tvCurrentProgramCategory = null;
    target.tvNextProgramCategory = null;
    target.tvCurrentProgramBegin = null;
    target.tvCurrentProgramEnd = null;
    target.tvNextProgram = null;
    target.tvNextProgramCounter = null;
    target.ivPicture = null;
    target.ivNext = null;
    target.ivTimerCircle = null;
    target.seekBarProgress = null;
    target.ivFavorite = null;
  }
}
