/*
 * Runs the full app against the base class's server and checks two things: what the category
 * picker lists, read from its values, and which stream address the player received, read through
 * playing(). Looper time is advanced by hand with Robolectric's idleFor, so delayed work such as
 * saving the playlist or retrying a failed load happens only when a test idles past its delay.
 * restart tears the activity down and launches a new one while AppPrefs keeps its values, which is
 * how the tests see the last channel and the cached playlist carried across starts.
 */
package com.lorranix.ngplayer;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the playlist in categories, the last channel on the next start, the cache, the retry. */
public class PlaylistTest extends AppTestBase {

    @Test
    public void categoriesAreAllFavouritesTheGroupsDescendingAndLockedLast() {
        // Locking 101 and favouriting 201 before launch is what makes FAVORITES and LOCKED appear
        // in the picker.
        AppPrefs.getInstance().addLocked(channel(101));
        AppPrefs.getInstance().addFavorite(channel(201));
        launchActivated();
        // The groups in between are in descending alphabetical order: SPORT, then NEWS, then
        // MUSIC, then CHILDREN.
        assertEquals(Arrays.asList("ALL", "FAVORITES", "SPORT", "NEWS", "MUSIC", "CHILDREN", "LOCKED"), categories());
        // The first channel, News 24, is locked: the first unlocked one plays.
        assertEquals(server.getBaseUrl() + "live/102.m3u8", playing());
    }

    @Test
    public void theLastChannelAndCategoryComeBackOnTheNextStart() {
        launchActivated();
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // The card may not exist right after centre opens the menu, so the test waits for it
        // before clicking.
        waitUntil("the channel menu", () -> card("Sport Arena") != null);
        card("Sport Arena").performClick();
        String sportArena = server.getBaseUrl() + "live/201.m3u8";
        assertEquals(sportArena, playing());

        restart();
        waitUntil("the last channel", () -> playing() != null);
        assertEquals(sportArena, playing());
        // The category chosen, not the channel's own group.
        assertEquals("ALL", selectedCategory());
    }

    @Test
    public void theCachedPlaylistIsUsedWhenLoadingFails() {
        launchActivated();
        // The playlist is saved three seconds after it loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The server's playlist holds eight channels, so a saved size of 8 means the whole list
        // was stored.
        waitUntil("the saved playlist", () -> AppPrefs.getInstance().getPlaylist().size() == 8);
        String base = server.getBaseUrl();

        // With the server stopped the reload fails, so the channel and categories can only come
        // from the saved copy. No channel was locked or favourited here, so FAVORITES and LOCKED
        // are absent.
        server.stop();
        restart();
        waitUntil("a channel of the cached playlist", () -> playing() != null);
        assertEquals(base + "live/101.m3u8", playing());
        assertEquals(Arrays.asList("ALL", "SPORT", "NEWS", "MUSIC", "CHILDREN"), categories());
    }

    @Test
    public void aFailedLoadIsRetriedAfterTenSeconds() throws Exception {
        // The first load of this address fails, as the shutter text awaited next shows. The
        // playlist is then served at the same address.
        AppPrefs.getInstance().setPlaylistPath(serve("retry.m3u", null));
        activateUntilShutter(R.string.error_cant_load_playlist);

        serve("retry.m3u", "#EXTM3U\n#EXTINF:-1 ;id=7;category=Фильмы,Evening Film\n" + server.getBaseUrl() + "live/7.m3u8\n");
        // Nine seconds leave the error on the shutter, and one more second reaches the retry at 9
        // + 1 = 10 seconds, which now finds the served playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(controller.get().getString(R.string.error_cant_load_playlist), shutter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the playlist loaded again", () -> playing() != null);
        assertEquals(server.getBaseUrl() + "live/7.m3u8", playing());
        assertEquals(Arrays.asList("ALL", "MOVIES"), categories());
    }

    @Test
    public void aMissingLocalPlaylistIsNotRetried() throws Exception {
        File file = File.createTempFile("playlist", ".m3u");
        // Only the unused file name is kept, so the first open fails with the cannot-open message.
        file.delete();
        AppPrefs.getInstance().setPlaylistPath(file.toURI().toString());
        activateUntilShutter(R.string.error_cant_open_playlist);

        // The file appears after the failure and 11 seconds pass, beyond the 10-second retry of
        // the network case, yet nothing plays, so a local file is not loaded again.
        Files.write(file.toPath(), "#EXTM3U\n#EXTINF:-1,Local\nhttp://tv/local\n".getBytes(StandardCharsets.UTF_8));
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertNull(playing());
        } finally {
            file.delete();
        }
    }

    /** First run, activation and Retry, up to the shutter's text about the playlist. */
    private void activateUntilShutter(int text) {
        // The serial from the first run is activated on the server before the dialog's positive
        // button is pressed, so the retry finds an active device and goes on to load the playlist.
        server.activate(launchNotActivated());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the shutter's text", () -> controller.get().getString(text).equals(shutter()));
    }

    private void restart() {
        // The full pause, stop and destroy sequence lets the old activity's teardown run before
        // launch creates the next one.
        controller.pause().stop().destroy();
        launch();
    }

    /**
     * Only the id is set, which is all AppPrefs needs here to lock or favourite a channel.
     */
    private static Channel channel(int id) {
        Channel channel = new Channel();
        channel.setChannelId(id);
        return channel;
    }

    private String shutter() {
        return ((TextView) controller.get().findViewById(R.id.choose_channel_message)).getText().toString();
    }

    private List<String> categories() {
        List<String> names = new ArrayList<>();
        for (CharSequence value : ((HorizontalPicker) controller.get().findViewById(R.id.picker)).getValues()) {
            names.add(value.toString());
        }
        return names;
    }

    private String selectedCategory() {
        HorizontalPicker picker = controller.get().findViewById(R.id.picker);
        // getSelectedItem is an index into getValues.
        return picker.getValues()[picker.getSelectedItem()].toString();
    }
}
