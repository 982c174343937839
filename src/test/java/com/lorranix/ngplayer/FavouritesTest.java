/*
 * Marks channels as favourites through the long-press options and through the star on each card.
 * It then checks three places: the category picker's values, the star drawable's resource and the
 * ids stored under favorite_channels_ids. openMenu must run first, because it launches the
 * activated player, keeps its picker and opens the channel menu with the centre key; the other
 * helpers read cards of that menu.
 */
package com.lorranix.ngplayer;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavouritesTest extends AppTestBase {

    /**
     * Set by openMenu and read by categories().
     */
    private HorizontalPicker picker;

    private void openMenu() {
        picker = launchActivated().findViewById(R.id.picker);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private String categories() {
        return Arrays.toString(picker.getValues());
    }

    private int star(String name) {
        // Robolectric records which resource a drawable was created from, which tells the filled
        // star from the bordered one.
        return shadowOf(((ImageView) card(name).findViewById(R.id.image_favorite)).getDrawable()).getCreatedFromResId();
    }

    private void clickStar(String name) {
        card(name).findViewById(R.id.image_favorite).performClick();
        // Idles the main looper so the click's posted updates reach the menu before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String storedIds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Read raw from preferences, where the ids are one string such as [101].
        return prefs.getString("favorite_channels_ids", null);
    }

    @Test
    public void addedAndRemovedThroughTheChannelOptions() {
        openMenu();
        card("News 24").performLongClick();
        chooseOption("Add to favorites");
        // FAVORITES appears right after ALL as soon as one favourite exists.
        assertEquals("[ALL, FAVORITES, SPORT, NEWS, MUSIC, CHILDREN]", categories());
        assertEquals(R.drawable.ic_star, star("News 24"));
        assertEquals("[101]", storedIds());

        card("News 24").performLongClick();
        chooseOption("Remove from favorites");
        assertEquals("[ALL, SPORT, NEWS, MUSIC, CHILDREN]", categories());
        assertEquals(R.drawable.ic_star_border, star("News 24"));
        // After the last favourite goes, the key holds [] rather than being removed.
        assertEquals("[]", storedIds());
    }

    @Test
    public void theStarTogglesAFavouriteThatTheFavouritesCategoryLists() {
        openMenu();
        clickStar("World Report");
        assertEquals("[ALL, FAVORITES, SPORT, NEWS, MUSIC, CHILDREN]", categories());
        chooseCategory("FAVORITES");
        assertNull(card("News 24"));

        clickStar("World Report");
        // Unstarring the only favourite while it is listed removes both its card and the FAVORITES
        // category.
        assertNull(card("World Report"));
        assertEquals("[ALL, SPORT, NEWS, MUSIC, CHILDREN]", categories());
        assertEquals("[]", storedIds());
    }

    @Test
    public void theMenuBackOnFavouritesWithoutThePlayingChannelFocusesItsFirstRow() {
        openMenu();
        clickStar("News 24");
        clickStar("World Report");
        chooseCategory("FAVORITES");
        // Choosing the playing channel from favourites closes the menu, which keeps that category.
        card("News 24").performClick();
        // Reopening shows FAVORITES, the category the menu was closed on.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        chooseCategory("ALL");
        // Unstarred from ALL, the playing channel is no longer in FAVORITES.
        clickStar("News 24");
        // Back closes the menu on FAVORITES; on reopening, focus goes to its first row, World
        // Report, since the playing channel isn't there.
        pressKey(KeyEvent.KEYCODE_BACK);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(card("World Report").hasFocus());
    }

    @Test
    public void removingThePlayingChannelFromTheFavouritesListGoesBackToAll() {
        openMenu();
        clickStar("News 24");
        chooseCategory("FAVORITES");
        clickStar("News 24");
        // Index 0 is ALL: emptying the chosen category of its playing channel moves the picker
        // back there.
        assertEquals(0, picker.getSelectedItem());
        assertNotNull(card("World Report"));
    }
}
