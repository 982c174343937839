/*
 * Edits the playlist and EPG addresses. newInstance passes the current pair as arguments, onCreate
 * reads them into fields, and onCreateView binds the views and copies the values into the inputs,
 * so onCreate must run first. Fields are validated on focus loss and again by the change button,
 * which normalizes the text and hands the pair to OnSourcesChangeListener; reset clears both
 * inputs. A cannot-load error on the EPG layout appears only while errorsSuppressed is false and
 * the typed address matches AppPrefs' EPG path.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.DeviceId;

public class SourcesFragment extends Fragment {

    public interface OnSourcesChangeListener {

        void onSourcesChanged(String playlistUrl, String epgUrl);

        void onSourcesReset();

    }

    public interface OnBrowsePlaylistListener {

        void onBrowsePlaylistRequested();

    }

    /**
     * Written in newInstance and read back in onCreate; both places must use the same key.
     */
    private static final String PLAYLIST_URL_KEY = "playlist_url";
    /**
     * Argument key for the EPG address, shared the same way as PLAYLIST_URL_KEY.
     */
    private static final String EPG_URL_KEY = "epg_url";

    @Bind(R.id.sources_playlist_url_input_layout)
    TextInputLayout playlistUrlInputLayout;
    @Bind(R.id.sources_playlist_url)
    EditText playlistUrlInput;
    @Bind(R.id.sources_epg_url_input_layout)
    TextInputLayout epgUrlInputLayout;
    @Bind(R.id.sources_epg_url)
    EditText epgUrlInput;
    @Bind(R.id.sources_no_epg_url_error)
    TextView noEpgError;
    /**
     * Last known sources: filled from the arguments in onCreate and overwritten with normalized
     * values by the change button. Null means unset.
     */
    private String playlistUrl;
    private String epgUrl;
    /**
     * Cleared in onDetach while browseListener is kept, so after a re-attach no change or reset
     * callback fires until setSourcesListener is called again.
     */
    private OnSourcesChangeListener sourcesListener;
    private OnBrowsePlaylistListener browseListener;
    /**
     * Starts true, so the EPG cannot-load error stays hidden until the host calls
     * setErrorsSuppressed(false).
     */
    private boolean errorsSuppressed = true;

    public static SourcesFragment newInstance(String playlistUrl, String epgUrl) {
        SourcesFragment sourcesFragment = new SourcesFragment();
        Bundle args = new Bundle();
        args.putString(PLAYLIST_URL_KEY, playlistUrl);
        args.putString(EPG_URL_KEY, epgUrl);
        sourcesFragment.setArguments(args);
        return sourcesFragment;
    }

    private void setupListeners() {
        //hide keyboard by pressing ENTER
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    DeviceId.hideKeyboard(getContext());
                    return true;
                }
                return false;
            }
        };

        //apply listener to inputs
        playlistUrlInput.setOnKeyListener(keyListener);
        epgUrlInput.setOnKeyListener(keyListener);

        //set saved values to inputs
        if (playlistUrl != null) {
            playlistUrlInput.setText(playlistUrl);
        }
        if (epgUrl != null) {
            epgUrlInput.setText(epgUrl);
        }

        updateEpgError();

        updateNoEpgErrorVisibility(playlistUrl, epgUrl);

        // add drawable to error TextView
        Drawable warningDrawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_warning);
        noEpgError.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
    }

    private void updateEpgError() {
        if (errorsSuppressed) {
            if (epgUrlInputLayout != null && epgUrlInputLayout.isErrorEnabled()) {
                epgUrlInputLayout.setErrorEnabled(false);
                epgUrlInputLayout.setError(null);
            }
        } else {
            // show the load error only when the entered address is the stored EPG address
            if (epgUrlInput != null && epgUrlInput.getText() != null && !epgUrlInputLayout.isErrorEnabled()) {
                String newEpgUrl = normalizeEpgUrl(epgUrlInput.getText().toString());
                if (newEpgUrl != null && newEpgUrl.equals(AppPrefs.getInstance().getEpgPath())) {
                    epgUrlInputLayout.setErrorEnabled(true);
                    epgUrlInputLayout.setError(getString(R.string.error_cant_load_epg));
                }
            }
        }
    }

    private String normalizeEpgUrl(String epgUrl) {
        if (TextUtils.isEmpty(epgUrl)) {
            epgUrl = null;
        } else if (!epgUrl.startsWith("http")) {
            epgUrl = "http://" + epgUrl;
        }
        return epgUrl;
    }

    /**
     * The warning shows only when a playlist is set and the EPG address is null. Callers pass
     * normalized values, so an empty EPG input counts as missing.
     */
    private void updateNoEpgErrorVisibility(String playlistUrl, String epgUrl) {
        if (playlistUrl == null || epgUrl != null) {
            noEpgError.setVisibility(View.GONE);
        } else {
            noEpgError.setVisibility(View.VISIBLE);
        }
    }

    private String normalizePlaylistUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else if (!url.startsWith("http")
                && !url.startsWith("file")) {
            url = "http://" + url;
        }
        return url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sources, container, false);
        // Views must be bound before setupListeners, which reads and writes them.
        ButterKnife.bind(this, view);
        setupListeners();
        return view;
    }

    public void setBrowseListener(OnBrowsePlaylistListener browseListener) {
        this.browseListener = browseListener;
    }

    public void setSourcesListener(OnSourcesChangeListener sourcesListener) {
        this.sourcesListener = sourcesListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only for instances not built by newInstance; in that case both
        // addresses stay null.
        if (getArguments() != null) {
            playlistUrl = getArguments().getString(PLAYLIST_URL_KEY);
            epgUrl = getArguments().getString(EPG_URL_KEY);
        }
    }

    @OnTextChanged(R.id.sources_playlist_url)
    void clearEpgError() {
        // Any EPG error is removed whenever the playlist text changes, the cannot-load error
        // included.
        epgUrlInputLayout.setError(null);
        epgUrlInputLayout.setErrorEnabled(false);
        DeviceId.resetInputLayout(getContext(), epgUrlInputLayout);
    }

    public void setErrorsSuppressed(boolean errorsSuppressed) {
        // An unchanged value is applied again when isAdded() is true. Before the views exist only
        // the flag is stored, and setupListeners applies it later.
        if (this.errorsSuppressed != errorsSuppressed || isAdded()) {
            this.errorsSuppressed = errorsSuppressed;
            if (epgUrlInput != null) {
                updateEpgError();
            }
        }
    }

    @OnTextChanged(R.id.sources_epg_url)
    public void onEpgUrlChanged() {
        //if text is corrected in corresponded layout, clear error
        if (epgUrlInputLayout.isErrorEnabled()) {
            epgUrlInputLayout.setError(null);
            epgUrlInputLayout.setErrorEnabled(false);
        }
    }

    @OnFocusChange(R.id.sources_epg_url)
    void onEpgUrlFocusChanged(boolean hasFocus) {
        // Validation happens only on focus loss, so an address is not marked as wrong while it is
        // still being typed.
        if (!hasFocus) {
            validateEpgUrl();
        }
    }

    private void validateEpgUrl() {
        // An invalid address replaces whatever error is showing. A valid one clears the current
        // error unless it is the cannot-load message. For example, once a bad address is fixed and
        // focus leaves, the address error goes, but a load error set by updateEpgError stays.
        if (!isEpgUrlValid()) {
            epgUrlInputLayout.setErrorEnabled(true);
            epgUrlInputLayout.setError(getString(R.string.error_incorrect_address));
        } else {
            //keep the EPG load error set in updateEpgError
            if (epgUrlInputLayout.getError() != null && !epgUrlInputLayout.getError().toString().equals(getString(R.string.error_cant_load_epg))) {
                epgUrlInputLayout.setError(null);
                epgUrlInputLayout.setErrorEnabled(false);
            }
            DeviceId.resetInputLayout(getContext(), epgUrlInputLayout);
        }
    }

    private boolean isEpgUrlValid() {
        String url = epgUrlInput.getText().toString();
        boolean isValid = true;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            if (!android.util.Patterns.WEB_URL
                    .matcher(url).matches()) {
                isValid = false;
            }
        }
        return isValid;
    }

    @OnFocusChange(R.id.sources_playlist_url)
    void onPlaylistUrlFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            validatePlaylistUrl();
        }
    }

    private void validatePlaylistUrl() {
        if (!isPlaylistUrlValid()) {
            playlistUrlInputLayout.setErrorEnabled(true);
            playlistUrlInputLayout.setError(getString(R.string.error_incorrect_address));
        } else {
            playlistUrlInputLayout.setError(null);
            playlistUrlInputLayout.setErrorEnabled(false);
            DeviceId.resetInputLayout(getContext(), playlistUrlInputLayout);
        }
    }

    private boolean isPlaylistUrlValid() {
        String url = playlistUrlInput.getText().toString();
        boolean isValid = true;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")
                    && !url.startsWith("file")) {
                url = "http://" + url;
            }
            if (!url.startsWith("file")) {
                if (!android.util.Patterns.WEB_URL
                        .matcher(url).matches()) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    @OnClick(R.id.sources_browse_playlist_button)
    void onSourcesBrowsePlaylistButtonClick() {
        if (browseListener != null) {
            browseListener.onBrowsePlaylistRequested();
        }
    }

    @OnClick(R.id.sources_change_sources_button)
    void onSourcesChangeSourcesButtonClick() {
        // Both validators run first so each field shows its own error; the validity checks are
        // then repeated to decide whether to proceed.
        validatePlaylistUrl();
        validateEpgUrl();
        if (isPlaylistUrlValid() && isEpgUrlValid()) {
            playlistUrl = playlistUrlInput.getText().toString();
            playlistUrl = normalizePlaylistUrl(playlistUrl);
            epgUrl = epgUrlInput.getText().toString();
            epgUrl = normalizeEpgUrl(epgUrl);
            // Without a listener, the normalized values are still stored in the fields, but the
            // warning line is not updated.
            if (sourcesListener != null) {
                updateNoEpgErrorVisibility(playlistUrl, epgUrl);
                sourcesListener.onSourcesChanged(playlistUrl, epgUrl);
            }
        }
    }

    @OnClick(R.id.sources_reset_sources_button)
    void onSourcesResetSourcesButtonClick() {
        // setText(null) fires the text watchers, which clear the playlist and EPG errors. The
        // playlistUrl and epgUrl fields keep their last values.
        playlistUrlInput.setText(null);
        epgUrlInput.setText(null);
        if (sourcesListener != null) {
            sourcesListener.onSourcesReset();
        }
        // With both arguments null the warning line is hidden.
        updateNoEpgErrorVisibility(null, null);
    }

    @OnTextChanged(R.id.sources_playlist_url)
    void playlistTextChanged() {
        //if text is corrected in corresponded layout, clear error
        playlistUrlInputLayout.setError(null);
        playlistUrlInputLayout.setErrorEnabled(false);
        DeviceId.resetInputLayout(getContext(), playlistUrlInputLayout);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sourcesListener = null;
    }
}
