/*
 * Builds and shows MaterialDialog error and update prompts over an activity, keeping the
 * activity's system UI visibility and putting focus on the positive button for key navigation.
 * Every error helper ends in showErrorDialog, which adds the formatted serial line and calls the
 * four-argument showDialog as non-cancelable. That method supplies the key and button handlers.
 * The six-argument showDialog builds the dialog and passes it to showDialogImmersive. In a
 * non-cancelable dialog both the back key and OK close the whole app through AppUtils.closeApp.
 */
package com.lorranix.ngplayer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;

public final class DialogUtils {
    /**
     * Adds the unsupported-device sub-message when DeviceId reports the device as unsupported,
     * otherwise shows the initialization error alone.
     */
    public static void showInitError(final Activity context) {
        if (DeviceId.isDeviceUnsupported()) {
            showErrorDialog(context, R.string.error_cant_initialize, R.string.error_device_is_not_supported);
        } else {
            showErrorDialog(context, R.string.error_cant_initialize);
        }
    }

    public static void showErrorDialog(final Activity context, final int messageId) {
        showErrorDialog(context, context.getResources().getString(messageId), null);
    }

    /**
     * Both ids are resolved through the activity's resources before delegating.
     */
    public static void showErrorDialog(
            final Activity context,
            final int messageId,
            final int subMessageId) {
        showErrorDialog(
                context,
                context.getResources().getString(messageId),
                context.getResources().getString(subMessageId));
    }

    public static void showErrorDialog(final Activity context, final String message) {
        showErrorDialog(context, message, null);
    }

    /**
     * When a username is stored, a serial line is added to the sub-message. For example,
     * sub-message X and username ABCDEFGHIJKLMNOP give X, a newline, then the serial label, a
     * colon and ABCD - EFGH - IJKL - MNOP. Without a sub-message only the serial line appears. The
     * dialog is always shown as non-cancelable.
     */
    public static void showErrorDialog(final Activity context, String message, String submessage) {
        final String username = AppPrefs.getInstance().getUsername();

        if (username != null) {
            StringBuilder sbSubMessage = new StringBuilder();

            if (submessage != null) {
                sbSubMessage.append(submessage).append("\n");
            }

            sbSubMessage
                    .append(IPTVApplication.getContext().getResources().getString(R.string.settings_serial_number))
                    .append(": ").append(AppUtils.formatSerial(username));

            submessage = sbSubMessage.toString();
        }

        showDialog(context, message, submessage, false);
    }

