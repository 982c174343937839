/*
 * Tests the Sources page, menu page 1, which is opened before each test. It covers saving playlist
 * and guide addresses, flagging bad input, resetting to the provider's playlist, and picking a
 * local file from the page that the Browse button opens. Saved addresses are read back from
 * AppPrefs, and the stream address the player receives shows which playlist loaded. That page is
 * the fragment tagged with b_2's simple name, and its view is a ListView whose items are clicked
 * with performItemClick before looper time is idled.
 */
package com.lorranix.ngplayer;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.view.NGMenu;
import com.nbsp.materialfilepicker.a.c_2;
import com.nbsp.materialfilepicker.ui.b_2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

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

public class SourcesPageTest extends AppTestBase {

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards; it holds the files the
     * browse page lists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditText field(int id) {
        return controller.get().findViewById(id);
    }

    private void save(String playlist, String guide) {
        field(R.id.sources_playlist_url).setText(playlist);
        field(R.id.sources_epg_url).setText(guide);
        click(R.id.sources_change_sources_button);
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) controller.get().findViewById(layout)).getError();
    }

    private int warning() {
        return controller.get().findViewById(R.id.sources_no_epg_url_error).getVisibility();
    }

    private String playlistOf(String name, String stream) {
        // Builds a one-channel playlist with id 901 whose stream is live/<stream>.m3u8 on the
        // server, so the playing address tells which playlist loaded.
        return "#EXTM3U\n#EXTINF:-1 ;id=901;category=News," + name + "\n" + server.getBaseUrl() + "live/" + stream + ".m3u8\n";
    }

    private ListView browser() {
        return (ListView) controller.get().getSupportFragmentManager().findFragmentByTag(b_2.class.getSimpleName()).getView();
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        // Each entry is its adapter item's toString, which gives folders a trailing slash, as in
        // "shows/".
        for (int i = 0; i < browser().getCount(); i++) {
            names.add(browser().getItemAtPosition(i).toString());
        }
        return names;
    }

    /** The menu opens what the browser hands on after 150 ms. */
    private void afterPick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void pick(String entry) {
        // The entry's index serves both as the child view's index and as the position, which holds
        // only while the list is unscrolled.
        int position = entries().indexOf(entry);
        browser().performItemClick(browser().getChildAt(position), position, position);
        afterPick();
    }

    @Before
    public void openTheSourcesPage() {
        launchActivated();
        openMenuPage(1);
    }

    @Test
    public void aCustomPlaylistLoadsWarnsOfNoGuideAndResetGoesBackToTheProvider() throws Exception {
        String address = serve("custom.m3u", playlistOf("Custom One", "custom"));

        save(address.substring("http://".length()), "");
        assertEquals(address, AppPrefs.getInstance().getPlaylistPath());
        assertNull(AppPrefs.getInstance().getEpgPath());
        assertEquals(View.VISIBLE, warning());
        assertEquals("Sources have been updated", ShadowToast.getTextOfLatestToast());
        waitUntil("the custom channel", () -> (server.getBaseUrl() + "live/custom.m3u8").equals(playing()));

        // Reset clears the stored path and the field and hides the warning, after which the
        // provider's own playlist plays again from channel 101.
        click(R.id.sources_reset_sources_button);
        assertNull(AppPrefs.getInstance().getPlaylistPath());
        assertEquals("", field(R.id.sources_playlist_url).getText().toString());
        assertEquals(View.GONE, warning());
        assertEquals("Sources have been reset", ShadowToast.getTextOfLatestToast());
        waitUntil("the provider's channel", () -> (server.getBaseUrl() + "live/101.m3u8").equals(playing()));
    }

    @Test
    public void aFileAddressIsKeptAsItIsAndAGuideAddressGetsItsScheme() {
        String guide = server.getBaseUrl() + "files/guide.xml";

        save("file:/no/such/list.m3u", guide.substring("http://".length()));
        assertEquals("file:/no/such/list.m3u", AppPrefs.getInstance().getPlaylistPath());
        assertEquals(guide, AppPrefs.getInstance().getEpgPath());
        assertEquals(View.GONE, warning());
    }

    @Test
    public void invalidAddressesAreFlaggedOnTheirFieldsAndNothingIsStored() {
        // Moving focus away from the guide field validates it, before any save.
        field(R.id.sources_epg_url).requestFocus();
        field(R.id.sources_epg_url).setText("no guide here");
        field(R.id.sources_playlist_url).requestFocus();
        assertEquals("Incorrect address", error(R.id.sources_epg_url_input_layout));

        // With both addresses invalid, neither is stored and each field shows its own error.
        save("not an address", "no guide here");
        assertEquals("Incorrect address", error(R.id.sources_playlist_url_input_layout));
        assertEquals("Incorrect address", error(R.id.sources_epg_url_input_layout));
        assertNull(AppPrefs.getInstance().getPlaylistPath());
        assertNull(AppPrefs.getInstance().getEpgPath());

        // The error clears as soon as the field's text becomes a valid host, here tv.example with
        // no scheme.
        field(R.id.sources_playlist_url).setText("tv.example");
        assertNull(error(R.id.sources_playlist_url_input_layout));
    }

    @Test
    public void theBrowserListsFoldersFirstOpensThemGoesBackAndPicksAPlaylistFile() throws Exception {
        File root = folder.getRoot();
        new File(folder.newFolder("shows"), "inner.m3u").createNewFile();
        // notes.txt, .hidden.m3u and upper.M3U all stay out of the listing, so only lower-case
        // .m3u names that are not hidden are shown. Of the six entries in root, only .hidden.m3u
        // is missing from the count of 5 checked at the end.
        for (String name : new String[]{"alpha.m3u", "notes.txt", "upper.M3U", ".hidden.m3u"}) {
            new File(root, name).createNewFile();
        }
        File picked = new File(root, "Local.m3u");
        Files.write(picked.toPath(), playlistOf("Local One", "local").getBytes(StandardCharsets.UTF_8));
        click(R.id.sources_browse_playlist_button);

        // The browser starts at /mnt; the folder is handed on as the browser does with a click.
        NGMenu menu = controller.get().findViewById(R.id.ng_menu);
        menu.a(root);
        afterPick();
        // Folders come first. alpha.m3u comes before Local.m3u although L precedes a in character
        // code, so files are ordered ignoring case.
        List<String> listing = Arrays.asList("shows/", "alpha.m3u", "Local.m3u");
        assertEquals(listing, entries());
        TextView title = controller.get().findViewById(R.id.menu_current_menu_title);
        assertEquals(root.getPath(), title.getText().toString());

        // Opening shows/ lists only inner.m3u, and Back then returns to the root listing and title
        // instead of closing the menu.
        pick("shows/");
        assertEquals(Arrays.asList("inner.m3u"), entries());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(listing, entries());
        assertEquals(root.getPath(), title.getText().toString());

        pick("Local.m3u");
        // The picked file becomes its file: URL in the playlist field, and saving stores exactly
        // that string.
        String address = picked.toURI().toURL().toString();
        assertEquals(address, field(R.id.sources_playlist_url).getText().toString());
        click(R.id.sources_change_sources_button);
        assertEquals(address, AppPrefs.getInstance().getPlaylistPath());
        waitUntil("the local channel", () -> (server.getBaseUrl() + "live/local.m3u8").equals(playing()));

        // Without a mask, hidden files stay out all the same.
        assertEquals(5, c_2.a(root.getPath(), null, false, false).size());
    }
}
