/*
 * Drives the player's screen view with hand-made touch sequences, then reads the results back from
 * the system: the music stream's volume, the window's brightness override, the system brightness
 * settings and the layout of the shared vertical bar. play() runs before each test and pins the
 * music volume at 7, so every volume assertion counts from 7. Each swipe is one DOWN, one MOVE and
 * one UP, so the whole distance arrives in a single move event. The brightness tests set the
 * system mode and level first, because the starting point and what comes back on stop depend on
 * them.
 */
package com.lorranix.ngplayer;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorranix.ngplayer.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vertical swipes on the screen while a channel plays: the right two fifths set the volume, the
 * left two fifths the window's brightness, each with its bar. The screen is 320 px wide and
 * 470 px high, and a swipe across 320 px spans a whole range.
 */
public class SwipeTest extends AppTestBase {

    private MainActivity activity;
    private AudioManager audio;
    /**
     * Used through Settings.System for the brightness mode and level.
     */
    private ContentResolver settings;

    @Before
    public void play() {
        activity = launchActivated();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 asks for no system volume UI, so the only bar on screen is the app's own.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        settings = activity.getContentResolver();
    }

    @Test
    public void swipeUpOnTheRightRaisesTheVolumeWithItsBar() {
        // 64 px up is a fifth of the 320 px range, and a fifth of the 15 steps of this stream is
        // 3, so 7 becomes 10; the bar shows 10 of 15 as 66, with the fraction cut off, not rounded
        // to 67.
        swipe(300, 200, 136);
        assertEquals(10, volume());
        assertBar(Gravity.RIGHT, R.drawable.ic_volume_high, 66);

        // A second of main-looper time runs the delayed hide; the bar ends INVISIBLE, not GONE, so
        // it keeps its place in the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_overlay_verticalbar_info).getVisibility());
    }

    @Test
    public void swipeUpOnTheLeftBrightensTheWindowWithItsBar() {
        // 32 px up is a tenth of the range, so the window level rises 0.1 from where the swipe
        // starts when no manual system level is set; the bar shows 0.7 as 70.
        swipe(20, 200, 168);
        assertEquals(0.7f, brightness(), 0.001f);
        assertBar(Gravity.LEFT, R.drawable.ic_brightness, 70);
    }

    @Test
    public void automaticBrightnessIsSwitchedOffForASwipeAndPutBackOnStop() {
        // Automatic mode with a stored level of 200, both of which must be back after the activity
        // stops.
        setSystemBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 200);
        swipe(20, 200, 168);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, systemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Even with 200 stored, the window ends at 0.7 as in the test above, so in automatic mode
        // the stored level is not the starting point.
        assertEquals(0.7f, brightness(), 0.001f);

