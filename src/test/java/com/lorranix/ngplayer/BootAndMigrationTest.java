/*
 * Covers what runs before the player is shown. The boot broadcast starts MainActivity in a new
 * task only when start-after-boot is set. The upgrade steps run at launch against what an older
 * version left in the default shared preferences. storeOldVersion writes that state under the raw
 * keys, channel builds channels whose URLs point at server, and the assertions read the same keys
 * back to see which steps ran.
 */
package com.lorranix.ngplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootAndMigrationTest extends AppTestBase {

    /**
     * Preferences are read and written here by raw key, so the tests see the stored form rather
     * than what AppPrefs makes of it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void bootStartsThePlayerOnlyWhenTheSettingIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the setting the broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        AppPrefs.getInstance().setStartAfterBoot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A broadcast receiver has no activity task of its own, so the start needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void upgradeRegroupsTheFlatPlaylistAndKeepsTheLegacySession() {
        Channel news = channel(1, "News 24", "NEWS");
        Channel sport = channel(2, "Sport 1", "SPORT");
        Channel night = channel(3, "Night", "MOVIES");
        // Night is locked before the upgrade; afterwards it is filed under the localized locked
        // category instead of its own MOVIES group.
        AppPrefs.getInstance().addLocked(night);
        AppPrefs.getInstance().setUsername("0123456789ABCDEF");
        AppPrefs.getInstance().setSkipUpdate(true);
        // Version 2006 is old enough for the regrouping, the skip-update reset and the removal of
        // key o to run.
        storeOldVersion(2006);
        // The provider can't be reached: only a session trusted from the legacy flag plays.
        server.stop();
        launch();
        waitUntil("a channel of the stored playlist", () -> playing() != null);

        // Only the first two channels can be playing, because the third is locked.
        assertTrue(playing(), Arrays.asList(news.getUrl(), sport.getUrl()).contains(playing()));
        assertEquals(new HashSet<>(Arrays.asList("NEWS", "SPORT", app.getString(R.string.category_locked_upper))),
                AppPrefs.getInstance().getPlaylist().keySet());
        assertEquals("Night", AppPrefs.getInstance().getPlaylist().get(app.getString(R.string.category_locked_upper))
                .iterator().next().getName());
        // Key o is gone after the upgrade, yet the session it marked still plays.
        assertFalse(stored.contains("o"));
        assertFalse(AppPrefs.getInstance().isSkipUpdate());
        // After the steps the stored version is 2012.
        assertEquals(2012, AppPrefs.getInstance().getVersionCode());
    }

    @Test
    public void eachStepRunsOnlyForVersionsBelowItAndNeverOnADowngrade() {
        server.stop();
        // At 2010 the regrouping step is skipped, so the flat JSON stays unchanged, yet the
        // session still ends up active.
        String flat = storeOldVersion(2010);
        launch();
        assertEquals(flat, stored.getString("playlist", null));
        assertTrue(AppPrefs.getInstance().isSessionActive());
        assertEquals(2012, AppPrefs.getInstance().getVersionCode());

        controller.pause().stop().destroy();
        AppPrefs.getInstance().setSessionActive(false);
        AppPrefs.getInstance().setSkipUpdate(true);
        // A stored version above 2012 is a downgrade: no step runs and the version isn't lowered,
        // so skip-update stays set and the session stays inactive despite o.
        storeOldVersion(3000);
        launch();
        assertEquals(3000, AppPrefs.getInstance().getVersionCode());
        assertTrue(AppPrefs.getInstance().isSkipUpdate());
        assertFalse(AppPrefs.getInstance().isSessionActive());
    }

    /** Stores what an older version left: its version code, a flat channel list and the session flag. */
    private String storeOldVersion(int versionCode) {
        String flat = new Gson().toJson(Arrays.asList(channel(1, "News 24", "NEWS"), channel(2, "Sport 1", "SPORT"),
                channel(3, "Night", "MOVIES")));
        // commit() writes synchronously, so the launch that follows sees these values at once.
        stored.edit().putInt("vc", versionCode).putString("playlist", flat).putBoolean("o", true).commit();
        return flat;
    }

    private Channel channel(int id, String name, String group) {
        Channel channel = new Channel();
        channel.setChannelId(id);
        channel.setName(name);
        channel.setGroupTitle(group);
        // URLs follow the live/<id>.m3u8 pattern, so playing() can be matched against them.
        channel.setUrl(server.getBaseUrl() + "live/" + id + ".m3u8");
        return channel;
    }
}
