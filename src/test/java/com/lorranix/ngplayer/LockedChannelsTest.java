/*
 * Locks and unlocks channels behind the password set before each test, going through the channel
 * options and the password dialog. The tests check the toast, the category picker with LOCKED
 * last, the ids under locked_channels_ids, the lock overlay on cards and which stream plays. A
 * locked channel chosen from the menu shows a message and the password dialog, and only the right
 * password switches playback to it.
 */
package com.lorranix.ngplayer;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockedChannelsTest extends AppTestBase {

    /**
     * Kept by openMenu for the category checks.
     */
    private HorizontalPicker picker;

    @Before
    public void setPassword() {
        // Runs before each test, so every dialog here accepts 1234.
        AppPrefs.getInstance().setPassword("1234");
    }

    private void openMenu() {
        picker = launchActivated().findViewById(R.id.picker);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private void enterPassword(String password) {
        // Idles first so the dialog opened by the previous action is up; the title check fails
        // fast if a different dialog came instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter the password", dialog().getTitleView().getText().toString());
        ((EditText) dialog().getCustomView().findViewById(R.id.password)).setText(password);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Idles again so the dialog's result is applied before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lock(String name) {
        card(name).performLongClick();
        chooseOption("Lock");
        enterPassword("1234");
    }

    private static String storedIds() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("locked_channels_ids", null);
    }

    private void assertPlaying(String stream) {
        // Streams follow live/<id>.m3u8, with 101 for News 24 and 102 for World Report.
        assertEquals(server.getBaseUrl() + "live/" + stream + ".m3u8", playing());
    }

    @Test
    public void lockedAndUnlockedThroughThePasswordDialog() {
        openMenu();
        lock("World Report");
        assertEquals("Channel World Report is locked", ShadowToast.getTextOfLatestToast());
        assertEquals("[ALL, SPORT, NEWS, MUSIC, CHILDREN, LOCKED]", Arrays.toString(picker.getValues()));
        // The ids are kept as one string, and World Report is 102.
        assertEquals("[102]", storedIds());

        chooseCategory("LOCKED");
        // A card in LOCKED carries the overlay while its channel is locked.
        assertEquals(View.VISIBLE, card("World Report").findViewById(R.id.card_item_locked_overlay).getVisibility());
        card("World Report").performLongClick();
        chooseOption("Unlock");
        enterPassword("1234");
        assertEquals("Channel World Report is unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals("[ALL, SPORT, NEWS, MUSIC, CHILDREN]", Arrays.toString(picker.getValues()));
        assertEquals("[]", storedIds());
    }

    @Test
    public void aLockedChannelAsksForThePasswordAndRefusesWrongAndEmptyOnes() {
        openMenu();
        lock("World Report");
        chooseCategory("LOCKED");
        // Clicking a locked card doesn't switch channels; it asks for the password instead.
        card("World Report").performClick();
        assertEquals("This channel is locked",
                ((TextView) controller.get().findViewById(R.id.choose_channel_message)).getText().toString());
        TextInputLayout field = dialog().getCustomView().findViewById(R.id.input_layout_password);

        // A blank entry and a wrong one each set an error on the field, keep the dialog open and
        // leave News 24 playing.
        enterPassword("");
        assertEquals("The password can't be blank", field.getError().toString());
        enterPassword("4321");
        assertEquals("Incorrect password", field.getError().toString());
        assertTrue(dialog().isShowing());
        assertPlaying("101");

        enterPassword("1234");
        assertFalse(dialog().isShowing());
        assertPlaying("102");
        // After the right password the card's overlay is gone.
        assertEquals(View.GONE, card("World Report").findViewById(R.id.card_item_locked_overlay).getVisibility());
    }

    @Test
    public void lockingThePlayingChannelPlaysItsNeighbour() {
        openMenu();
        lock("News 24");
        // News 24 was playing; locking it moves playback to World Report.
        assertPlaying("102");
    }
}