        // Stopping after a pause is what puts the saved mode and level back.
        controller.pause().stop();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, systemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, systemSetting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutWriteSettingsEachSwipeAsksForItAndBrightensOnlyTheWindow() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored for this app, the test expects a permission request
        // on every swipe and the system values unchanged after stop.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        setSystemBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 200);
        for (int swipe = 0; swipe < 2; swipe++) {
            swipe(20, 200, 168);
            // The second pass gives 0.8: each swipe adds its 0.1 to the window's current level.
            assertEquals(0.7f + swipe * 0.1f, brightness(), 0.001f);
            // Each swipe starts one more settings screen for result, so the request is made again
            // on every swipe, not once per activity.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
            // The package URI makes the settings screen open on this app's own entry.
            assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
        }
        controller.pause().stop();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, systemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, systemSetting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void manualBrightnessStartsFromTheSystemValueAndStaysInRange() {
        // 102 on the system's 0 to 255 scale is 0.4, and the 32 px swipe adds 0.1, giving 0.5.
        setSystemBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 102);
        swipe(20, 200, 168);
        assertEquals(0.5f, brightness(), 0.001f);
        // 460 px down is more than the whole 320 px range; the level stops at 0.01 rather than 0,
        // and the bar shows it as 1.
        swipe(20, 0, 460);
        assertEquals(0.01f, brightness(), 0.001f);
        assertBar(Gravity.LEFT, R.drawable.ic_brightness, 1);
        // 460 px up from 0.01 also overshoots and stops at the top, 1.0.
        swipe(20, 460, 0);
        assertEquals(1f, brightness(), 0.001f);
        // In manual mode with the permission granted, no write-settings request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void volumeStaysInRange() {
        // 460 px up from 7 would pass the top; it stops at the stream maximum, 15, shown as 100.
        swipe(300, 460, 0);
        assertEquals(15, volume());
        assertBar(Gravity.RIGHT, R.drawable.ic_volume_high, 100);
        // The same distance down stops at 0, and the bar keeps the high-volume icon even at 0.
        swipe(300, 0, 460);
        assertEquals(0, volume());
        assertBar(Gravity.RIGHT, R.drawable.ic_volume_high, 0);
    }

    @Test
    public void movesThatDoNotAct() {
        // The middle fifth, and a move less than twice as steep as it is wide.
        swipe(160, 200, 100);
        // x 160 lies between 128 and 192 px, the middle fifth of the 320 px width, so the swipe
        // above changed nothing.
        View screen = activity.findViewById(R.id.screen);
        touch(screen, MotionEvent.ACTION_DOWN, 300, 200);
        // From (300, 200) to (260, 120) is 80 px up over 40 px across, exactly twice as steep,
        // which still does not act.
        touch(screen, MotionEvent.ACTION_MOVE, 260, 120);
        assertEquals(7, volume());
        // -1 is the window's no-override value, so no brightness was ever set.
        assertEquals(-1f, brightness(), 0f);

        // Once a touch has set the brightness, it leaves the volume alone until the next touch.
        touch(screen, MotionEvent.ACTION_DOWN, 100, 460);
        // 20 px up in the left part sets the brightness and ties this touch to it.
        touch(screen, MotionEvent.ACTION_MOVE, 100, 440);
        // The touch then moves into the right part and 340 px further up, yet the volume stays 7
        // because the touch is tied to brightness.
        touch(screen, MotionEvent.ACTION_MOVE, 250, 100);
        assertEquals(7, volume());
        // A new touch in the right part is free again: 64 px up gives 3 steps, 7 to 10.
        swipe(250, 100, 36);
        assertEquals(10, volume());
    }

    /**
     * Lifts at the point of the move, so the UP adds no distance of its own.
     */
    private void swipe(float x, float fromY, float toY) {
        View screen = activity.findViewById(R.id.screen);
        touch(screen, MotionEvent.ACTION_DOWN, x, fromY);
        touch(screen, MotionEvent.ACTION_MOVE, x, toY);
        touch(screen, MotionEvent.ACTION_UP, x, toY);
    }

    private static void touch(View screen, int action, float x, float y) {
        // Down and event times are both 0, so the events carry no timing; only their action and
        // position differ.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private void setSystemBrightness(int mode, int brightness) {
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    private int systemSetting(String name) {
        // -1 stands for a setting that was never written.
        return Settings.System.getInt(settings, name, -1);
    }

    private void assertBar(int side, int iconId, int percent) {
        View bar = activity.findViewById(R.id.player_overlay_verticalbar_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar sits in a FrameLayout, vertically centred on the given side.
        assertEquals(side | Gravity.CENTER_VERTICAL, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        ImageView icon = activity.findViewById(R.id.verticalbar_icon);
        // Drawables from the same resource share a ConstantState, so assertSame checks the icon's
        // resource without comparing pixels.
        assertSame(activity.getResources().getDrawable(iconId).getConstantState(), icon.getDrawable().getConstantState());
        View progress = activity.findViewById(R.id.verticalbar_progress);
        // The progress view's layout weight carries the percentage, for example 66 for 10 of 15
        // volume steps.
        assertEquals(percent, ((LinearLayout.LayoutParams) progress.getLayoutParams()).weight, 0f);
    }
}
