/*
 * Checks channel switching from remote keys and from the channel menu, and the recovery after a
 * player error, on an activated player whose stream is read back as a URL under the test server's
 * live/ path. Keys go through pressKey, menu choices through the cards and the category picker,
 * and timed behaviour is advanced on the main looper.
 */
package com.lorranix.ngplayer;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorranix.ngplayer.ui.activity.MainActivity;
import com.lorranix.ngplayer.ui.view.ChannelMenu;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZappingTest extends AppTestBase {

    private void assertPlaying(String stream) {
        assertEquals(server.getBaseUrl() + "live/" + stream + ".m3u8", playing());
    }

    @Test
    public void upAndDownSwitchRoundTheListWithTheChannelShownOnTop() {
        MainActivity activity = launchActivated();
        View overlay = activity.findViewById(R.id.channel_overlay);
        TextView title = activity.findViewById(R.id.channel_overlay_title);
        assertPlaying("101");

        // UP and DOWN step in opposite directions: UP from 101 lands on jazz-lounge, and DOWN
        // brings 101 back.
        pressKey(KeyEvent.KEYCODE_DPAD_UP);
        assertPlaying("jazz-lounge");
        assertEquals("Jazz Lounge", title.getText().toString());
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("101");
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("102");
        assertEquals("World Report", title.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Three seconds of main-looper time run the overlay's delayed hide, which leaves it GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void okOpensTheMenuWhereAChannelIsChosenAndTheCurrentOneClosesIt() {
        MainActivity activity = launchActivated();
        ChannelMenu menu = activity.findViewById(R.id.channel_menu_layout);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(menu.isVisibleToUser());

        // Clicking another channel's card plays it and keeps the menu open; clicking the playing
        // channel's card again only closes the menu.
        card("World Report").performClick();
        assertPlaying("102");
        assertTrue(menu.isVisibleToUser());
        card("World Report").performClick();
        assertPlaying("102");
        assertFalse(menu.isVisibleToUser());
    }

    @Test
    public void aChosenCategoryHoldsTheListThatZappingGoesRound() {
        launchActivated();
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        chooseCategory("SPORT");
        // The SPORT category has no card for News 24, so the menu lists only that category.
        assertNull(card("News 24"));
        card("Sport Arena").performClick();
        assertPlaying("201");

        // After BACK, DOWN cycles 201, 202 and back to 201: zapping runs round the two channels of
        // SPORT, not the whole list.
        pressKey(KeyEvent.KEYCODE_BACK);
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("202");
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("201");
    }

    @Test
    public void closingTheMenuAfterBrowsingGoesBackToTheCategoryOfThePlayingChannel() {
        MainActivity activity = launchActivated();
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        chooseCategory("SPORT");
        pressKey(KeyEvent.KEYCODE_BACK);
        // Closing without choosing puts the picker back on item 0, the category of 101, and UP
        // then gives jazz-lounge as in the full list.
        assertEquals(0, ((HorizontalPicker) activity.findViewById(R.id.picker)).getSelectedItem());
        pressKey(KeyEvent.KEYCODE_DPAD_UP);
        assertPlaying("jazz-lounge");
    }

    @Test
    public void aPlayerErrorShowsCantConnectThenReopensTheChannelAfterFiveSeconds() {
        MainActivity activity = launchActivated();
        View shutter = activity.findViewById(R.id.shutter);
        VideoView video = activity.findViewById(R.id.video_view);
        // The error goes straight to the VideoView's error listener through its shadow, with no
        // player and MEDIA_ERROR_UNKNOWN.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        assertEquals(activity.getString(R.string.error_cant_connect_to_the_channel),
                ((TextView) activity.findViewById(R.id.choose_channel_message)).getText().toString());

        // At 4.9 s the shutter is still up, and by 5.1 s it is gone and 101 plays again, so the
        // retry fires at 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, shutter.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, shutter.getVisibility());
        assertPlaying("101");
    }

    @Test
    public void leftAndRightSeekOnlyWhilePlaying() {
        VideoView player = launchActivated().findViewById(R.id.video_view);
        assertTrue(player.isPlaying());
        pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(10000, player.getCurrentPosition());

        // Pausing through the VideoView alone is enough for the keys to stop seeking.
        player.pause();
        pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(10000, player.getCurrentPosition());
    }
}
