/*
 * Binds the fourteen views that MainActivity declares with @Bind, and later lets go of them. bind
 * looks up each id in the given source and casts it where the field has a narrower type than View,
 * then assigns it to the target's field. unbind sets the same fields back to null.
 * ButterKnife.bind and ButterKnife.unbind in MainActivity's onCreate and onDestroy reach this
 * class.
 */
package com.lorranix.ngplayer.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.ui.view.ChannelMenu;
import com.lorranix.ngplayer.ui.view.NGMenu;
import com.lorranix.ngplayer.ui.view.media.NgVideoView;

/**
 * The fields of MainActivity are written directly, so this class has to stay in the same package.
 * Each bound field also has to stay non-private.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout that lacks any one of these ids fails the
   * whole bind. The quoted text names the field in that failure. Fields of plain View type take
   * the found view as it is; the others go through castView to their declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screen, "field 'screen'");
    target.screen = view;
    view = finder.findRequiredView(source, R.id.shutter, "field 'shutterView'");
    target.shutterView = view;
    view = finder.findRequiredView(source, R.id.choose_channel_message, "field 'shutterViewMessage'");
    target.shutterViewMessage = finder.castView(view, R.id.choose_channel_message, "field 'shutterViewMessage'");
    view = finder.findRequiredView(source, R.id.video_view, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.video_view, "field 'mVideoView'");
    view = finder.findRequiredView(source, R.id.channel_overlay, "field 'channelOverlayPanel'");
    target.channelOverlayPanel = view;
    view = finder.findRequiredView(source, R.id.channel_overlay_title, "field 'tvChannelTitle'");
    target.tvChannelTitle = finder.castView(view, R.id.channel_overlay_title, "field 'tvChannelTitle'");
    view = finder.findRequiredView(source, R.id.channel_overlay_picture, "field 'ivChannelPicture'");
    target.ivChannelPicture = finder.castView(view, R.id.channel_overlay_picture, "field 'ivChannelPicture'");
    view = finder.findRequiredView(source, R.id.verticalbar, "field 'mVerticalBar'");
    target.mVerticalBar = view;
    view = finder.findRequiredView(source, R.id.verticalbar_progress, "field 'mVerticalBarProgress'");
    target.mVerticalBarProgress = view;
    view = finder.findRequiredView(source, R.id.player_overlay_verticalbar_info, "field 'playerOverlayInfo'");
    target.playerOverlayInfo = finder.castView(view, R.id.player_overlay_verticalbar_info, "field 'playerOverlayInfo'");
    view = finder.findRequiredView(source, R.id.verticalbar_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.verticalbar_icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.channel_menu_layout, "field 'channelMenu'");
    target.channelMenu = finder.castView(view, R.id.channel_menu_layout, "field 'channelMenu'");
    view = finder.findRequiredView(source, R.id.player_overlay_textinfo, "field 'mInfo'");
    target.mInfo = finder.castView(view, R.id.player_overlay_textinfo, "field 'mInfo'");
    view = finder.findRequiredView(source, R.id.ng_menu, "field 'ngMenu'");
    target.ngMenu = finder.castView(view, R.id.ng_menu, "field 'ngMenu'");
  }

  /**
   * Clears exactly the fields that bind set, so the activity holds no view references after
   * onDestroy.
   */
  @Override public void unbind(final T target) {
    target.screen = null;
    target.shutterView = null;
    target.shutterViewMessage = null;
    target.mVideoView = null;
    target.channelOverlayPanel = null;
    target.tvChannelTitle = null;
    target.ivChannelPicture = null;
    target.mVerticalBar = null;
    target.mVerticalBarProgress = null;
    target.playerOverlayInfo = null;
    target.icon = null;
    target.channelMenu = null;
    target.mInfo = null;
    target.ngMenu = null;
  }
}
