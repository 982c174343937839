/*
 * Exercises the password-change page, menu page 2, by filling the old, new and repeated fields and
 * pressing the change button. The result is read back two ways: through AppPrefs.checkPassword and
 * through each field's TextInputLayout error. Every test starts from the activity launched
 * activated and the stored password set to 1234, so each case begins from a known value.
 */
package com.lorranix.ngplayer;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.lorranix.ngplayer.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PasswordPageTest extends AppTestBase {

    private void change(String old, String typed, String repeated) {
        ((EditText) controller.get().findViewById(R.id.old_password)).setText(old);
        ((EditText) controller.get().findViewById(R.id.new_password)).setText(typed);
        ((EditText) controller.get().findViewById(R.id.new_password_repeat)).setText(repeated);
        click(R.id.change_password_button);
    }

    /**
     * This is null when the layout shows no error, and the tests use that to prove a field was
     * accepted.
     */
    private CharSequence error(int layout) {
        return ((TextInputLayout) controller.get().findViewById(layout)).getError();
    }

    @Before
    public void openThePasswordPage() {
        launchActivated();
        AppPrefs.getInstance().setPassword("1234");
        openMenuPage(2);
    }

    @Test
    public void theOldPasswordGivesWayToTheNewOneTypedTwice() {
        change("1234", "5678", "5678");
        assertTrue(AppPrefs.getInstance().checkPassword("5678"));
        assertFalse(AppPrefs.getInstance().checkPassword("1234"));
        // A successful change empties the old-password field and confirms with a toast.
        assertEquals("", ((EditText) controller.get().findViewById(R.id.old_password)).getText().toString());
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongOldPasswordABlankNewOneAndAMismatchAreEachFlagged() {
        // Three spaces count as blank, and because both new fields hold the same text, the repeat
        // layout gets no error.
        change("4321", "   ", "   ");
        assertEquals("Incorrect password", error(R.id.input_layout_old_password));
        assertEquals("The password can't be blank", error(R.id.input_layout_new_password));
        assertNull(error(R.id.input_layout_new_password_repeat));

        // The second attempt clears the earlier errors. Only the mismatch of 5678 against 5679 is
        // flagged, and the stored password stays 1234.
        change("1234", "5678", "5679");
        assertNull(error(R.id.input_layout_old_password));
        assertNull(error(R.id.input_layout_new_password));
        assertEquals("The passwords do not match", error(R.id.input_layout_new_password_repeat));
        assertTrue(AppPrefs.getInstance().checkPassword("1234"));
    }
}
