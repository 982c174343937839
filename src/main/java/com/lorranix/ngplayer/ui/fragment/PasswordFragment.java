/*
 * Screen for changing the stored password: the user types the current password and the new one
 * twice, and the change button checks all three against AppPrefs before saving. onCreateView
 * inflates the layout and binds the view fields, and only then installs the key listeners, which
 * need those fields. When a change is refused, error messages go on the TextInputLayouts, and the
 * text-change handlers remove them as soon as a field is edited. After a successful save, the
 * optional listener is notified through onPasswordChanged.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.DeviceId;

public class PasswordFragment extends Fragment {

    /**
     * Callback for the host, registered through setListener. When none is set, a successful change
     * only clears the fields and shows the toast.
     */
    public interface OnPasswordChangeListener {
        void onPasswordChanged();
    }

    @Bind(R.id.old_password)
    EditText oldPasswordInput;
    @Bind(R.id.new_password)
    EditText newPasswordInput;
    @Bind(R.id.new_password_repeat)
    EditText newPasswordRepeatInput;
    @Bind(R.id.input_layout_old_password)
    TextInputLayout oldPasswordInputLayout;
    @Bind(R.id.input_layout_new_password)
    TextInputLayout newPasswordInputLayout;
    @Bind(R.id.input_layout_new_password_repeat)
    TextInputLayout newPasswordRepeatInputLayout;
    /**
     * Null until setListener is called; onChangePasswordButtonClick checks for null before using
     * it.
     */
    private OnPasswordChangeListener listener;

    public static PasswordFragment newInstance() {
        return new PasswordFragment();
    }

    private void setupKeyListeners() {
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
        oldPasswordInput.setOnKeyListener(keyListener);
        newPasswordInput.setOnKeyListener(keyListener);
        newPasswordRepeatInput.setOnKeyListener(keyListener);

        //apply listener to input layouts
        oldPasswordInputLayout.setOnKeyListener(keyListener);
        newPasswordInputLayout.setOnKeyListener(keyListener);
        newPasswordRepeatInputLayout.setOnKeyListener(keyListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        // Fields must be bound before setupKeyListeners, which dereferences all six of them.
        ButterKnife.bind(this, view);
        setupKeyListeners();
        return view;
    }

    public void setListener(OnPasswordChangeListener listener) {
        this.listener = listener;
    }

    @OnClick(R.id.change_password_button)
    void onChangePasswordButtonClick() {
        if (canChangePassword()) {
            // Saves the new text exactly as typed. The trim in canChangePassword only tests for
            // blankness, so " a " is stored with its spaces.
            AppPrefs.getInstance().setPassword(newPasswordInput.getText().toString());
            // Clearing non-empty fields fires the bound text watchers, which also clear any error
            // still shown on the layouts.
            oldPasswordInput.getText().clear();
            newPasswordInput.getText().clear();
            newPasswordRepeatInput.getText().clear();
            Toast.makeText(getContext(), getString(R.string.password_was_changed),
                    Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onPasswordChanged();
            }
        } else {
            // On refusal, each failing condition is marked on its own layout. The old-password
            // error is independent of the others, while a blank new password takes precedence over
            // a mismatch: new "" with repeat "x" shows only the blank error.
            if (!(AppPrefs.getInstance().checkPassword(oldPasswordInput.getText().toString()))) {
                oldPasswordInputLayout.setErrorEnabled(true);
                oldPasswordInputLayout.setError(getResources().getString(R.string.error_incorrect_password));
            }
            if (newPasswordInput.getText().toString().trim().length() == 0) {
                newPasswordInputLayout.setErrorEnabled(true);
                newPasswordInputLayout.setError(getResources().getString(R.string.error_password_cant_be_blank));
            } else if (!newPasswordInput.getText().toString().equals(newPasswordRepeatInput.getText().toString())) {
                newPasswordRepeatInputLayout.setErrorEnabled(true);
                newPasswordRepeatInputLayout.setError(getResources().getString(R.string.error_passwords_do_not_match));
            }
        }
    }

    /**
     * All three conditions must hold: AppPrefs.checkPassword accepts the old text, the new text is
     * not blank after trimming, and the new text equals the repeat exactly, spaces and case
     * included. For example, new "abc" with repeat "abc " fails the last test.
     */
    private boolean canChangePassword() {
        return AppPrefs.getInstance().checkPassword(oldPasswordInput.getText().toString())
                && newPasswordInput.getText().toString().trim().length() > 0
                && newPasswordInput.getText().toString().equals(newPasswordRepeatInput.getText().toString());
    }

    @OnTextChanged({R.id.old_password, R.id.new_password, R.id.new_password_repeat})
    void onNewPasswordTextChanged() {
        // Runs for edits in any of the three fields and clears both new-password layouts. The
        // old-password layout is handled by onOldPasswordTextChanged, which the binder calls after
        // this method for old-password edits.
        newPasswordInputLayout.setError(null);
        newPasswordInputLayout.setErrorEnabled(false);
        newPasswordRepeatInputLayout.setError(null);
        newPasswordRepeatInputLayout.setErrorEnabled(false);
        DeviceId.resetInputLayout(getContext(), newPasswordInputLayout);
        DeviceId.resetInputLayout(getContext(), newPasswordRepeatInputLayout);
    }

    @OnTextChanged(R.id.old_password)
    void onOldPasswordTextChanged() {
        // Runs only for old-password edits and disables that layout's error.
        oldPasswordInputLayout.setErrorEnabled(false);
        DeviceId.resetInputLayout(getContext(), oldPasswordInputLayout);
    }
}
