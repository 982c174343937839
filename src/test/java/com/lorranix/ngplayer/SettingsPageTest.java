/*
 * Checks the Settings page, menu page 0, through the rows of its RecyclerView: what each click
 * changes in AppPrefs, the clipboard and the toast. It also checks the order of the channel menu
 * after the sort row is toggled. The rows used are 0 for start after boot, 1 for alphabetical
 * sort, 2 for the version and 3 for the serial.
 */
package com.lorranix.ngplayer;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsPageTest extends AppTestBase {

    private View row(int position) {
        // getChildAt counts attached views, so this index equals the adapter position only while
        // the list is scrolled to its top.
        return ((RecyclerView) controller.get().findViewById(R.id.settings_recycler_view)).getChildAt(position);
    }

    private static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.settings_subtitle)).getText().toString();
    }

    /** The channel names on the open channel menu's cards, top down, as the cards show them. */
    private List<String> channelList() {
        RecyclerView list = controller.get().findViewById(R.id.channel_layout_channels_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_channel_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsVersionAndSerialCopiesATextRowAndStoresStartAfterBoot() {
        launchActivated();
        openMenuPage(0);
        assertEquals("4.4", subtitle(row(2)));
        assertEquals(AppUtils.formatSerial(AppPrefs.getInstance().getUsername()), subtitle(row(3)));

        // Clicking the serial row copies exactly its subtitle, the formatted serial, and confirms
        // with a toast.
        row(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(subtitle(row(3)), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // One click both checks row 0's switch and stores the setting.
        row(0).performClick();
        assertTrue(((SwitchCompat) row(0).findViewById(R.id.settings_switch)).isChecked());
        assertTrue(AppPrefs.getInstance().isStartAfterBoot());
    }

    @Test
    public void alphabeticalSortReSortsTheChannelListAndOffRestoresThePlaylistOrder() {
        launchActivated();
        // Both expected orders are in upper case because that is how the cards display names.
        List<String> alphabetical = Arrays.asList("CARTOON TIME", "FOOTBALL PLUS", "HIT MUSIC", "JAZZ LOUNGE",
                "KIDS RADIO", "NEWS 24", "SPORT ARENA", "WORLD REPORT");
        List<String> playlist = Arrays.asList("NEWS 24", "WORLD REPORT", "SPORT ARENA", "FOOTBALL PLUS",
                "CARTOON TIME", "KIDS RADIO", "HIT MUSIC", "JAZZ LOUNGE");
        // Each click of row 1 toggles sorting, so the first pass turns it on and the second turns
        // it off. The assertion on isAlphabeticalSort pins down which state each pass reached.
        for (List<String> expected : Arrays.asList(alphabetical, playlist)) {
            openMenuPage(0);
            row(1).performClick();
            assertEquals(expected == alphabetical, AppPrefs.getInstance().isAlphabeticalSort());
            // The menu key closes Settings, and centre then opens the channel menu over the
            // playing channel.
            pressKey(KeyEvent.KEYCODE_MENU);
            pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
            // Only the cards on screen are compared: more than two names that must appear as one
            // contiguous run in the expected order.
            List<String> shown = channelList();
            // The list opens scrolled to the channel playing.
            assertTrue(shown.toString(), shown.size() > 2 && Collections.indexOfSubList(expected, shown) >= 0);
            // Back closes the channel menu so that the next pass can reopen Settings.
            pressKey(KeyEvent.KEYCODE_BACK);
        }
    }
}