    /**
     * Supplies default key and button handlers to the six-argument form, and both handlers read
     * the cancelable flag.
     */
    public static void showDialog(
            final Activity context,
            final String message,
            final String subMessage,
            final boolean cancelable) {
        showDialog(context, message, subMessage,
                cancelable,
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;

                        // Only the back key's down event is handled, and only for a non-cancelable
                        // dialog; returning true consumes it. Any other key returns false and is
                        // handled as usual.
                        if (!cancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            AppUtils.closeApp(context);
                            result = true;
                        }

                        return result;
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // OK closes the app for a non-cancelable dialog and only dismisses a
                        // cancelable one.
                        if (!cancelable) {
                            AppUtils.closeApp(context);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Uses the message as title and the sub-message as content, with a single OK button, and shows
     * the dialog through showDialogImmersive. The show listener clears FLAG_NOT_FOCUSABLE, which
     * showDialogImmersive sets before showing, so the dialog can take focus and key input once it
     * is up.
     */
    public static void showDialog(
            final Activity context,
            final String message,
            final String subMessage,
            final boolean cancelable,
            DialogInterface.OnKeyListener onKeyListener,
            final MaterialDialog.SingleButtonCallback onClickListener) {
        final MaterialDialog dialog;

        dialog = new MaterialDialog.Builder(context)
                .title(message)
                .content(subMessage)
                .positiveText(R.string.ok)
                .cancelable(cancelable)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((MaterialDialog)dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                })
                .keyListener(onKeyListener)
                .onPositive(onClickListener)
                .build();

        DialogUtils.showDialogImmersive(dialog, context);
        View okButton = dialog.getActionButton(DialogAction.POSITIVE);

        // Outside touch mode, as with a remote or D-pad, focus moves to OK so one press confirms;
        // in touch mode focus is left alone.
        if (!okButton.isInTouchMode()) {
            okButton.requestFocus();
        }
    }

    /**
     * A critical update builds a non-cancelable dialog in which update opens the store page and
     * then closes the app, and exit and the back key also close the app. A non-critical dialog is
     * built only while the skip flag is unset. In it, update opens the store, skip sets the flag
     * through AppUtils.skipUpdates, and remind_later has no callback of its own.
     */
    public static void showAppUpdateDialog(final Activity context, final boolean isCritical) {
        MaterialDialog dialog =  null;
        // Shared by both variants to undo the FLAG_NOT_FOCUSABLE that showDialogImmersive sets,
        // once the dialog is showing.
        DialogInterface.OnShowListener fixDialogShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((MaterialDialog)dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        };

        if (isCritical) {
            dialog = new MaterialDialog.Builder(context)
                    .title(R.string.error_app_outdated)
                    .content(R.string.dialog_update_app_critical_title)
                    .positiveText(R.string.update)
                    .negativeText(R.string.exit)
                    .cancelable(false)
                    .showListener(fixDialogShowListener)
                    .keyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean result = false;

                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                AppUtils.closeApp(context);
                                result = true;
                            }

                            return result;
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            AppUtils.openMarketPage(context);
                            AppUtils.closeApp(context);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            AppUtils.closeApp(context);
                        }
                    })
                    .build();
        } else if (!AppPrefs.getInstance().isSkipUpdate()) {
            dialog = new MaterialDialog.Builder(context)
                    .title(R.string.error_app_outdated)
                    .content(R.string.dialog_update_app_not_critical_title)
                    .positiveText(R.string.update)
                    .neutralText(R.string.remind_later)
                    .negativeText(R.string.skip)
                    .showListener(fixDialogShowListener)
                    .keyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back dismisses the dialog; returning false leaves the event
                            // unconsumed.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                dialog.dismiss();
                            }

                            return false;
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            AppUtils.openMarketPage(context);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            AppUtils.skipUpdates();
                        }
                    })
                    .build();
        }

        // dialog stays null once the skip flag is set and the update is not critical, so nothing
        // is shown. Here focus goes to the update button whether or not the device is in touch
        // mode.
        if (dialog != null) {
            DialogUtils.showDialogImmersive(dialog, context);
            View okButton = dialog.getActionButton(DialogAction.POSITIVE);

            okButton.requestFocus();
        }
    }

    /**
     * Sets FLAG_NOT_FOCUSABLE before show() so the window appears without taking focus, then
     * copies the activity's system UI visibility flags onto the dialog's decor view. Callers need
     * a show listener that clears the flag, as both builders here add; without it the dialog stays
     * unfocusable. A failure in either window step is printed and skipped, but show() itself is
     * not guarded.
     */
    public static void showDialogImmersive(MaterialDialog dialog, Activity context) {
        try {
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dialog.show();

        // copy the activity's system UI visibility to the dialog window
        try {
            dialog.getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void showNoInternetDialog(Activity context) {
        showErrorDialog(context, R.string.error_check_internet_connection);
    }

    /**
     * The message is the error label, a space and the code; code 42 gives the label followed by "
     * 42".
     */
    public static void showErrorCode(final Activity context, int code) {
        showErrorDialog(context, context.getApplicationContext().getResources().getString(R.string.error) + " " + code);
    }

    /**
     * Same pattern as showErrorCode, using the unknown-error label.
     */
    public static void showUnknownErrorDialog(final Activity context, final int code) {
        showErrorDialog(context, context.getApplicationContext().getResources().getString(R.string.error_unknown) + " " + code);
    }
}
