/*
 * Turns playlist text into Channel objects plus an optional ChannelTheme. parse splits the text on
 * #EXTINF: markers. If the first entry contains a branding key, it is sent to parseBranding and
 * removed, and every remaining entry goes to parseChannels in order. Each entry is a header of
 * comma- and semicolon-separated key=value pairs and a name, followed after the first newline by
 * the stream URL. Category names are mapped to app resource strings depending on
 * IPTVApplication.currentLocale.
 */
package com.lorranix.ngplayer.util;

import android.content.res.Resources;
import android.util.Log;

import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.ChannelTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PlaylistParser {
    /**
     * Pairs the parsed channels with the branding; the branding is a default ChannelTheme when the
     * playlist has no branding entry.
     */
    public static class ParseResult {
        private Channel[] channels;
        private ChannelTheme branding;

        public ParseResult(Channel[] channels, ChannelTheme branding) {
            this.channels = channels;
            this.branding = branding;
        }

        public Channel[] getChannels() {
            return channels;
        }

        public ChannelTheme getBranding() {
            return branding;
        }
    }

    /**
     * Each entry must contain a newline: the text before the first one is the header and the
     * trimmed rest is the URL.
     */
    private Channel[] parseChannels(String[] channelStrings) {
        Channel[] channels = new Channel[channelStrings.length];
        // Combined with the next flag, categories are mapped to resource strings whenever the
        // locale's language is not Russian, and stay as written when it is.
        final boolean ukrainianLocale = IPTVApplication.currentLocale.equals(new Locale("uk", "UA"));
        final boolean englishLocale = !ukrainianLocale &&
                !IPTVApplication.currentLocale.getLanguage().equals(new Locale("ru", "RU").getLanguage());
        final Resources r = IPTVApplication.getContext().getResources();

        for (int i = 0; i < channelStrings.length; i++) {
            final String channel = channelStrings[i];
            channels[i] = new Channel();
            // The sort index keeps the entries' playlist order.
            channels[i].setSortIndex(i);
            channels[i].setUrl(channel.substring(channel.indexOf('\n')).trim());

            final String channelData = channel.substring(0, channel.indexOf('\n'));
            String[] contents = channelData.split(",");

            // channel name parsing
            for (String content : contents) {
                if (!content.contains("=")) {
                    channels[i].setName(content);
                }
            }

            // Example header id=5;type=hls,Channel A. The comma split above already named it
            // Channel A. The semicolon split yields id=5, giving channel id 5, and
            // type=hls,Channel A. That piece names the channel Channel A again, and its value
            // before the comma, hls, becomes the stream type.
            if (channelData.contains(";")) {
                // parsing additional parameters
                contents = channelData.split(";");

                for (String content : contents) {
                    if (content.contains("=")) {
                        String param = content.substring(0, content.indexOf('=')).trim();
                        String value;

                        // Only the piece that carries the trailing name has a comma, so its value
                        // stops at that comma and the name after it overwrites any earlier one.
                        if  (content.contains(",")) {
                            channels[i].setName(content.substring(content.indexOf(',') + 1, content.length()).trim());
                            value = content.substring(content.indexOf('=') + 1, content.indexOf(',')).trim();
                        } else {
                            value = content.substring(content.indexOf('=') + 1, content.length()).trim();
                        }

                        switch (param) {
                            // aspect-ratio and keycode are recognised but ignored, so they are not
                            // logged as unknown.
                            case "aspect-ratio":
                                break;
                            case "id":
                                // A non-numeric id makes Integer.valueOf throw
                                // NumberFormatException, which aborts the whole parse.
                                channels[i].setChannelId(Integer.valueOf(value));
                                break;
                            case "category":
                                if (ukrainianLocale || englishLocale) {
                                    // Names are matched in lower case. Unmatched categories pass
                                    // through untranslated, and both branches store the category
                                    // upper-cased as the group title.
                                    switch (value.toLowerCase()) {
                                        case "спортивный":
                                            value = r.getString(R.string.category_sport);
                                            break;
                                        case "фильмы":
                                            value = r.getString(R.string.category_movies);
                                            break;
                                        case "информационный":
                                            value = r.getString(R.string.category_informational);
                                            break;
                                        case "развлекательный":
                                            value = r.getString(R.string.category_entertainment);
                                            break;
                                        case "детский":
                                            value = r.getString(R.string.category_childrens);
                                            break;
                                        case "музыкальный":
                                            value = r.getString(R.string.category_music);
                                            break;
                                        case "познавательный":
                                            value = r.getString(R.string.category_educational);
                                            break;
                                        case "многопрофильный":
                                            value = r.getString(R.string.category_multidisciplinary);
                                            break;
                                        case "заблокированный":
                                            value = r.getString(R.string.category_locked_upper);
                                            break;
                                        default:
                                            break;
                                    }
                                    channels[i].setGroupTitle(value.toUpperCase());
                                } else {
                                    channels[i].setGroupTitle(value.toUpperCase());
                                }
                                break;
                            case "thumb":
                                // An empty thumb leaves the channel's logo unset by this entry.
                                if (!value.isEmpty()) {
                                    channels[i].setLogo(value);
                                }
                                break;
                            case "keycode":
                                break;
                            case "type":
                                channels[i].setStreamType(value);
                                break;
                            // Unknown keys are logged and skipped, and the channel is still kept.
                            default:
                                Log.e(getClass().getSimpleName(), "Unknown parameter - " + param);
                        }
                    }
                }
            } else {
                // Without ';' the last comma piece that lacks '=' becomes the name.
                contents = channelData.split(",");

                for (String content : contents) {
                    if (!content.contains("=")) {
                        channels[i].setName(content);
                    }
                }
            }

        }

        return channels;
    }

    /**
     * This is a substring test anywhere in the entry. Any entry whose text contains one of these
     * parameters, a word followed by '=', is treated as branding.
     */
    private boolean isBrandingParam(String string) {
        return string.contains("operator_logo=")
                || string.contains("theme=")
                || string.contains("color1=")
                || string.contains("color2=")
                || string.contains("color3=")
                || string.contains("color4=")
                || string.contains("debug=");
    }

    /**
     * All whitespace is removed, including inside values, before splitting on commas, and pieces
     * without '=' are skipped, logged unless they are -1. Example: -1,operator_logo=x,debug=1
     * skips -1, sets the operator logo to x and marks the theme active.
     */
    private ChannelTheme parseBranding(String brandingString) {
        String[] contents  = brandingString.replaceAll("\\s","").split(",");
        ChannelTheme channelTheme = new ChannelTheme();

        for (final String content : contents) {
            if (!content.contains("=")) {
                if (!content.equals("-1")) {
                    Log.e(getClass().getSimpleName(), "Unknown branding parameter: " + content);
                }

                continue;
            }

            // The split is at the first '=', so a value may itself contain '='.
            String param = content.substring(0, content.indexOf('='));
            String value = content.substring(content.indexOf('=') + 1, content.length());

            switch (param) {
                case "operator_logo":
                    channelTheme.setOperatorLogo(value);
                    break;
                case "theme":
                    channelTheme.setTheme(value);
                    break;
                case "color1":
                    channelTheme.setColor1(value);
                    break;
                case "color2":
                    channelTheme.setColor2(value);
                    break;
                case "color3":
                    channelTheme.setColor3(value);
                    break;
                case "color4":
                    channelTheme.setColor4(value);
                    break;
                case "debug":
                    // debug must be an integer: 1 and 0 set active on or off, other integers leave
                    // it unchanged, and non-numeric text throws NumberFormatException.
                    if (Integer.parseInt(value) == 1) {
                        channelTheme.setActive(true);
                    } else if (Integer.parseInt(value) == 0) {
                        channelTheme.setActive(false);
                    }
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "Unknown branding parameter: " + param);
                    break;
            }
        }

        return channelTheme;
    }

    /**
     * Only the first entry is tested for branding; later entries that contain branding keys are
     * parsed as channels.
     */
    public ParseResult parse(String playlistString) {
        // Index 0 is the text before the first marker and is dropped. A playlist without
        // "#EXTINF:" leaves the list empty, and gives no channels.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(playlistString.split("#EXTINF:")));
        list.remove(0);
        ChannelTheme channelTheme = new ChannelTheme();
        // An empty header fails the branding test, so the theme stays default.
        String headerChannel = list.isEmpty() ? "" : list.get(0);

        if (isBrandingParam(headerChannel)) {
            channelTheme = parseBranding(headerChannel);
            list.remove(0);
        }

        return new ParseResult(parseChannels(list.toArray(new String[list.size()])), channelTheme);
    }
}
