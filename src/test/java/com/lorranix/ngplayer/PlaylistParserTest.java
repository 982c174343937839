/*
 * Feeds M3U text straight into PlaylistParser and checks the Channel fields it yields, plus the
 * branding it keeps from a header line. Each #EXTINF line carries semicolon-separated key=value
 * pairs before its first comma and the display name after it, with the stream address on the next
 * line, and both CRLF and LF endings appear. Category names depend on the static
 * IPTVApplication.currentLocale, which the tests assign directly before parsing.
 */
package com.lorranix.ngplayer;

import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.util.PlaylistParser;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaylistParserTest extends AppTestBase {

    @Test
    public void entriesGiveNamesIdsLogosStreamTypesAndAddresses() {
        // The name is everything after the first comma, so "Sport, Live" keeps its own comma. An
        // empty thumb= gives a null logo, and a missing type falls back to "default".
        Channel[] channels = parse("#EXTM3U\r\n"
                + "#EXTINF:-1 ;id=5;thumb=http://logo/5.png;type=hls;category=Спортивный,Sport, Live\r\nhttp://tv/5\r\n"
                + "#EXTINF:-1 ;thumb=;category=Детский,Kids Radio\nhttp://tv/kids\n"
                + "#EXTINF:-1,Bare Channel\nhttp://tv/bare\n");

        assertEquals(3, channels.length);
        assertEquals("Sport, Live", channels[0].getName());
        assertEquals(Integer.valueOf(5), channels[0].getChannelId());
        assertEquals("http://logo/5.png", channels[0].getLogo());
        assertEquals("hls", channels[0].getStreamTypeOrDefault());
        assertEquals("http://tv/5", channels[0].getUrl());

        assertEquals("Kids Radio", channels[1].getName());
        assertNull(channels[1].getChannelId());
        assertNull(channels[1].getLogo());
        assertEquals("default", channels[1].getStreamTypeOrDefault());

        // A line with no attributes still yields a channel, and its group is null.
        assertEquals("Bare Channel", channels[2].getName());
        assertNull(channels[2].getGroupTitle());
        assertEquals("http://tv/bare", channels[2].getUrl());
    }

    @Test
    public void categoriesAreTranslatedAndUpperCasedExceptInRussian() {
        String playlist = "#EXTINF:-1 ;category=Спортивный,A\nhttp://tv/a\n"
                + "#EXTINF:-1 ;category=ДЕТСКИЙ,B\nhttp://tv/b\n"
                + "#EXTINF:-1 ;category=Заблокированный,C\nhttp://tv/c\n"
                + "#EXTINF:-1 ;category=Региональный,D\nhttp://tv/d\n";
        // Under the US and Ukrainian locales the first three categories come out in English upper
        // case and the fourth is upper-cased as written. Only the Russian locale keeps all four in
        // Russian.
        IPTVApplication.currentLocale = Locale.US;
        assertEquals("SPORT CHILDREN LOCKED РЕГИОНАЛЬНЫЙ", groups(parse(playlist)));
        IPTVApplication.currentLocale = new Locale("uk", "UA");
        assertEquals("SPORT CHILDREN LOCKED РЕГИОНАЛЬНЫЙ", groups(parse(playlist)));
        IPTVApplication.currentLocale = new Locale("ru", "RU");
        assertEquals("СПОРТИВНЫЙ ДЕТСКИЙ ЗАБЛОКИРОВАННЫЙ РЕГИОНАЛЬНЫЙ", groups(parse(playlist)));
    }

    @Test
    public void aBrandingHeaderIsNotAChannelButItsTheme() {
        String channel = "#EXTINF:-1 ;id=7;category=Фильмы,Evening Film\nhttp://tv/7\n";
        // The #EXTINF line with operator_logo, theme, color1 and debug pairs yields no channel,
        // and its pairs show through the branding's toString as "key = value".
        PlaylistParser.ParseResult branded = new PlaylistParser().parse(
                "#EXTM3U\n#EXTINF:-1,operator_logo=http://logo/op.png,theme=dark,color1=#FFFFFF,debug=1\n" + channel);
        assertEquals(1, branded.getChannels().length);
        assertEquals("Evening Film", branded.getChannels()[0].getName());
        assertTrue(branded.getBranding().toString().contains("theme = dark"));
        // The same channel without the header also gives exactly one channel, so the header adds
        // none.
        assertEquals(1, parse("#EXTM3U\n" + channel).length);
    }

    @Test
    public void aPlaylistWithoutEntriesHasNoChannels() {
        // A bare #EXTM3U header gives an empty array rather than null.
        assertEquals(0, parse("#EXTM3U\n").length);
    }

    private static Channel[] parse(String playlist) {
        return new PlaylistParser().parse(playlist).getChannels();
    }

    private static String groups(Channel[] channels) {
        StringBuilder groups = new StringBuilder();
        for (Channel channel : channels) {
            // Names are joined with single spaces, and a null group is appended as the text null.
            groups.append(groups.length() > 0 ? " " : "").append(channel.getGroupTitle());
        }
        return groups.toString();
    }
}
