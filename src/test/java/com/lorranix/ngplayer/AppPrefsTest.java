/*
 * Checks how AppPrefs stores favourite and locked marks. A channel with an id is kept in an id
 * list and one without in an address list. Both lists survive a restart that reloads AppPrefs from
 * shared preferences.
 */
package com.lorranix.ngplayer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppPrefsTest extends AppTestBase {

    private final Channel news = channel(101, "http://tv/101");
    /**
     * This channel has no id, so its marks can only be kept by address.
     */
    private final Channel radio = channel(null, "http://tv/radio");

    private static Channel channel(Integer id, String url) {
        Channel channel = new Channel();
        channel.setChannelId(id);
        channel.setUrl(url);
        return channel;
    }

    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** As a new process does: the caches are loaded again from what is stored. */
    private static AppPrefs restart() {
        // Clearing the statics drops the loaded instance, so init reads the stored lists again.
        clearStatics(AppPrefs.class);
        AppPrefs.init();
        return AppPrefs.getInstance();
    }

    @Test
    public void marksAreStoredByIdElseByAddressAndBothFormsAreKept() {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.addFavorite(news);
        prefs.addLocked(news);
        // Marks are stored as JSON arrays under separate keys for favourites and locks.
        assertEquals("[101]", stored().getString("favorite_channels_ids", null));
        assertEquals("[101]", stored().getString("locked_channels_ids", null));
        // Matching goes by id, so the same id under a new address is still marked.
        assertTrue(prefs.isFavoriteChannel(channel(101, "http://tv/moved")));
        assertTrue(prefs.isLockedChannel(channel(101, "http://tv/moved")));
        assertFalse(prefs.isFavoriteChannel(radio));

        prefs.addFavorite(radio);
        prefs.addLocked(radio);
        assertEquals("[\"http://tv/radio\"]", stored().getString("favorite_channels_urls", null));
        assertEquals("[\"http://tv/radio\"]", stored().getString("locked_channels_urls", null));
        // Adding by address leaves the id lists as they were.
        assertEquals("[101]", stored().getString("favorite_channels_ids", null));
        assertEquals("[101]", stored().getString("locked_channels_ids", null));

        prefs = restart();
        assertTrue(prefs.isFavoriteChannel(channel(null, "http://tv/radio")));
        assertTrue(prefs.isLockedChannel(channel(null, "http://tv/radio")));
        assertTrue(prefs.isFavoriteChannel(news));
        assertTrue(prefs.isLockedChannel(news));
        prefs.removeFavorite(radio);
        assertFalse(prefs.isFavoriteChannel(radio));
        // Removing the last address leaves an empty array stored, not a missing key.
        assertEquals("[]", stored().getString("favorite_channels_urls", null));
    }
}
