/*
 * Finds the container and title views in the source and assigns them to a settings holder, failing
 * with the given field description if a required view is missing; unbind clears both fields so the
 * holder stops referencing its views.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.lorranix.ngplayer.R;

public class SettingsAdapter$ViewHolderSettings$$ViewBinder<T extends SettingsAdapter.ViewHolderSettings> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preference_container, "field 'container'");
    target.container = view;
    view = finder.findRequiredView(source, R.id.settings_title, "field 'title'");
    target.title = finder.castView(view, R.id.settings_title, "field 'title'");
  }

  @Override public void unbind(T target) {
    target.container = null;
    target.title = null;
  }
}
