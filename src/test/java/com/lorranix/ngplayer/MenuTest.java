/*
 * Drives the main activity's menu with key presses and clicks, and checks three things found by
 * view id: which page fragment is attached, the title text and the back button. A page counts as
 * shown while a fragment tagged with its class's simple name is attached, so removing it makes
 * shows false. The cases cover opening on Settings, stepping back from the page that Sources'
 * Browse button opens, reopening after the menu key closes it, and the menu key pressed over the
 * channel menu.
 */
package com.lorranix.ngplayer;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorranix.ngplayer.ui.fragment.SettingsFragment;
import com.lorranix.ngplayer.ui.fragment.SourcesFragment;
import com.lorranix.ngplayer.ui.view.ChannelMenu;
import com.lorranix.ngplayer.ui.view.NGMenu;
import com.nbsp.materialfilepicker.ui.b_2;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {

    private NGMenu menu() {
        return controller.get().findViewById(R.id.ng_menu);
    }

    /**
     * The tests use this both ways: to require that a page is present and, negated, to prove that
     * a page was removed rather than hidden.
     */
    private boolean shows(Class<?> page) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(page.getSimpleName()) != null;
    }

    private String title() {
        return ((TextView) controller.get().findViewById(R.id.menu_current_menu_title)).getText().toString();
    }

    /** Sources, then its Browse button. */
    private void openBrowser() {
        // Page 1 is Sources, as the title checked after Back confirms, and the Browse click must
        // attach the fragment tagged with b_2's simple name.
        openMenuPage(1);
        click(R.id.sources_browse_playlist_button);
        assertTrue(shows(b_2.class));
    }

    @Test
    public void menuOpensOnSettingsAndBackStepsFromTheBrowserToSourcesThenCloses() {
        launchActivated();
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(menu().isMenuVisible());
        assertEquals("Settings", title());
        assertTrue(shows(SettingsFragment.class));

        openBrowser();
        // Opening that page must have asked for READ_EXTERNAL_STORAGE, which is read from the last
        // permission request Robolectric recorded for the activity.
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals("Storage", title());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.menu_back_button).getVisibility());

        // The first Back only steps from the browse page to Sources and hides the back button, and
        // it takes a second Back to close the menu.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(shows(SourcesFragment.class));
        assertFalse(shows(b_2.class));
        assertEquals("Sources", title());
        assertEquals(View.GONE, controller.get().findViewById(R.id.menu_back_button).getVisibility());

        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(menu().isMenuVisible());
    }

    @Test
    public void menuClosesOnMenuAndOpensAgainOnSourcesRatherThanInTheBrowser() {
        launchActivated();
        openBrowser();
        // The menu key on the browse page closes the whole menu instead of stepping back, and
        // reopening lands on Sources with the browse fragment gone.
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(menu().isMenuVisible());

        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(menu().isMenuVisible());
        assertTrue(shows(SourcesFragment.class));
        assertFalse(shows(b_2.class));
    }

    @Test
    public void menuOverTheChannelMenuClosesIt() {
        launchActivated();
        ChannelMenu channels = controller.get().findViewById(R.id.channel_menu_layout);
        // With the menu closed, centre on the D-pad shows the channel menu, and the menu key then
        // replaces it with the main menu.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(channels.isVisibleToUser());

        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(channels.isVisibleToUser());
        assertTrue(menu().isMenuVisible());
    }
}
