/*
 * Builds a ChannelMenu outside any activity, measures it and lays it out at 1280x720, then seeds
 * it with setCategories. It then adds or removes categories and reads back the HorizontalPicker's
 * values and the chosen category, showing that the order is kept by rule and the choice survives
 * index shifts.
 */
package com.lorranix.ngplayer;

import android.view.View;

import com.lorranix.ngplayer.ui.view.ChannelMenu;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The order the channel menu keeps as categories come and go, and the category it keeps chosen. */
public class ChannelMenuTest extends AppTestBase {

    @Test
    public void addedCategoriesKeepAllAndFavouritesFirstTheGroupsDescendingAndLockedLast() {
        ChannelMenu menu = menu("ALL", "SPORT", "NEWS");
        // NEWS is chosen before the changes, so the asserts show that inserts shifting its index
        // don't move the choice.
        menu.setCurrentCategory("NEWS");
        // LOCKED is added before FAVORITES and SPORT is already present, so the result shows order
        // by rule, not by insertion, and no duplicate entry.
        for (String category : new String[]{"LOCKED", "FAVORITES", "MUSIC", "TRAVEL", "SPORT"}) {
            menu.addCategory(category);
        }
        // Groups run in reverse alphabetical order between FAVORITES and LOCKED: TRAVEL, SPORT,
        // NEWS, MUSIC.
        assertEquals("[ALL, FAVORITES, TRAVEL, SPORT, NEWS, MUSIC, LOCKED]", Arrays.toString(picker(menu).getValues()));
        assertEquals("NEWS", menu.getCurrentlySelectedCategory());
    }

    @Test
    public void removingACategoryKeepsTheChosenOneSelected() {
        ChannelMenu menu = menu("ALL", "FAVORITES", "SPORT", "NEWS", "LOCKED");
        menu.setCurrentCategory("NEWS");
        // Removing entries both before and after NEWS checks that its index is recomputed.
        menu.removeCategory("FAVORITES");
        menu.removeCategory("LOCKED");
        assertEquals("[ALL, SPORT, NEWS]", Arrays.toString(picker(menu).getValues()));
        assertEquals("NEWS", menu.getCurrentlySelectedCategory());
    }

    private static ChannelMenu menu(String... categories) {
        ChannelMenu menu = new ChannelMenu(RuntimeEnvironment.getApplication());
        // The picker keeps its choice as a scroll position, so it needs a size.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1280, 720);
        // Categories are set only after layout, once the picker can turn a choice into a scroll
        // offset.
        menu.setCategories(new ArrayList<CharSequence>(Arrays.asList(categories)));
        return menu;
    }

    private static HorizontalPicker picker(ChannelMenu menu) {
        return menu.findViewById(R.id.picker);
    }
}
