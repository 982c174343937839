/*
 * Connects a SourcesFragment to its layout. bind finds each required view by id, stores the views
 * the fragment reads into its fields, and attaches focus, text and click listeners that forward to
 * the fragment's handlers. Each edit of the playlist field runs two watchers, playlistTextChanged
 * and then clearEpgError, so errors clear on both address inputs. The EPG field validates when it
 * loses focus and clears its error on edits. The three buttons are looked up only to receive click
 * listeners and are not stored, so unbind nulls the five stored views.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorranix.ngplayer.R;

public class SourcesFragment$$ViewBinder<T extends SourcesFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.playlistUrlInputLayout = finder.castView(
                (View) finder.findRequiredView(source, R.id.sources_playlist_url_input_layout, "field 'playlistUrlInputLayout'"), R.id.sources_playlist_url_input_layout,
                "field 'playlistUrlInputLayout'");
        View view;
        view = (View) finder.findRequiredView(source, R.id.sources_playlist_url,
                "field 'playlistUrlInput', method 'onPlaylistUrlFocusChanged', method 'playlistTextChanged', and method 'clearEpgError'");
        target.playlistUrlInput = finder.castView(view, R.id.sources_playlist_url, "field 'playlistUrlInput'");
        ((View) view).setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.onPlaylistUrlFocusChanged(p1);
            }
        });
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.playlistTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.clearEpgError();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        target.epgUrlInputLayout = finder.castView(
                (View) finder.findRequiredView(source, R.id.sources_epg_url_input_layout, "field 'epgUrlInputLayout'"), R.id.sources_epg_url_input_layout,
                "field 'epgUrlInputLayout'");
        // The EPG field follows the same pattern with a single watcher; onEpgUrlChanged removes
        // its error only when one is enabled.
        view = (View) finder.findRequiredView(source, R.id.sources_epg_url, "field 'epgUrlInput', method 'onEpgUrlFocusChanged', and method 'onEpgUrlChanged'");
        target.epgUrlInput = finder.castView(view, R.id.sources_epg_url, "field 'epgUrlInput'");
        ((View) view).setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.onEpgUrlFocusChanged(p1);
            }
        });
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onEpgUrlChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        // Warning line for a playlist without an EPG address; it is stored because the fragment
        // toggles its visibility.
        target.noEpgError = finder.castView(
                (View) finder.findRequiredView(source, R.id.sources_no_epg_url_error, "field 'noEpgError'"), R.id.sources_no_epg_url_error,
                "field 'noEpgError'");
        // Buttons are looked up only to attach debounced click listeners, so repeated rapid taps
        // produce a single handler call.
        view = (View) finder.findRequiredView(source, R.id.sources_browse_playlist_button, "method 'onSourcesBrowsePlaylistButtonClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSourcesBrowsePlaylistButtonClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sources_change_sources_button, "method 'onSourcesChangeSourcesButtonClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSourcesChangeSourcesButtonClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sources_reset_sources_button, "method 'onSourcesResetSourcesButtonClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSourcesResetSourcesButtonClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only stored views are nulled; the focus, text and click listeners added in bind remain
        // on the views.
        target.playlistUrlInputLayout = null;
        target.playlistUrlInput = null;
        target.epgUrlInputLayout = null;
        target.epgUrlInput = null;
        target.noEpgError = null;
    }
}
