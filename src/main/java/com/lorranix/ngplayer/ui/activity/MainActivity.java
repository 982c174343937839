/*
 * Runs the full-screen player screen. It starts a session through SessionPresenter, answers the
 * callbacks of SessionContract.ContentView and PlayerCallbacks.PlayerListener, and plays
 * ChannelListPresenter's current channel in NgVideoView. When onLoggedIn fires, it wires the
 * channel menu, the source menu, the playback listeners and the touch gestures, and then has the
 * presenter load the playlist. Key presses go to the channel menu, the NG menu, the focused video
 * screen or the shutter, tried in that order. A main-looper Handler carries three delayed jobs,
 * and onStop and onDestroy clear it: re-hiding system bars, hiding overlays, and a one-minute
 * channel-list refresh. Vertical drags on the right or left side change the music volume or the
 * window brightness, and a bar shows the level.
 */
package com.lorranix.ngplayer.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.common.collect.Lists;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.MessageResponse;
import com.lorranix.ngplayer.model.ServerMessage;
import com.lorranix.ngplayer.player.ChannelListPresenter;
import com.lorranix.ngplayer.player.PlayerCallbacks;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.presenter.SessionContract;
import com.lorranix.ngplayer.presenter.SessionPresenter;
import com.lorranix.ngplayer.ui.fragment.SourcesFragment;
import com.lorranix.ngplayer.ui.view.ChannelMenu;
import com.lorranix.ngplayer.ui.view.NGMenu;
import com.lorranix.ngplayer.ui.view.media.NgVideoView;
import com.lorranix.ngplayer.util.AppUtils;
import com.lorranix.ngplayer.util.BrightnessPermissions;
import com.lorranix.ngplayer.util.DeviceId;
import com.lorranix.ngplayer.util.DialogUtils;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SessionContract.ContentView, PlayerCallbacks.PlayerListener {
    /**
     * These fields are package-private so that MainActivity$$ViewBinder can assign them. They are
     * null until ButterKnife.bind in onCreate, and null again after unbind in onDestroy.
     */
    @Bind(R.id.screen)
    View screen;
    @Bind(R.id.shutter)
    View shutterView;
    @Bind(R.id.choose_channel_message)
    TextView shutterViewMessage;
    @Bind(R.id.video_view)
    NgVideoView mVideoView;
    @Bind(R.id.channel_overlay)
    View channelOverlayPanel;
    @Bind(R.id.channel_overlay_title)
    TextView tvChannelTitle;
    @Bind(R.id.channel_overlay_picture)
    ImageView ivChannelPicture;
    @Bind(R.id.verticalbar)
    View mVerticalBar;
    @Bind(R.id.verticalbar_progress)
    View mVerticalBarProgress;
    @Bind(R.id.player_overlay_verticalbar_info)
    LinearLayout playerOverlayInfo;
    @Bind(R.id.verticalbar_icon)
    ImageView icon;
    @Bind(R.id.channel_menu_layout)
    ChannelMenu channelMenu;
    @Bind(R.id.player_overlay_textinfo)
    TextView mInfo;
    @Bind(R.id.ng_menu)
    NGMenu ngMenu;
    /**
     * The handler is built on the main looper, so each job below runs on the thread that owns the
     * views. The what codes are the *_MESSAGE constants. A code not listed falls through and is
     * still reported as handled, because the method returns true.
     */
    private final Handler handler = new Handler((Looper.getMainLooper()), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Posted SYSTEMUI_DELAY (300 ms) after each touch down, so the full-screen flags
                // are put back shortly after the finger lands.
                case HIDE_SYSTEMUI_MESSAGE:
                    applySystemUiFlags();
                    break;
                // Sent with OVERLAYS_DELAY after the level bar, the info text or the channel
                // overlay appears. Each of those removes the pending message first, so hiding
                // happens one delay after the latest change, not the first.
                case HIDE_OVERLAYS_MESSAGE:
                    hideOverlays();
                    break;
                // The chain is started by onEpgLoaded, and by onStart when the presenter reports
                // it was paused. It then runs every REFRESH_CHANNEL_LIST_DELAY, which is 60 s.
                case REFRESH_CHANNEL_LIST_MESSAGE:
                    // Rows are reloaded only while the menu is visible.
                    refreshChannelMenu();
                    // repeats itself until the handler is cleared
                    handler.sendEmptyMessageDelayed(REFRESH_CHANNEL_LIST_MESSAGE,
                            REFRESH_CHANNEL_LIST_DELAY);
                    break;
            }
            return true;
        }
    });
    /**
     * Both presenters are created in onCreate. The listeners and lifecycle methods use them
     * without null checks, so they must exist before the session or any listener starts.
     */
    private SessionPresenter sessionPresenter;
    private ChannelListPresenter playerPresenter;
    /**
     * Progress dialog from showLoading. hideLoading dismisses it and sets this back to null.
     */
    private MaterialDialog initDialog;
    /**
     * Smaller display side in pixels, taken on the first touch. A drag across this whole distance
     * moves the volume by maxVolume steps and the brightness by 1.0.
     */
    private int screenSize;
    /**
     * maxVolume and audioManager are set in onLoggedIn, before the touch listener that reads them
     * is installed.
     */
    private int maxVolume;
    private AudioManager audioManager;
    /**
     * Which level the current gesture controls. Every touch down resets it to TOUCH_NONE, and the
     * first real adjustment fixes it, so one drag changes only the volume or only the brightness.
     */
    private int touchMode = TOUCH_NONE;
    /**
     * Both start at -1 and get real values on the first touch down. While either is -1, the
     * computed deltas stay 0.
     */
    private float touchStartY = -1;
    private float touchStartX = -1;
    /**
     * Float sum of small drag steps, so fractions of a volume step carry over from one move event
     * to the next. Each touch down reloads it from the stream.
     */
    private float currentVolume;
    /**
     * True until enableManualBrightness runs its full path. adjustBrightness calls that method
     * again for as long as this stays true.
     */
    private boolean needsBrightnessRestore = true;
    /**
     * System brightness on a 0 to 1 scale. It is recorded only when this activity switched the
     * system out of automatic mode, and -1 means restoreBrightness has nothing to undo.
     */
    private float savedBrightness = -1;
    /**
     * Set when playCurrentChannel starts the view and cleared when playback stops, so stopPlayback
     * acts once per start.
     */
    private boolean playing = false;
    /**
     * Views of the most recent password dialog, which its callbacks read. Each requestPassword
     * call replaces them.
     */
    private EditText passwordField;
    private TextInputLayout passwordLayout;
    /**
     * Held so that showNotActivatedDialog does not stack a second copy while one is showing. The
     * Retry button clears it.
     */
    private MaterialDialog notActivatedDialog;
    /**
     * One cookie store for the whole process, with a policy that accepts every cookie. onLoggedIn
     * installs it as the default CookieHandler for java.net HTTP connections.
     */
    private static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Stores the data of a VIEW intent as the playlist path. It is called from onLoggedIn
     * before reloadPlaylist, so the path is saved before the playlist loads.
     */
    private void handleIntent() {
        Intent receivedIntent = this.getIntent();
        if (receivedIntent != null) {
            // Only a VIEW intent that carries data counts. A launcher start or any other action
            // leaves the stored playlist path unchanged.
            if (TextUtils.equals(receivedIntent.getAction(), "android.intent.action.VIEW") &&
                    receivedIntent.getData() != null) {
                // The intent's data is replaced by what DeviceId.getIntentData returns, and the
                // string form of that replacement is what gets stored.
                receivedIntent.setData(DeviceId.getIntentData(receivedIntent));
                String url = receivedIntent.getData().toString();
                if (url != null) {
                    AppPrefs.getInstance().setPlaylistPath(url);
                }
            }
        }
    }

    /**
     * Gives focus to the video surface only when neither menu is open, so that onKeyDown takes its
     * screen branch.
     */
    private void focusScreen() {
        if (!channelMenu.isVisibleToUser() && !ngMenu.isMenuVisible())
            screen.requestFocus();
    }


    /**
     * Compares the stored version code with the installed one. A stored -1 just records the
     * current code. An upgrade from 2005 runs both restorePlaylist and migrateLegacyPreferences,
     * an upgrade from 2010 runs only the second, and one from 2012 runs neither. When the
     * installed code is lower than the stored one, nothing changes, not even the stored code.
     */
    private void migrateSettings() {
        int lastVersion = AppPrefs.getInstance().getVersionCode();
        int currentVersion =
                DeviceId.getAppVersionCode(IPTVApplication.getContext());
        if (currentVersion != lastVersion) {
            if (lastVersion == -1) {
                //fresh install
                AppPrefs.getInstance().setVersionCode(currentVersion);
            } else if (currentVersion > lastVersion) {
                if (lastVersion < 2007)
                    AppPrefs.getInstance().restorePlaylist();
                if (lastVersion < 2012) {
                    AppPrefs.getInstance().migrateLegacyPreferences();
                }
                // Storing the new code makes the steps above run once per upgrade. Every upgrade
                // also resets the skip-update flag to false.
                AppPrefs.getInstance().setVersionCode(currentVersion);
                AppPrefs.getInstance().setSkipUpdate(false);
            }
        }
    }

    /**
     * Passes source edits from the NG menu on to the player presenter: either a reset, or a new
     * playlist URL and EPG URL pair.
     */
    private void setupSourceMenu() {
        ngMenu.setOnSourceChangeListener(new SourcesFragment.OnSourcesChangeListener() {
            @Override
            public void onSourcesReset() {
                playerPresenter.resetSources();
            }

            @Override
            public void onSourcesChanged(String playlistUrl, String epgUrl) {
                playerPresenter.updateSources(playlistUrl, epgUrl);
            }
        });
    }

    /**
     * Installed from onLoggedIn after audioManager and maxVolume exist, because the touch handler
     * below reads both.
     */
    private void setupPlayerListeners() {
        // Every error the view reports goes to the presenter as onPlaybackError, and the error
        // codes are not looked at.
        mVideoView.setOnErrorListener(new e.a.a.a.b.c_2.c_3() {
            @Override
            public boolean a(e.a.a.a.b.c_2 player, int frameworkErr, int implErr) {
                playerPresenter.onPlaybackError();
                return true;
            }
        });
        // Aspect-ratio changes made on the view reach the presenter with the ratio code unchanged,
        // so the presenter's value stays in step with the view.
        mVideoView.setOnAspectRatioChangeListener(new NgVideoView.AspectRatioListener() {
            @Override
            public void onAspectRatioChanged(int ratio) {
                playerPresenter.setAspectRatio(ratio);
            }

        });

        screen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Metrics are read again on every event for the left and right zone limits, but
                // screenSize keeps the value from the first touch.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                if(screenSize == 0)
                    screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
                float y_changed = 0;
                float x_changed = 0;
                // Deltas are measured from the last point that was used, not from the touch down,
                // because ACTION_MOVE moves the start point each time it acts.
                if (touchStartX != -1 && touchStartY != -1) {
                    y_changed = event.getRawY() - touchStartY;
                    x_changed = event.getRawX() - touchStartX;
                }
                // coef is the gradient's move to determine a neutral zone
                float coef = Math.abs(y_changed / x_changed);
                // coef is infinite for a move with no horizontal change, and NaN when both deltas
                // are 0. NaN fails the coef > 2 test, so an event without movement adjusts
                // nothing.
                switch (event.getAction()) {
                    // A new touch starts a new gesture. It schedules the full-screen flags,
                    // records the start point, and reads the current music volume as the base for
                    // adjustVolume.
                    case MotionEvent.ACTION_DOWN:
                        handler.sendEmptyMessageDelayed(HIDE_SYSTEMUI_MESSAGE, SYSTEMUI_DELAY);
                        touchStartY = event.getRawY();
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        touchMode = TOUCH_NONE;
                        touchStartX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only moves steeper than 2 to 1 (vertical over horizontal) act. After a
                        // flatter move the start point is kept, so the deltas grow until the path
                        // is steep enough or the next touch down resets it.
                        if (touchMode != TOUCH_SEEK && coef > 2) {
                            touchStartY = event.getRawY();
                            touchStartX = event.getRawX();
                            // Zones come from integer math on the current x. On a 1920 px wide
                            // screen, x above 1152 drives the volume, x below 768 drives the
                            // brightness, and the middle fifth between them does nothing.
                            if ((int) touchStartX > metrics.widthPixels * 3 / 5) { /* right */
                                adjustVolume(y_changed);
                                applySystemUiFlags();
                            }
                            if ((int) touchStartX < metrics.widthPixels * 2 / 5) { /* left */
                                adjustBrightness(y_changed);
                                applySystemUiFlags();
                            }
                        }
                        break;
                }
                // Every event is consumed, so the screen view itself never receives the touch for
                // click or long-press handling.
                return true;
            }
        });
    }

    /**
     * Connects ChannelMenu events to the player presenter. Showing the menu reloads its rows, and
     * hiding it hands focus back to the screen.
     */
    private void setupChannelMenu() {
        channelMenu.setChannelMenuListener(new ChannelMenu.ChannelMenuListener() {
            @Override
            public void onShown() {
                refreshChannelMenu();
            }

            @Override
            public void onChannelSelected(Channel model) {
                playerPresenter.onChannelClicked(model);
            }

            @Override
            public void onCategorySelected(String model) {
                // After a category change with no current channel, the presenter is asked to
                // select the first channel.
                playerPresenter.selectCategory(model);
                if (playerPresenter.getCurrentChannel() == null)
                    playerPresenter.selectFirstChannel();
            }

            @Override
            public void onHidden() {
                // Returns focus to the screen unless the NG menu is open, and makes the screen
                // focusable again after showChannelMenu turned that off.
                focusScreenIfNoMenu();
            }

            @Override
            public void onChannelOptionsRequested(Channel ch) {
                playerPresenter.onChannelOptionsRequested(ch);
            }

            @Override
            public void onFavoriteToggled(Channel model) {
                // A favorite is removed from favorites; any other channel is added.
                if (model.isFavorite())
                    playerPresenter.removeFavorite(model);
                else
                    playerPresenter.addFavorite(model);
            }
        });
    }

    /**
     * Shows the serial number as text, as a CODE_128 barcode and as a QR code, and keeps the app
     * behind the dialog until the user retries or exits. A null serial shows the generic error
     * instead.
     */
    private void showNotActivatedDialog() {
        String serialNumber = AppPrefs.getInstance().getUsername();
        if (serialNumber != null) {
            // Does nothing while an earlier copy is still on screen, so repeated not-activated
            // responses do not stack dialogs.
            if (notActivatedDialog == null || !notActivatedDialog.isShowing()) {
                try {
                    MultiFormatWriter writer = new MultiFormatWriter();
                    // Both images are made before the dialog is built, so a WriterException thrown
                    // here shows the generic error and no dialog.
                    BitMatrix matrixBarcode = writer.encode(serialNumber, BarcodeFormat.CODE_128, (int) getResources().getDimension(R.dimen.barcode_width),
                            (int) getResources().getDimension(R.dimen.barcode_height));
                    BitMatrix matrixQrcode = writer.encode(serialNumber, BarcodeFormat.QR_CODE, (int) getResources().getDimension(R.dimen.qrcode_dimen),
                            (int) getResources().getDimension(R.dimen.qrcode_dimen));

                    notActivatedDialog = new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.error_device_is_not_activated)
                            .positiveText(R.string.retry)
                            .negativeText(R.string.exit)
                            .cancelable(false)
                            .customView(R.layout.dialog_not_activated, true)
                            .showListener(new DialogInterface.OnShowListener() {
                                // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take key
                                // input. The focus request on the Retry button below depends on
                                // this.
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    ((MaterialDialog) dialog).getWindow()
                                            .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                }
                            })
                            .keyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Back closes the app, the same as the Exit button. The dialog
                                    // itself cannot be cancelled.
                                    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent
                                            .ACTION_DOWN)) {
                                        AppUtils.closeApp(MainActivity.this);
                                        return true;
                                    }
                                    return false;
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    AppUtils.closeApp(MainActivity.this);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The bitmaps of both code images are released before the
                                    // dialog goes. Any failure there is only logged, so the retry
                                    // still runs.
                                    try {
                                        View dialogView = dialog.getCustomView();
                                        ImageView bcImage = (ImageView) dialogView.findViewById(R.id
                                                .dg_not_activated_iv_barcode);
                                        AppUtils.recycleImage(bcImage);
                                        ImageView qrImage = (ImageView) dialogView.findViewById(R.id
                                                .dg_not_activated_iv_qrcode);
                                        AppUtils.recycleImage(qrImage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Clearing the field lets the next not-activated response
                                    // build a new dialog. authenticate then starts over with the
                                    // loading dialog on screen.
                                    notActivatedDialog = null;
                                    showLoading();
                                    sessionPresenter.authenticate();
                                }
                            })
                            .build();
                    DialogUtils
                            .showDialogImmersive(notActivatedDialog, MainActivity.this);

                    // The custom view exists once the dialog is built, so the serial text and both
                    // images are filled in right after it is shown.
                    View view = notActivatedDialog.getCustomView();
                    ImageView imageBarcode = (ImageView) view.findViewById(R.id.dg_not_activated_iv_barcode);
                    ImageView imageQrcode = (ImageView) view.findViewById(R.id.dg_not_activated_iv_qrcode);
                    TextView tvUN = (TextView) view.findViewById(R.id.dg_not_activated_tv_un);
                    tvUN.setText(AppUtils.formatSerial(serialNumber));

                    imageBarcode.setImageBitmap(AppUtils.bitmapFromMatrix(matrixBarcode));
                    imageQrcode.setImageBitmap(AppUtils.bitmapFromMatrix(matrixQrcode));
                    // Focus starts on Retry, so the center key on a remote retries at once.
                    notActivatedDialog.getActionButton(DialogAction.POSITIVE).requestFocus();
                } catch (WriterException e) {
                    e.printStackTrace();
                    DialogUtils.showErrorDialog(MainActivity.this, R.string.error_unknown);
                }
            }
        } else {
            DialogUtils.showErrorDialog(MainActivity.this, R.string.error_unknown);
        }
    }

    private void applySystemUiFlags() {
        // Fullscreen flags are always set. Navigation flags are added only where the platform has
        // them, and IMMERSIVE only where immersive mode exists.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        int navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (!DeviceId.hasCombinedSystemBar())
            navigationFlags |=
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (DeviceId.isImmersiveModeSupported())
            systemUiVisibility |=
                    View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (DeviceId.isLayoutHideNavigationSupported())
            systemUiVisibility |= navigationFlags;
        // The activity calls this again after touches, dialog dismissals, overlay hiding and in
        // onResume, so the flags are put back whenever something may have shown the bars.
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Gives the window an explicit brightness so that drag steps have a base value. A window value
     * of -1 means there is no window override, and 0.6 is used as the start then.
     */
    private void enableManualBrightness() {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float curBrightnessValue = (lp.screenBrightness != -1) ?
                lp.screenBrightness : 0.6f;
        try {
            int mode = Settings.System.getInt(getContentResolver(), Settings
                    .System.SCREEN_BRIGHTNESS_MODE);
            // In automatic mode, the system setting is switched to manual, which needs
            // write-settings permission. Without that permission it is requested, the system is
            // left alone, and only the window gets its starting value.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                //if given write settings permission set brightness mode to manual
                if (!BrightnessPermissions.hasWriteSettingsPermission(this)) {
                    BrightnessPermissions.requestWriteSettingsPermission(this, SYSTEM_SETTINGS_REQUEST);
                    lp.screenBrightness = curBrightnessValue;
                    getWindow().setAttributes(lp);
                    return;
                }

                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // The system level, 0 to 255, is saved on a 0 to 1 scale for restoreBrightness.
                // For example, 204 becomes 0.8.
                savedBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } else {
                // In manual mode the start value comes from the system setting. For example, a
                // system level of 153 gives 153 / 255 = 0.6.
                if (curBrightnessValue == 0.6f)
                    // window brightness not set yet: start from the system value
                    curBrightnessValue = Settings.System.getInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // This is also reached when a setting is not found, using the value chosen so far. Only
        // this path clears needsBrightnessRestore, so after the early return above, the next
        // brightness drag calls this method again.
        lp.screenBrightness = curBrightnessValue;
        getWindow().setAttributes(lp);
        needsBrightnessRestore = false;
    }

    /**
     * Undoes enableManualBrightness: it writes the saved level back (0.5 becomes 127 after the int
     * cast) and switches the system to automatic mode. savedBrightness is left as it is, so each
     * later onStop writes it again.
     */
    private void restoreBrightness() {
        if (savedBrightness != -1) {
            int brightness = (int) (savedBrightness * 255);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    /**
     * Fades out whichever overlays are showing. The channel overlay becomes GONE, while the level
     * bar and the info text become INVISIBLE and keep their layout space.
     */
    private void hideOverlays() {
        if (channelOverlayPanel != null && channelOverlayPanel.getVisibility() == View.VISIBLE) {
            channelOverlayPanel.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            channelOverlayPanel.setVisibility(View.GONE);
        }
        if (playerOverlayInfo != null && playerOverlayInfo.getVisibility() == View.VISIBLE) {
            playerOverlayInfo.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            playerOverlayInfo.setVisibility(View.INVISIBLE);
            applySystemUiFlags();
        }
        // The info text is always made invisible, but it only fades when it was visible.
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        mInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns one vertical drag step into a volume change. For example, with screenSize 1080 and
     * maxVolume 15, a 108 px drag up gives delta -108 and vol 1.5. A base of 5 becomes 6.5, and
     * the stream is set to 6. Downward drags lower the volume, and the applied level is held to
     * 0..maxVolume.
     */
    private void adjustVolume(float delta) {
        if (touchMode == TOUCH_NONE || touchMode == TOUCH_VOLUME) {
            float vol = 0;
            vol = -(delta / screenSize * maxVolume);
            currentVolume += vol;
            // Adjust the volume
            int newVol = (int) Math.min(Math.max(currentVolume, 0),
                    maxVolume);
            // A zero step leaves both the volume and touchMode untouched, so a brightness drag can
            // still claim this gesture.
            if (vol != 0f)
                setVolume(newVol);
        }
    }

    /**
     * Display the volume or brightness level in percent
     *
     * @param percent      the percent to display
     * @param horizontal   which bar to show: TOUCH_VOLUME or TOUCH_BRIGHTNESS
     */
    private void showVerticalBar(int percent, int horizontal) {
        // The bar is 100 dp tall and sits 50 dp in from the right edge for volume or from the left
        // edge for brightness. Any other mode value keeps the previous placement and icon.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) DeviceId.dpToPx(this, 100.0f));
        switch (horizontal) {
            case TOUCH_VOLUME:
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                lp.rightMargin = (int) DeviceId.dpToPx(this, 50.0f);
                playerOverlayInfo.setLayoutParams(lp);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_high));
                break;
            case TOUCH_BRIGHTNESS:
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                lp.leftMargin = (int) DeviceId.dpToPx(this, 50.0f);
                playerOverlayInfo.setLayoutParams(lp);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                break;
            default:
                break;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVerticalBarProgress.getLayoutParams();
        // The progress view's weight is the raw percent, from 0 to 100.
        layoutParams.weight = percent;
        mVerticalBarProgress.setLayoutParams(layoutParams);
        playerOverlayInfo.setVisibility(View.VISIBLE);
        mVerticalBar.setVisibility(View.VISIBLE);

        // Restarting the hide timer keeps the bar up while the drag continues. The bar goes 1 s
        // after the last change.
        handler.removeMessages(HIDE_OVERLAYS_MESSAGE);
        handler.sendEmptyMessageDelayed(HIDE_OVERLAYS_MESSAGE, OVERLAYS_DELAY);
    }


    /**
     * Error messages are marked seen with true, from either the neutral button or the Back key.
     * showSourceWarningDialog marks with false.
     */
    private void showSourceErrorDialog(final ServerMessage message) {
        MaterialDialog.SingleButtonCallback onNeutralListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                sessionPresenter.setMessageSeen(message.getMessageId(), true);
            }
        };
        DialogInterface.OnKeyListener onDialogKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a Back key-down is consumed; other keys reach the dialog as usual.
                boolean handled = false;
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent
                        .ACTION_DOWN)) {
                    sessionPresenter.setMessageSeen(message.getMessageId(), true);
                    handled = true;
                }
                return handled;
            }
        };
        // Passes false for the flag that the warning dialog sets to true, and supplies the Back
        // listener that the warning has none of.
        DialogUtils.showDialog(this, message.getTitle(), message.getBody(), false,
                onDialogKeyListener,
                onNeutralListener);
    }

    /**
     * Example: with screenSize 1080, a 54 px drag up gives delta -54, which becomes a brightness
     * change of +0.05 in applyBrightnessDelta.
     */
    private void adjustBrightness(float delta) {
        if (touchMode == TOUCH_NONE || touchMode == TOUCH_BRIGHTNESS) {
            // The first brightness drag gives the window an explicit level, and may switch the
            // system setting to manual.
            if (needsBrightnessRestore)
                enableManualBrightness();
            touchMode = TOUCH_BRIGHTNESS;
            applyBrightnessDelta(-delta / screenSize);
        }
    }

    /**
     * Only the positive button marks a warning as seen.
     */
    private void showSourceWarningDialog(final ServerMessage message) {
        MaterialDialog.SingleButtonCallback onPositiveListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                sessionPresenter.setMessageSeen(message.getMessageId(), false);
            }
        };
        DialogUtils.showDialog(this, message.getTitle(), message.getBody(), true, null,
                onPositiveListener);
    }

    /**
     * Adjust the window brightness by "delta", kept between 0.01 and 1, and show the brightness bar
     *
     * @param delta the delta with which to adjust the brightness
     */
    private void applyBrightnessDelta(final float delta) {
        // Example: 0.5 plus 0.05 gives 0.55, and the bar shows 55. A value of 0.02 minus 0.05
        // stops at 0.01, so this method never turns the window fully dark.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        float bright = Math.min(
                Math.max(layoutParams.screenBrightness + delta, 0.01f),
                1f);
        setWindowBrightness(bright);
        showVerticalBar(Math.round(bright * 100), TOUCH_BRIGHTNESS);
    }

    /**
     * Changes only the window's level; the system brightness setting is not touched here.
     */
    private void setWindowBrightness(float bright) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = bright;
        getWindow().setAttributes(lp);
    }

    /**
     * Claims the gesture for volume and shows the bar. For example, level 6 with maxVolume 15
     * gives 6 * 100 / 15 = 40 percent by integer division.
     */
    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            // retry with the system volume UI when the level was not applied
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
        touchMode = TOUCH_VOLUME;
        int progress = volume * 100 / maxVolume;

        showVerticalBar(progress, TOUCH_VOLUME);
    }

    /**
     * Shows a string resource as the info text and restarts the 1 s hide timer, in the same way
     * that showVerticalBar does.
     */
    private void showInfoText(int message) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(message);
        // Remove HUD after timeout
        handler.removeMessages(HIDE_OVERLAYS_MESSAGE);
        handler.sendEmptyMessageDelayed(HIDE_OVERLAYS_MESSAGE, OVERLAYS_DELAY);
    }

    /**
     * Shows the channel's logo and name. Picasso loads the logo asynchronously and shows
     * ic_channel until it arrives.
     */
    private void showChannelOverlay(Channel channel) {
        Picasso.with(ivChannelPicture.getContext())
                .load(channel.getLogo())
                .placeholder(R.drawable.ic_channel)
                .into(ivChannelPicture);
        tvChannelTitle.setText(channel.getName());
        // An alpha of 200 out of 255 leaves the logo slightly transparent over the video.
        ivChannelPicture.setImageAlpha(200);
        channelOverlayPanel.setVisibility(View.VISIBLE);
        channelOverlayPanel.bringToFront();

        handler.removeMessages(HIDE_OVERLAYS_MESSAGE);
        // This overlay stays three times as long as the others, 3 s, before hideOverlays fades it.
        handler.sendEmptyMessageDelayed(HIDE_OVERLAYS_MESSAGE, OVERLAYS_DELAY * 3);
    }

    private void refreshChannelMenu() {
        if (channelMenu.isVisibleToUser())
            channelMenu.reloadChannelAdapter();
    }

    /**
     * Makes the screen focusable again, because showChannelMenu turned that off, and only then
     * asks for focus.
     */
    private void focusScreenIfNoMenu() {
        if (!ngMenu.isMenuVisible()) {
            screen.setFocusable(true);
            screen.requestFocus();
        }
    }

    /**
     * Goes through showErrorCode with GENERAL_ERROR_CODE.
     */
    private void reportGeneralError() {
        showErrorCode(GENERAL_ERROR_CODE);
    }

    /**
     * A code of 0 means no connection, and -1 (GENERAL_ERROR_CODE) shows the unknown-error dialog.
     * Every other code, -2 included, is logged and then shown as a numbered error.
     */
    @Override
    public void showErrorCode(int code) {
        switch (code) {
            case GENERAL_ERROR_CODE:
                DialogUtils.showUnknownErrorDialog(this, code);
                break;
            case 0:
                DialogUtils.showNoInternetDialog(this);
                break;
            default:
                Log.e(getClass().getSimpleName(), getResources().getString(R.string.error) + " " + code);
                DialogUtils.showErrorCode(this, code);
                break;
        }
    }

    @Override
    public void onChannelSelected(Channel channel) {
        channelMenu.setCurrentChannel(channel);
    }

    /**
     * Asks for the app password before a channel action runs. autoDismiss is off, so a wrong or
     * blank entry keeps the dialog open with an error. Only a matching password calls
     * onChannelAction and dismisses the dialog.
     */
    @Override
    public void requestPassword(final Channel model, final int action) {
        MaterialDialog passwordDialog = new MaterialDialog.Builder(MainActivity.this)
                .title(R.string.dialog_input_password_title)
                .customView(R.layout.dialog_enter_password, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)

                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (AppPrefs.getInstance().checkPassword(passwordField.getText().toString())) {
                            playerPresenter.onChannelAction(model, action);
                            dialog.dismiss();
                        } else {
                            passwordLayout.setErrorEnabled(true);
                            // A wrong entry that is not empty and an empty entry get different
                            // error texts.
                            if (passwordField.getText().length() > 0) {
                                passwordLayout.setError(getResources().getString(R.string.error_incorrect_password));
                            } else {
                                passwordLayout.setError(getResources().getString(R.string
                                        .error_password_cant_be_blank));
                            }
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Puts the full-screen flags back once the dialog is gone, whichever
                        // button closed it.
                        applySystemUiFlags();
                    }
                })
                .build();

        // Taken before the dialog is shown so that the Enter key listener below can press it.
        final MDButton button = passwordDialog.getActionButton(DialogAction.POSITIVE);

        passwordField = (EditText) passwordDialog.getCustomView().findViewById(R.id.password);
        passwordLayout =
                (TextInputLayout) passwordDialog.getCustomView().findViewById(R.id.input_layout_password);

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DeviceId.hideKeyboard(getApplicationContext());
                }
            }
        };
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error, so the message stays only until the user types again.
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
                DeviceId.resetInputLayout(getApplicationContext(), passwordLayout);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        passwordField.setOnFocusChangeListener(focusListener);
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or D-pad center in the field submits, the same as pressing OK.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent
                                .KEYCODE_DPAD_CENTER)) {
                    button.requestFocus();
                    button.performClick();
                    return true;
                }
                return false;
            }
        });

        passwordDialog.show();
    }

    /**
     * A locked channel offers only Unlock. An unlocked channel offers add-to-favorites or
     * remove-from-favorites, followed by Lock.
     */
    @Override
    public void showChannelOptions(final Channel channel, boolean locked) {
        final MaterialSimpleListAdapter items = new MaterialSimpleListAdapter(this);
        if (!locked) {
            if (channel.isFavorite()) {
                items.add(new MaterialSimpleListItem.Builder(this)
                        .content(R.string.remove_from_favorites)
                        .icon(R.drawable.ic_star_border)
                        .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                        .build());
            } else {
                items.add(new MaterialSimpleListItem.Builder(this)
                        .content(R.string.add_to_favorites)
                        .icon(R.drawable.ic_star)
                        .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                        .build());
            }
            items.add(new MaterialSimpleListItem.Builder(this)
                    .content(R.string.lock)
                    .icon(R.drawable.ic_lock_outline)
                    .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                    .build());
        } else
            items.add(new MaterialSimpleListItem.Builder(this)
                    .content(R.string.unlock)
                    .icon(R.drawable.ic_lock_open)
                    .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                    .build());
        MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                .adapter(items, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        dialog.dismiss();
                        // The chosen item is identified by its displayed text. Anything other than
                        // the two favorite texts (that is, Lock or Unlock) goes to
                        // openChannel(channel, 1).
                        String favoritesText =
                                ((MaterialSimpleListItem) items.getItem(position)).getContent().toString();
                        if (favoritesText.equals(getResources().getString(R.string.add_to_favorites)))
                            playerPresenter.addFavorite(channel);
                        else if (favoritesText.equals(getResources().getString(R.string.remove_from_favorites)))
                            playerPresenter.removeFavorite(channel);
                        else
                            playerPresenter.openChannel(channel, 1);
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            ((MaterialDialog) dialog).getWindow()
                                    .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            // Outside touch mode, focus goes to the list so D-pad keys move
                            // through it. Errors here, such as a list with no child yet, are only
                            // logged.
                            if (!((MaterialDialog) dialog).getListView().isInTouchMode()) {
                                ((View) ((MaterialDialog) dialog).getListView().getChildAt(0).getParent()).requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .build();

        DialogUtils.showDialogImmersive(dialog, this);
    }

    /**
     * Type 0 messages open as warnings and type 1 as errors; other types are skipped.
     */
    @Override
    public void showMessages(MessageResponse response) {
        ArrayList<ServerMessage> messages = response.getMessages();
        if (messages != null) {
            // Lists.reverse gives a reversed view, so the last message opens first and the first
            // message opens last.
            for (ServerMessage message : Lists.reverse(messages)) {
                switch (message.getType()) {
                    case 0:
                        showSourceWarningDialog(message);
                        break;
                    case 1:
                        showSourceErrorDialog(message);
                        break;
                }
            }
        }
    }

    /**
     * Handles a status from the server. A null status goes to showErrorCode(-2), which logs it and
     * shows a numbered error.
     */
    @Override
    public void showApiError(Integer status) {
        hideLoading();
        if (status != null) {
            switch (status) {
                // Statuses 1, 2 and 3 drop the saved playlist and mark the session inactive before
                // anything is shown.
                case CODE_NOT_ACTIVATED:
                    AppPrefs.getInstance().savePlaylist(null);
                    AppPrefs.getInstance().setSessionActive(false);
                    showNotActivatedDialog();
                    break;
                case CODE_CLIENT_ERROR:
                    AppPrefs.getInstance().savePlaylist(null);
                    AppPrefs.getInstance().setSessionActive(false);
                    // Registers again with a cleared username and device key while the presenter's
                    // retry count is at most 3 (MAX_RETRY_COUNT). Past that, the general error
                    // dialog shows.
                    if (sessionPresenter.getRetryCount() <= MAX_RETRY_COUNT) {
                        AppPrefs.getInstance().setUsername(null);
                        AppPrefs.getInstance().setDeviceKey(null);
                        sessionPresenter.loadLocalesAndRegister();
                    } else
                        reportGeneralError();
                    break;
                case CODE_SERVER_ERROR:
                    AppPrefs.getInstance().savePlaylist(null);
                    AppPrefs.getInstance().setSessionActive(false);
                    DialogUtils.showErrorDialog(this, R.string.error_device_is_banned);
                    break;
                case CODE_UPDATING_WARNING:
                    DialogUtils.showAppUpdateDialog(this, false);
                    // A warning still shows the update dialog but lets the session continue.
                    // CODE_UPDATING_ERROR shows the dialog and goes no further.
                    sessionPresenter.onSessionReady();
                    break;
                case CODE_UPDATING_ERROR:
                    DialogUtils.showAppUpdateDialog(this, true);
                    break;
                case CODE_NOT_SUPPORTED:
                    DialogUtils.showErrorDialog(this, R.string.error_device_is_not_supported);
                    break;
                default:
                    // Statuses not listed go through showErrorCode, where 0 shows the no-internet
                    // dialog.
                    showErrorCode(status);
                    break;
            }
        } else {
            showErrorCode(GENERAL_ERROR_CODE_NUMBERED);
        }
    }

    @Override
    public void setCurrentCategory(String category) {
        channelMenu.setCurrentCategory(category);
    }

    @Override
    public void showCategories(ArrayList<CharSequence> categories) {
        channelMenu.setCategories(categories);
    }

    /**
     * Dismissing is skipped while the activity is finishing, and failures are only logged, but the
     * reference is always cleared.
     */
    @Override
    public void hideLoading() {
        if (initDialog != null) {
            try {
                if (!isFinishing())
                    initDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            initDialog = null;
        }
    }

    @Override
    public void onFavoriteAdded(Channel channel) {
        channelMenu.markFavorite(channel);
    }

    @Override
    public void addCategory(String category) {
        channelMenu.addCategory(category);
    }

    @Override
    public void showChannelList(ArrayList<Channel> list) {
        channelMenu.setChannels(list);
    }

    @Override
    public void showError(int messageId) {
        DialogUtils.showErrorDialog(MainActivity.this, messageId);
    }

    /**
     * Order matters here. The intent's playlist path is stored before reloadPlaylist. audioManager
     * and maxVolume are set before the touch listener exists. The cookie handler is installed
     * before the playlist load starts.
     */
    @Override
    public void onLoggedIn() {
        applySystemUiFlags();
        handleIntent();
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setupChannelMenu();
        setupPlayerListeners();
        setupSourceMenu();
        // Installed once per process; later logins find it already in place.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        // Starts the daily refresh, the playlist load and the session timer, then focuses the
        // screen if no menu is open.
        playerPresenter.scheduleDailyRefresh();
        playerPresenter.reloadPlaylist();
        sessionPresenter.startRefreshTimer();
        focusScreen();
    }

    /**
     * Maps the presenter's aspect-ratio code to a short info text. Values outside 0 to 6 show
     * nothing.
     */
    @Override
    public void showAspectRatio(int mode) {
        switch (mode) {
            case 0:
                showInfoText(R.string.surface_16x9);
                break;
            case 1:
                showInfoText(R.string.surface_4x3);
                break;
            case 2:
                showInfoText(R.string.surface_fit_horizontal);
                break;
            case 3:
                showInfoText(R.string.surface_fit_vertical);
                break;
            case 4:

                showInfoText(R.string.surface_fill);
                break;
            case 5:
                showInfoText(R.string.surface_best_fit);
                break;
            case 6:
                showInfoText(R.string.surface_original);
                break;
        }
    }

    @Override
    public void onFavoriteRemoved(Channel channel) {
        channelMenu.clearFavorite(channel);
    }

    @Override
    public void removeCategory(String category) {
        channelMenu.removeCategory(category);
    }

    /**
     * With a connection present, the failure is shown as an initialization error. Without one, the
     * no-internet dialog shows.
     */
    @Override
    public void showNetworkError() {
        if (DeviceId.isNetworkConnected())
            DialogUtils.showInitError(this);
        else
            DialogUtils.showNoInternetDialog(MainActivity.this);
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        channelMenu.removeChannel(channel);
    }

    @Override
    public void closeApp() {
        AppUtils.closeApp(this);
    }

    /**
     * Locking or unlocking shows a toast with the channel name, then removes the channel from the
     * menu's current list.
     */
    @Override
    public void onChannelUnlocked(Channel ch) {
        Toast.makeText(getApplicationContext(),
                getString(R.string.channel_channel_name_is_unlocked, ch.getName()), Toast.LENGTH_LONG).show();
        channelMenu.removeChannel(ch);
    }

    @Override
    public void onEpgLoaded() {
        // The EPG load error is hidden only when a custom EPG path is stored.
        boolean usesDefaultEpg = AppPrefs.getInstance().getEpgPath() == null;
        if (!usesDefaultEpg)
            ngMenu.hideEpgError();
        // Removing a pending refresh first keeps a single refresh chain. The new chain runs at
        // once and then every 60 s.
        if (handler.hasMessages(REFRESH_CHANNEL_LIST_MESSAGE))
            handler.removeMessages(REFRESH_CHANNEL_LIST_MESSAGE);
        handler.sendEmptyMessage(REFRESH_CHANNEL_LIST_MESSAGE);
    }

    @Override
    public void onChannelLocked(Channel ch) {
        Toast.makeText(getApplicationContext(),
                getString(R.string.channel_channel_name_is_locked, ch.getName()), Toast.LENGTH_LONG).show();
        channelMenu.removeChannel(ch);
    }

    @Override
    public void onPlaylistLoading() {
        shutterViewMessage.setText(getResources().getString(R.string.info_downloading_channel_list));
    }

    /**
     * Builds a new blocking progress dialog on each call, and Back on it closes the app. It is
     * shown only when the activity is not finishing.
     */
    @Override
    public void showLoading() {
        try {
            initDialog = new MaterialDialog.Builder(MainActivity.this)
                    .content(R.string.dialog_initialization_message)
                    .progress(true, 0)
                    .cancelable(false)
                    .keyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent
                                    .ACTION_DOWN)) {
                                AppUtils.closeApp(MainActivity.this);
                                return true;
                            }
                            return false;
                        }
                    })
                    .build();
            if (!isFinishing())
                initDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shutter text, then loads the category and the sorted channels from the presenter
     * into the menu.
     */
    @Override
    public void onChannelsSorted() {
        shutterViewMessage.setText("");
        channelMenu.setCurrentCategory(playerPresenter.getCategory());
        channelMenu.setChannels(playerPresenter.getChannels());
    }

    @Override
    public void showInitializationError() {
        DialogUtils.showInitError(this);
    }

    @Override
    public void onPlaylistLoadFailed() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_load_playlist));
    }

    @Override
    public void onPlaylistFileMissing() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_open_playlist));
    }

    @Override
    public void onEpgLoadFailed() {
        ngMenu.showEpgError();
    }

    /**
     * Shows no overlay when the presenter has no current channel.
     */
    @Override
    public void onChannelChanged() {
        Channel currentChannel = playerPresenter.getCurrentChannel();
        if (currentChannel != null)
            showChannelOverlay(currentChannel);
    }

    /**
     * Any running stream is stopped first, so the view is released before the new path is set. The
     * shutter is hidden before playback starts.
     */
    @Override
    public void playCurrentChannel() {
        if (playing)
            stopPlayback();
        playing = true;
        if (shutterView != null) {
            shutterViewMessage.setText("");
            shutterView.setVisibility(View.GONE);
        }
        Channel channel = playerPresenter.getCurrentChannel();
        if (mVideoView != null && channel != null) {
            // Content type, path and start come first; the channel's aspect ratio is applied after
            // start.
            mVideoView.setContentType(playerPresenter.getCurrentChannel().getStreamTypeOrDefault());
            mVideoView.setVideoPath(playerPresenter.getCurrentChannel().getUrl());
            mVideoView.start();
            mVideoView.setAspectRatio(playerPresenter.getCurrentChannel().getAspectRatio());
        } else {
            // Without a view or a channel the flag goes back to false, so a later stopPlayback
            // does nothing.
            playing = false;
        }
    }

    /**
     * Acts only after playCurrentChannel started something, so the repeated calls from onStop,
     * onPause and onDestroy do nothing extra.
     */
    @Override
    public void stopPlayback() {
        if (playing) {
            playing = false;
            if (mVideoView != null) {
                mVideoView.stopPlayback();
                mVideoView.release(true);
            }
        }
    }

    /**
     * Views are bound before migrateSettings and the presenters. startSession comes last, so both
     * presenters have this view attached before any callback arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        migrateSettings();
        if (playerPresenter == null)
            playerPresenter = new ChannelListPresenter();
        playerPresenter.attachView(this);
        if (sessionPresenter == null)
            sessionPresenter = new SessionPresenter();
        sessionPresenter.attachView(this);
        sessionPresenter.startSession();
    }

    /**
     * Stops the stream and clears every handler message before the presenters detach and the views
     * are unbound, so no delayed job runs against null views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayback();
        handler.removeCallbacksAndMessages(null);
        playerPresenter.detachView();
        sessionPresenter.detachView();
        ButterKnife.unbind(this);
    }

    /**
     * Keys are routed by what is in front: the channel menu, then the NG menu, then the focused
     * screen, then the visible shutter. Keys that none of these handle go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (channelMenu.isVisibleToUser()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    hideChannelMenu();
                    handled = true;
                    break;
                // The Menu key swaps the channel menu for the NG menu.
                case KeyEvent.KEYCODE_MENU:
                    hideChannelMenu();
                    ngMenu.show();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else if (ngMenu.isMenuVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // consumed while the menu is open
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MENU:
                    ngMenu.hide();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else if (screen.hasFocus()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (channelMenu.isVisibleToUser())
                        hideChannelMenu();
                    else onBackPressed();
                    handled = true;
                    break;
                // Left and right seek only during playback, but are consumed either way. Up and
                // down change the channel through the presenter.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mVideoView.isPlaying())
                        mVideoView.seekBackward();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    playerPresenter.selectPrevious();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    playerPresenter.selectNext();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mVideoView.isPlaying())
                        mVideoView.seekForward();
                    handled = true;
                    break;
                // Center or Enter opens the channel menu, and Space or Menu opens the NG menu.
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    showChannelMenu();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MENU:
                    ngMenu.show();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else if (shutterView.getVisibility() == View.VISIBLE) {
            // While the shutter is up and the screen lacks focus, only Menu is handled, so the NG
            // menu can still be opened.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    ngMenu.show();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * Only a finishing activity stops playback here; otherwise onStop does it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing())

            stopPlayback();

    }

    /**
     * Restarts the current channel on return, because onStop stopped it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerPresenter.getCurrentChannel() != null && mVideoView != null && !mVideoView.isPlaying())
            playCurrentChannel();
        applySystemUiFlags();
    }

    /**
     * Attaches both presenters again on every start. The refresh chain that onStop cleared is
     * restarted only when the presenter reports it was paused.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerPresenter.attachView(this);
        sessionPresenter.attachView(this);
        if (playerPresenter.isPaused()) {
            handler.sendEmptyMessage(REFRESH_CHANNEL_LIST_MESSAGE);
        }
    }

    /**
     * Stops playback, drops every pending handler job including the refresh chain, resets the
     * PIN-verified flag, and hands brightness back to the system if this activity took it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
        handler.removeCallbacksAndMessages(null);
        AppPrefs.getInstance().setPinVerified(false);
        restoreBrightness();
    }

    @Override
    public void hideChannelMenu() {
        channelMenu.hide();
    }

    /**
     * The shutter is brought in front of the video so that its message shows over the failed
     * stream.
     */
    @Override
    public void onChannelError() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_connect_to_the_channel));
        shutterView.bringToFront();
        DeviceId.logPlaybackError();
    }

    @Override
    public void onPinVerified() {
        channelMenu.layoutAndFocus();
    }

    @Override
    public void onLockedChannelSelected() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.info_channel_is_locked));
    }

    /**
     * Both source notices reset the menu selection before the toast.
     */
    @Override
    public void showSourcesUpdated() {
        channelMenu.resetSelection();
        Toast.makeText(getApplicationContext(), getString(R.string.sources_have_been_updated), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSourcesReset() {
        channelMenu.resetSelection();
        Toast.makeText(getApplicationContext(), getString(R.string.sources_have_been_reset), Toast.LENGTH_SHORT).show();
    }

    /**
     * The screen is made unfocusable so focus stays in the menu, and focusScreenIfNoMenu undoes
     * this later. The sort order is applied before the menu shows.
     */
    public void showChannelMenu() {
        if (playerPresenter != null) {
            screen.setFocusable(false);
            playerPresenter.applySortOrder();
            channelMenu.show();
        }
    }

    /**
     * Status codes for showApiError. -1 and -2 come from this class for the retry limit
     * and a null status.
     */
    public static final int GENERAL_ERROR_CODE = -1;
    public static final int GENERAL_ERROR_CODE_NUMBERED = -2;
    /**
     * Server statuses switched on in showApiError. Any other value goes to showErrorCode.
     */
    public static final int CODE_UPDATING_ERROR = 6;
    public static final int CODE_UPDATING_WARNING = 4;
    public static final int CODE_CLIENT_ERROR = 2;
    public static final int CODE_SERVER_ERROR = 3;
    public static final int CODE_NOT_ACTIVATED = 1;
    public static final int CODE_NOT_SUPPORTED = 5;
    /**
     * Gesture modes held in touchMode.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_VOLUME = 1;
    private static final int TOUCH_BRIGHTNESS = 2;
    private static final int TOUCH_SEEK = 3;
    /**
     * what codes for the handler's messages.
     */
    private static final int HIDE_SYSTEMUI_MESSAGE = 1;
    private static final int HIDE_OVERLAYS_MESSAGE = 2;
    private static final int REFRESH_CHANNEL_LIST_MESSAGE = 3;
    /**
     * Delays in milliseconds: 300 ms for the full-screen flags, 1 s for overlays (3 s for the
     * channel overlay), and 60 s between channel-menu refreshes.
     */
    private static final long SYSTEMUI_DELAY = 300L;
    private static final long OVERLAYS_DELAY = 1000L;
    private static final long REFRESH_CHANNEL_LIST_DELAY = 60000L;
    /**
     * Request code passed with the write-settings permission request.
     */
    private static final int SYSTEM_SETTINGS_REQUEST = 43;
    /**
     * Highest presenter retry count at which a client error still registers again.
     */
    private static final int MAX_RETRY_COUNT = 3;
}
