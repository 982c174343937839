/*
 * Drives the player view's aspect mode through three routes: switching channels with the remote's
 * up and down keys, restarting the activity, and measuring a bare NgVideoView inside a fixed
 * 800x600 box. The activity tests compare only the proportions of the measured view, and they idle
 * the main looper first so that any pending layout has run.
 */
package com.lorranix.ngplayer;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.view.media.NgVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each channel keeps the aspect mode its picture was last shown in, and the player view takes it
 * whenever that channel plays.
 */
public class AspectRatioTest extends AppTestBase {

    @Test
    public void aChannelPlaysInItsStoredAspectMode() {
        launchActivated();
        String first = playing();
        assertProportions(16, 9);

        // The picture of the first channel goes to 4:3; the channel keeps that mode.
        video().setAspectRatio(1);
        // The overlay text names the mode just set, here 4:3 for mode 1.
        assertEquals("4:3", ((TextView) controller.get().findViewById(R.id.player_overlay_textinfo)).getText().toString());
        // Down switches to another channel, which plays in 16:9; up returns to the first channel,
        // which must bring back 4:3.
        controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertProportions(16, 9);
        controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(first, playing());
        assertProportions(4, 3);
    }

    @Test
    public void theStoredModeComesBackWithTheNextStart() {
        launchActivated();
        video().setAspectRatio(1);
        // Idling three seconds lets delayed work run before the stored playlist is polled for a
        // channel with mode 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("the playlist saved with the mode", () -> AppPrefs.getInstance().getPlaylist().values().stream()
                .anyMatch(channel -> channel.getAspectRatio() == 1));
        // The activity is torn down fully, so the next launch can only take the mode from
        // preferences, not from the live view.
        controller.pause().stop().destroy();

        // The second launch resumes the last channel asynchronously, so playing() is polled until
        // it reports a stream.
        launch();
        waitUntil("the last channel", () -> playing() != null);
        assertProportions(4, 3);
    }

    @Test
    public void modesThatFollowTheVideosOwnSize() {
        // The view has no activity; its prepared listener is fed a player whose video is 1000x500,
        // a 2:1 picture.
        NgVideoView view = new NgVideoView(RuntimeEnvironment.getApplication(), null);
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 1000;
            }

            @Override
            public int getVideoHeight() {
                return 500;
            }
        });
        // Each row is mode, expected width and expected height in an exact 800x600 box: mode 2
        // gives 800x400 and mode 3 gives 1200x600, both keeping the video's 2:1; mode 4 gives the
        // full 800x600; mode 6 gives the video's own 1000x500.
        int[][] sizes = {{2, 800, 400}, {3, 1200, 600}, {4, 800, 600}, {6, 1000, 500}};
        for (int[] size : sizes) {
            view.setAspectRatio(size[0]);
            view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            assertEquals("mode " + size[0], size[1] + "x" + size[2], view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        }
    }

    private NgVideoView video() {
        return controller.get().findViewById(R.id.video_view);
    }

    /**
     * Cross-multiplies so no division is needed: 1280x720 passes for 16:9 because 1280*9 equals
     * 720*16.
     */
    private void assertProportions(int width, int height) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video().getMeasuredWidth() * height, video().getMeasuredHeight() * width);
    }
}
