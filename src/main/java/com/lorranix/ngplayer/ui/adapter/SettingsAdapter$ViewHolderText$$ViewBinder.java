/*
 * Adds the subtitle view on top of the base settings binding, storing it in the holder's subTitle
 * field and clearing it on unbind after the base fields.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.View;

import butterknife.ButterKnife.Finder;

import com.lorranix.ngplayer.R;

public class SettingsAdapter$ViewHolderText$$ViewBinder<T extends SettingsAdapter.ViewHolderText> extends SettingsAdapter$ViewHolderSettings$$ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.settings_subtitle, "field 'subTitle'");
    target.subTitle = finder.castView(view, R.id.settings_subtitle, "field 'subTitle'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.subTitle = null;
  }
}
