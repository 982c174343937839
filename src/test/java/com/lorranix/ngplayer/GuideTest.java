/*
 * Tests the guide data on the channel cards, fetched either from the provider's v1/epg/get or from
 * a custom guide address, and the load error shown for that address on the Sources page. Guide
 * JSON is built with start_at and stop_at in Unix seconds relative to now, so titles, begin and
 * end times, progress and the countdown can be worked out in advance. Helpers find a card by
 * channel name and read its text views by id.
 */
package com.lorranix.ngplayer;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.Epg;
import com.lorranix.ngplayer.prefs.AppPrefs;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the guide on the channel cards, a custom guide address, the guide's load error. */
public class GuideTest extends AppTestBase {

    @Test
    public void theCardsShowTheProvidersCurrentAndNextProgramme() throws Exception {
        String serial = launchNotActivated();
        server.activate(serial);
        Channel asked = news(providerGuide());
        activateAndRetry(serial);
        // Titles are taken from a guide fetched before the menu opens; more are added once the
        // cards show, since the card may display any of these.
        List<String> current = new ArrayList<>(Arrays.asList(asked.getCurrentProgram().getTitle()));
        List<String> next = new ArrayList<>(Arrays.asList(asked.getNextProgram().getTitle()));

        openChannelMenu();
        waitUntil("the guide on the cards", () -> !text("News 24", R.id.text_view_channel_current_program).isEmpty());
        // A programme may end while the cards are bound, and the provider's guide moves on each hour.
        for (Channel news : new Channel[]{asked, news(providerGuide())}) {
            current.add(news.getCurrentProgram().getTitle());
            next.add(news.getNextProgram().getTitle());
        }
        // The card passes if it matches any of the collected snapshots.
        assertTrue(current.contains(text("News 24", R.id.text_view_channel_current_program)));
        assertTrue(next.contains(text("News 24", R.id.text_view_channel_next_program)));
    }

    @Test
    public void aCustomGuideAddressGivesTheCardsTimesProgressAndCountdown() throws Exception {
        String serial = launchNotActivated();
        long now = System.currentTimeMillis() / 1000;
        // A quarter of the current programme has run; the next one starts in 50 minutes and 59 s.
        AppPrefs.getInstance().setEpgPath(serve("guide.json", "[{\"channel_id\": 101, \"list\": ["
                + programme("Morning Talk", "Talk", now - 1041, now + 3059) + ", "
                + programme("Late Film", "Film", now + 3059, now + 6659) + "]}]"));
        // The path is set before activation, so the first guide load already uses it.
        activateAndRetry(serial);

        openChannelMenu();
        waitUntil("the custom guide on the cards", () -> text("News 24", R.id.text_view_channel_current_program).equals("Morning Talk"));
        assertEquals("Talk", text("News 24", R.id.text_view_channel_current_program_category));
        assertEquals(clock(now - 1041), text("News 24", R.id.text_view_channel_current_program_begin));
        assertEquals(clock(now + 3059), text("News 24", R.id.text_view_channel_current_program_end));
        // 1041 of the 4100-second span have run, 25.4 percent, which the seek bar shows as 25.
        assertEquals(25, ((SeekBar) card("News 24").findViewById(R.id.seekBar_channel_current_program_progress)).getProgress());
        assertEquals("Late Film", text("News 24", R.id.text_view_channel_next_program));
        assertEquals("Film", text("News 24", R.id.text_view_channel_next_program_category));
        // 3059 s shows as "in 50 min", so the minutes are truncated, not rounded up.
        assertEquals("in 50 min", text("News 24", R.id.text_view_channel_next_program_counter));
        // The guide has no entry for World Report's id.
        assertEquals("", text("World Report", R.id.text_view_channel_current_program));
    }

    @Test
    public void aGuideThatFailsToLoadIsMarkedOnTheSourcesPageUntilItLoads() throws Exception {
        // Serving guide.json with a null body makes the first load fail.
        AppPrefs.getInstance().setEpgPath(serve("guide.json", null));
        launchActivated();
        pressKey(KeyEvent.KEYCODE_MENU);
        String sources = controller.get().getString(R.string.menu_item_sources);
        waitUntil("the menu", () -> menuItem(sources) != null);
        menuItem(sources).performClick();

        String cantLoad = controller.get().getString(R.string.error_cant_load_epg);
        // String.valueOf turns a missing error into "null", so the comparison is safe before any
        // error is set.
        waitUntil("the guide's load error", () -> cantLoad.equals(String.valueOf(guideAddressError())));

        // A guide that answers with an HTTP error is asked for again an hour later.
        serve("guide.json", "[]");
        // Idling one hour of looper time runs the next request, which now gets an empty list and
        // clears the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        waitUntil("the error cleared", () -> guideAddressError() == null);
    }

    private CharSequence guideAddressError() {
        TextInputLayout guideAddress = controller.get().findViewById(R.id.sources_epg_url_input_layout);
        // Returns a fixed text when the Sources page isn't shown, so a wait for null can only end
        // on that page.
        return guideAddress != null ? guideAddress.getError() : "no Sources page";
    }

    /** News 24 with the provider's guide as the stand-in serves it now. */
    private Channel news(Epg[] guide) {
        Channel news = new Channel();
        // Keeps the entry with id 101, News 24's id; without one the channel has no guide.
        for (Epg epg : guide) {
            if (epg.getChannelId() == 101) {
                news.setEpg(epg);
            }
        }
        return news;
    }

    private Epg[] providerGuide() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "v1/epg/get?lang=en").openConnection();
        connection.setRequestProperty("User-Agent", "|" + AppPrefs.getInstance().getUsername());
        // The body is parsed as an array, one Epg per channel.
        return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), Epg[].class);
    }

    private static String programme(String title, String category, long start, long stop) {
        return "{\"id\": 1, \"title\": \"" + title + "\", \"category\": \"" + category + "\", \"start_at\": " + start + ", \"stop_at\": " + stop + "}";
    }

    private static String clock(long seconds) {
        // Formats in the default time zone as HH:mm, the form the card's begin and end text is
        // compared against.
        return new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000));
    }

    private void openChannelMenu() {
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        waitUntil("the channel menu", () -> card("News 24") != null);
    }

    /**
     * card(...) is null while the card isn't bound, so callers wait for the menu before reading.
     */
    private String text(String card, int id) {
        return ((TextView) card(card).findViewById(id)).getText().toString();
    }

    private View menuItem(String title) {
        RecyclerView list = controller.get().findViewById(R.id.menu_list);
        // Only laid-out children are searched; null means the item isn't shown yet, which the
        // caller's wait retries.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.menu_item_title)).getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
