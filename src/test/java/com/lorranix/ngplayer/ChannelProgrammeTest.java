/*
 * Plain JUnit with no activity. Channels are given a guide parsed by Gson from JSON, with start_at
 * and stop_at in Unix seconds relative to the wall clock, and each channel is asked for its
 * current and next programme at gaps, boundaries and ends of the guide. A further check shows that
 * Channel equality ignores the stream URL.
 */
package com.lorranix.ngplayer;

import com.google.gson.Gson;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.Epg;
import com.lorranix.ngplayer.model.Program;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Channel's current and next programme, against the clock the cards use, and its identity. */
public class ChannelProgrammeTest {

    @Test
    public void channelsEqualByNameAndIdHashAlike() {
        Channel first = new Channel();
        Channel moved = new Channel();
        // Same name and id but different URLs: the set keeps one, so equals and hashCode both
        // ignore the URL.
        for (Channel channel : new Channel[]{first, moved}) {
            channel.setName("News 24");
            channel.setChannelId(101);
        }
        first.setUrl("http://tv/101");
        moved.setUrl("http://backup/101");
        assertEquals(1, new HashSet<>(Arrays.asList(first, moved)).size());
    }

    @Test
    public void theCurrentProgrammeIsOnAirAndTheNextOneFollowsIt() {
        long now = seconds();
        // One programme has ended, one straddles now and two follow; next must be the immediate
        // follower, not the later one.
        Channel channel = channel(programme("Ended", now - 7200, now - 3600),
                programme("On Air", now - 3600, now + 600),
                programme("Next", now + 600, now + 1800),
                programme("Later", now + 1800, now + 3600));
        assertEquals("On Air", channel.getCurrentProgram().getTitle());
        assertEquals("Next", channel.getNextProgram().getTitle());
    }

    @Test
    public void atTheChangeoverTheEndingProgrammeIsStillCurrent() {
        long now;
        Program current;
        Program next;
        // The loop repeats if the second ticked over during the build and queries, so now is the
        // same second throughout and the boundary is really hit.
        do {
            now = seconds();
            // Ending stops at now and Starting starts at now: the one whose stop equals now is
            // current, and the one whose start equals now is next.
            Channel channel = channel(programme("Ending", now - 600, now), programme("Starting", now, now + 600));
            current = channel.getCurrentProgram();
            next = channel.getNextProgram();
        } while (now != seconds());
        assertEquals("Ending", current.getTitle());
        assertEquals("Starting", next.getTitle());
    }

    @Test
    public void betweenProgrammesAfterTheGuideAndWithoutOneNothingIsOnAir() {
        long now = seconds();
        // A 1200-second gap around now: nothing is current, yet the next programme is still found.
        Channel gap = channel(programme("Ended", now - 7200, now - 600), programme("Coming", now + 600, now + 1800));
        assertNull(gap.getCurrentProgram());
        assertEquals("Coming", gap.getNextProgram().getTitle());

        // With only past programmes there is neither a current nor a next one.
        Channel over = channel(programme("Ended", now - 7200, now - 600));
        assertNull(over.getCurrentProgram());
        assertNull(over.getNextProgram());

        // A channel with no guide set answers null to both without throwing.
        Channel noGuide = new Channel();
        assertNull(noGuide.getCurrentProgram());
        assertNull(noGuide.getNextProgram());
    }

    /**
     * Whole seconds, the unit of start_at and stop_at.
     */
    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String programme(String title, long start, long stop) {
        // Titles go in unescaped, so they must not contain quotes.
        return "{\"title\": \"" + title + "\", \"start_at\": " + start + ", \"stop_at\": " + stop + "}";
    }

    private static Channel channel(String... programmes) {
        Channel channel = new Channel();
        // channel_id is fixed at 1, and the wrapper object gives the list key that Epg is parsed
        // from.
        channel.setEpg(new Gson().fromJson("{\"channel_id\": 1, \"list\": [" + String.join(", ", programmes) + "]}", Epg.class));
        return channel;
    }
}
