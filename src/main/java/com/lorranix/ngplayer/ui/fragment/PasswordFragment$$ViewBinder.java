/*
 * Connects a PasswordFragment to its inflated layout. bind looks up each required view by id
 * through the Finder and casts it into the matching field of the target. It also attaches text and
 * click listeners that forward to the fragment's handler methods. unbind clears only the six view
 * fields; the listeners added in bind stay on the views. The old-password field gets two text
 * watchers, so each edit there calls onNewPasswordTextChanged and then onOldPasswordTextChanged,
 * in the order they were added.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorranix.ngplayer.R;

public class PasswordFragment$$ViewBinder<T extends PasswordFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names every field and method that depend on this id, and
        // ButterKnife uses it in the error it reports when the view is missing from the layout.
        view = (View) finder.findRequiredView(source, R.id.old_password,
                "field 'oldPasswordInput', method 'onNewPasswordTextChanged', and method 'onOldPasswordTextChanged'");
        target.oldPasswordInput = finder.castView(view, R.id.old_password, "field 'oldPasswordInput'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onNewPasswordTextChanged();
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
                target.onOldPasswordTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        // The new-password field is wired only to onNewPasswordTextChanged, not to the
        // old-password handler.
        view = (View) finder.findRequiredView(source, R.id.new_password,
                "field 'newPasswordInput' and method 'onNewPasswordTextChanged'");
        target.newPasswordInput = finder.castView(view, R.id.new_password, "field 'newPasswordInput'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onNewPasswordTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        // The repeat field is wired the same way, so editing it clears the errors on both
        // new-password layouts.
        view = (View) finder.findRequiredView(source, R.id.new_password_repeat,
                "field 'newPasswordRepeatInput' and method 'onNewPasswordTextChanged'");
        target.newPasswordRepeatInput = finder.castView(view, R.id.new_password_repeat, "field 'newPasswordRepeatInput'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onNewPasswordTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        // The three TextInputLayout wrappers get no listeners; they are stored only so the
        // fragment can set and clear error text on them.
        target.oldPasswordInputLayout = finder.castView(
                (View) finder.findRequiredView(source, R.id.input_layout_old_password, "field 'oldPasswordInputLayout'"), R.id.input_layout_old_password,
                "field 'oldPasswordInputLayout'");
        target.newPasswordInputLayout = finder.castView(
                (View) finder.findRequiredView(source, R.id.input_layout_new_password, "field 'newPasswordInputLayout'"), R.id.input_layout_new_password,
                "field 'newPasswordInputLayout'");
        target.newPasswordRepeatInputLayout = finder.castView(
                (View) finder.findRequiredView(source, R.id.input_layout_new_password_repeat, "field 'newPasswordRepeatInputLayout'"), R.id.input_layout_new_password_repeat,
                "field 'newPasswordRepeatInputLayout'");
        view = (View) finder.findRequiredView(source, R.id.change_password_button, "method 'onChangePasswordButtonClick'");
        // The debouncing listener lets repeated rapid taps on the change button produce a single
        // onChangePasswordButtonClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChangePasswordButtonClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the fields are nulled here; the watchers and the click listener added in bind are
        // not removed.
        target.oldPasswordInput = null;
        target.newPasswordInput = null;
        target.newPasswordRepeatInput = null;
        target.oldPasswordInputLayout = null;
        target.newPasswordInputLayout = null;
        target.newPasswordRepeatInputLayout = null;
    }
}
