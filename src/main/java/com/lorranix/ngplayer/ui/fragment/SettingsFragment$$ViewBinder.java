/*
 * Binds the settings list of a SettingsFragment: bind finds the RecyclerView by id through the
 * Finder and stores it in settingsRecyclerView, and unbind sets that field back to null.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.settingsRecyclerView = finder.castView(
                (View) finder.findRequiredView(source, R.id.settings_recycler_view, "field 'settingsRecyclerView'"), R.id.settings_recycler_view,
                "field 'settingsRecyclerView'");
    }

    @Override
    public void unbind(T target) {
        target.settingsRecyclerView = null;
    }
}
