/*
 * Launches the player with an ACTION_VIEW intent whose data is a playlist served by the test
 * server, then activates the device and checks that the playlist's only channel plays and that the
 * address was stored as the playlist path.
 */
package com.lorranix.ngplayer;

import android.content.Intent;
import android.net.Uri;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 11: a playlist address handed to the app in a VIEW intent. */
public class ViewIntentTest extends AppTestBase {

    @Test
    public void theAddressBecomesThePlaylistAndLoads() throws Exception {
        String address = serve("view.m3u", "#EXTM3U\n#EXTINF:-1,Opened Channel\n" + server.getBaseUrl() + "live/opened.m3u8\n");
        // setup() takes the activity through create, start and resume with this intent before the
        // dialog is waited for.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address))).setup();
        waitUntil("the not-activated dialog", () -> dialog() != null && dialog().getCustomView() != null);

        activateAndRetry(AppPrefs.getInstance().getUsername());
        assertEquals(server.getBaseUrl() + "live/opened.m3u8", playing());
        assertEquals(address, AppPrefs.getInstance().getPlaylistPath());
    }
}
