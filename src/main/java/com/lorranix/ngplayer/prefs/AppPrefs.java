/*
 * Plain settings are read and written straight through the preferences, each change committed with
 * apply(). The favorite and locked lists are different: init loads them once into static lists,
 * and adds and removes change those lists in memory before writing them back whole as JSON arrays.
 * init must run exactly once before getInstance, and it also seeds the password entry. The
 * playlist is stored as Gson JSON of a category-to-channels map, and restorePlaylist regroups a
 * plain channel array into that shape. The PIN-verified flag lives only in memory.
 */
package com.lorranix.ngplayer.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.collect.LinkedHashMultimap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.util.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Process-wide wrapper over the default SharedPreferences. A favorite or locked mark is stored by
 * channelId when the channel has one, otherwise by URL. The two forms are kept under their own
 * keys, side by side.
 */
public class AppPrefs {
    /**
     * Holds either the category map written by savePlaylist or a plain channel array, which
     * restorePlaylist regroups into the map form.
     */
    private static final String KEY_PLAYLIST = "playlist";
    private static final String KEY_LOCKED_CHANNELS_URLS = "locked_channels_urls";
    private static final String KEY_LOCKED_CHANNELS_IDS = "locked_channels_ids";
    private static final String KEY_FAVORITE_CHANNELS_URLS = "favorite_channels_urls";
    private static final String KEY_FAVORITE_CHANNELS_IDS = "favorite_channels_ids";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CHANNEL_URL = "channel_url";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_ALPHABETICAL_SORT_ENABLED = "alphabetical_sort_enabled";
    private static final String KEY_START_AFTER_BOOT_ENABLED = "start_after_boot_enabled";
    private static final String KEY_UN = "un";
    private static final String KEY_SK_UPD = "sk_upd";
    private static final String KEY_DK = "dk";
    private static final String KEY_EN = "en";
    private static final String KEY_VC = "vc";
    private static final String KEY_LK_N = "lk_n";
    private static final String KEY_K = "k";
    private static final String KEY_PLAYLIST_PATH = "playlist_path";
    private static final String KEY_EPG_PATH = "epg_path";
    /**
     * ensureDefaultPassword writes this verbatim. checkPassword compares the stored value with
     * AppUtils.hash of the entered text, so this constant only matches an input whose hash
     * produces exactly this string.
     */
    private static final String DEFAULT_PASS = "b59c67bf196a4758191e42f76670ceba";


    /**
     * Set once by init. getInstance throws until then, and a second init throws after.
     */
    private static AppPrefs instance;

    /**
     * Static and never persisted, so it starts as false each time the process starts.
     */
    private static boolean pinVerified;
    /**
     * Lets getPreferences' stored asMap() JSON be read back as plain maps and collections before
     * it is copied into a multimap.
     */
    public static final Type playlistType = new TypeToken<Map<String, Collection<Channel>>>() {
    }.getType();

    /**
     * Each list stays null until it is loaded or first added to. The save methods skip a null
     * list, so its stored key is left untouched. Being static, the lists are shared by every
     * caller in the process.
     */
    private static ArrayList<Integer> favoriteChannelIds = null;
    private static ArrayList<String> favoriteChannelUrls = null;
    private static ArrayList<Integer> lockedChannelIds = null;
    private static ArrayList<String> lockedChannelUrls = null;

    /**
     * The instance is assigned before loading, so the loads run only on the first successful call.
     * The lists come from storage once here and are not reloaded by this class.
     */
    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("AppPrefs have already been initialized");
        }
        instance = new AppPrefs();
        loadFavorites();
        loadLocked();
        ensureDefaultPassword();
    }

    public static AppPrefs getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppPrefs should be initialized first");
        }
        return instance;
    }

    /**
     * Writes only when the key is absent, so a password set through setPassword survives later
     * process starts.
     */
    private static void ensureDefaultPassword() {
        if (!getPreferences().contains(KEY_PASSWORD)) {
            getPreferences().edit().putString(KEY_PASSWORD, DEFAULT_PASS).apply();
        }
    }

    /**
     * Looked up on every call rather than cached. apply() updates the in-memory preferences at
     * once and writes to disk asynchronously.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(IPTVApplication.getContext());
    }

    // Replaces the old boolean flag "o" with the timestamp-based session key.
    public void migrateLegacyPreferences() {
        // A stored "o" of false is left in place. Only true is removed and replaced by a fresh
        // session key holding the current time.
        if (getPreferences().getBoolean("o", false)) {
            getPreferences().edit().remove("o").apply();
            setSessionActive(true);
        }
    }

    private static void loadFavorites() {
        SharedPreferences prefs = getPreferences();
        // Both forms are loaded when both keys exist.
        if (prefs.contains(KEY_FAVORITE_CHANNELS_IDS)) {
            String favoriteChannels = prefs.getString(KEY_FAVORITE_CHANNELS_IDS, null);

            // A stored JSON null parses to null, which leaves favoriteChannelIds null rather than
            // empty.
            Integer[] favoriteChannelsArray = new Gson().fromJson(favoriteChannels, Integer[].class);

            if (favoriteChannelsArray != null) {
                // Copied into an ArrayList because Arrays.asList is fixed-size, while the add and
                // remove methods change the list in place.
                favoriteChannelIds = new ArrayList<>(Arrays.asList(favoriteChannelsArray));
            }
        }
        if (prefs.contains(KEY_FAVORITE_CHANNELS_URLS)) {
            String favoriteChannelUrlsString = prefs.getString(KEY_FAVORITE_CHANNELS_URLS, null);
            String[] favoriteChannelUrlsArray = new Gson().fromJson(favoriteChannelUrlsString, String[].class);
            if (favoriteChannelUrlsArray != null) {
                favoriteChannelUrls = new ArrayList<>(Arrays.asList(favoriteChannelUrlsArray));
            }
        }
    }

    /**
     * As with favorites, both forms are loaded when both keys exist.
     */
    private static void loadLocked() {
        SharedPreferences prefs = getPreferences();
        if (prefs.contains(KEY_LOCKED_CHANNELS_URLS)) {
            String lockedChannelUrlsString = prefs.getString(KEY_LOCKED_CHANNELS_URLS, null);
            String[] lockedChannelUrlsArray = new Gson().fromJson(lockedChannelUrlsString, String[].class);
            if (lockedChannelUrlsArray != null) {
                lockedChannelUrls = new ArrayList<>(Arrays.asList(lockedChannelUrlsArray));
            }
        }

        if (prefs.contains(KEY_LOCKED_CHANNELS_IDS)) {
            String lockedChannelIdsString = prefs.getString(KEY_LOCKED_CHANNELS_IDS, null);
            // Same null handling and fixed-size copy as the favorite lists. Entries Gson cannot
            // turn into Integer make fromJson throw, and init does not catch that.
            Integer[] lockedChannelIdsArray = new Gson().fromJson(lockedChannelIdsString, Integer[].class);
            if (lockedChannelIdsArray != null) {
                lockedChannelIds = new ArrayList<>(Arrays.asList(lockedChannelIdsArray));
            }
        }
    }

    /**
     * Serializes the whole list on every change, for example [3,17]. A null list writes nothing.
     */
    private void saveFavoriteChannelIds() {
        if (favoriteChannelIds != null) {
            String favoriteChannelsString = new Gson().toJson(favoriteChannelIds);
            getPreferences().edit().putString(KEY_FAVORITE_CHANNELS_IDS, favoriteChannelsString).apply();
        }
    }

    private ArrayList<Integer> getFavoriteChannelIds() {
        return favoriteChannelIds;
    }

    /**
     * Duplicates are ignored and cause no write. For example, adding 17 to [3,17] changes nothing,
     * while adding 5 gives [3,17,5] and saves.
     */
    private void addFavoriteChannelId(Integer channelId) {
        if (favoriteChannelIds == null) {
            favoriteChannelIds = new ArrayList<>();
        }

        if (!favoriteChannelIds.contains(channelId)) {
            favoriteChannelIds.add(channelId);
            saveFavoriteChannelIds();
        }
    }

    /**
     * channelId stays a boxed Integer so that List.remove(Object) removes by value; an int
     * argument would call remove(int) and remove by index instead. The list is saved even when the
     * ID was not present.
     */
    private void removeFavoriteChannelId(Integer channelId) {
        if (favoriteChannelIds != null) {
            favoriteChannelIds.remove(channelId);
            saveFavoriteChannelIds();
        }
    }

    private void saveFavoriteChannelUrls() {
        if (favoriteChannelUrls != null) {
            String favoriteChannelsString = new Gson().toJson(favoriteChannelUrls);
            getPreferences().edit().putString(KEY_FAVORITE_CHANNELS_URLS, favoriteChannelsString).apply();
        }
    }

    private ArrayList<String> getFavoriteChannelUrls() {
        return favoriteChannelUrls;
    }

    /**
     * As with IDs, a URL already present is not added again. Matching uses String.equals, so any
     * difference in the text counts as a different URL.
     */
    private void addFavoriteChannelUrl(String url) {
        if (favoriteChannelUrls == null) {
            favoriteChannelUrls = new ArrayList<>();
        }

        if (!favoriteChannelUrls.contains(url)) {
            favoriteChannelUrls.add(url);
            saveFavoriteChannelUrls();
        }
    }

    /**
     * Removes the first equal URL and saves even when nothing matched.
     */
    private void removeFavoriteChannelUrl(String url) {
        if (favoriteChannelUrls != null) {
            favoriteChannelUrls.remove(url);
            saveFavoriteChannelUrls();
        }
    }

    private void saveLockedChannelIds() {
        if (lockedChannelIds != null) {
            String lockedChannelsString = new Gson().toJson(lockedChannelIds);
            getPreferences().edit().putString(KEY_LOCKED_CHANNELS_IDS, lockedChannelsString).apply();
        }
    }

    private ArrayList<Integer> getLockedChannelIds() {
        return lockedChannelIds;
    }

    /**
     * Created lazily, so the first lock of a channel with an ID creates the ID list and writes its
     * key.
     */
    private void addLockedChannelId(Integer channelId) {
        if (lockedChannelIds == null) {
            lockedChannelIds = new ArrayList<>();
        }

        if (!lockedChannelIds.contains(channelId)) {
            lockedChannelIds.add(channelId);
            saveLockedChannelIds();
        }
    }

    /**
     * The boxed Integer parameter again makes this a removal by value rather than by index.
     */
    private void removeLockedChannelId(Integer channelId) {
        if (lockedChannelIds != null) {
            lockedChannelIds.remove(channelId);
            saveLockedChannelIds();
        }
    }

    private void saveLockedChannelUrls() {
        if (lockedChannelUrls != null) {
            String lockedChannelsString = new Gson().toJson(lockedChannelUrls);
            getPreferences().edit().putString(KEY_LOCKED_CHANNELS_URLS, lockedChannelsString).apply();
        }
    }

    private ArrayList<String> getLockedChannelUrls() {
        return lockedChannelUrls;
    }

    /**
     * Same lazy creation and duplicate check as addLockedChannelId, keyed by the URL text.
     */
    private void addLockedChannelUrl(String url) {
        if (lockedChannelUrls == null) {
            lockedChannelUrls = new ArrayList<>();
        }

        if (!lockedChannelUrls.contains(url)) {
            lockedChannelUrls.add(url);
            saveLockedChannelUrls();
        }
    }

    private void removeLockedChannelUrl(String url) {
        if (lockedChannelUrls != null) {
            lockedChannelUrls.remove(url);
            saveLockedChannelUrls();
        }
    }

    /**
     * isSessionActive checks only whether KEY_K is present. The millisecond timestamp stored here
     * is not read anywhere in this class.
     */
    public void setSessionActive(boolean active) {
        if (active) {
            getPreferences().edit().putString(KEY_K, String.valueOf(System.currentTimeMillis())).apply();
        } else {
            getPreferences().edit().remove(KEY_K).apply();
        }
    }

    /**
     * A null password is ignored and the old value kept. Otherwise the value stored is
     * AppUtils.hash(password), which checkPassword recomputes from the entered text.
     */
    public void setPassword(String password) {
        if (password != null) {
            getPreferences().edit().putString(KEY_PASSWORD, AppUtils.hash(password)).apply();
        }
    }

    private String getPassword() {
        return getPreferences().getString(KEY_PASSWORD, null);
    }

    /**
     * Gson writes whatever asMap() returns. getPlaylist reads it back as playlistType, so the two
     * shapes must stay compatible.
     */
    public synchronized void savePlaylist(LinkedHashMultimap<String, Channel> playlist) {
        // A null playlist removes the key, and getPlaylist then reads the missing key as an empty
        // playlist.
        SharedPreferences.Editor editor = getPreferences().edit();
        if (playlist != null) {
            editor.putString(KEY_PLAYLIST, new Gson().toJson(playlist.asMap())).apply();
        } else {
            editor.remove(KEY_PLAYLIST);
            editor.apply();
        }
    }

    public LinkedHashMultimap<String, Channel> getPlaylist() {
        String playlistString = getPreferences().getString(KEY_PLAYLIST, null);
        LinkedHashMultimap<String, Channel> playlist = null;
        try {
            // Nothing stored yields an empty playlist. On any failure the stored value is cleared,
            // and the result holds only what was added before the failure, or null if create()
            // itself failed.
            playlist = LinkedHashMultimap.create();
            Map<String, Collection<Channel>> map = new Gson().fromJson(playlistString, playlistType);
            if (map != null) {
                for (String k : map.keySet()) {
                    // putAll keeps each category's channel order. LinkedHashMultimap drops a
                    // channel equal to one already in the same category, with equality judged by
                    // Channel.equals on name and channelId.
                    playlist.putAll(k, map.get(k));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            savePlaylist(null);
        }
        return playlist;
    }

    /**
     * putString with null removes the URL key, so after this isCurrentChannel can match only by
     * ID.
     */
    public void setChannelId(int id) {
        getPreferences().edit()
                .putInt(KEY_CHANNEL_ID, id)
                .putString(KEY_CHANNEL_URL, null)
                .apply();
    }

    /**
     * Returns -1 when no ID is stored, and setChannelUrl writes that same value.
     */
    public int getChannelId() {
        return getPreferences().getInt(KEY_CHANNEL_ID, -1);
    }

    /**
     * Writes the -1 sentinel so isCurrentChannel skips the ID comparison and matches by URL.
     */
    public void setChannelUrl(String url) {
        getPreferences().edit()
                .putString(KEY_CHANNEL_URL, url)
                .putInt(KEY_CHANNEL_ID, -1)
                .apply();
    }

    public String getChannelUrl() {
        return getPreferences().getString(KEY_CHANNEL_URL, null);
    }

    /**
     * Counts only the ID list when it exists, otherwise the URL list. For example, 3 favorite IDs
     * and 2 favorite URLs give 3, and two null lists give 0.
     */
    public int getFavoriteCount() {
        return getFavoriteChannelIds() != null ? getFavoriteChannelIds().size() : getFavoriteChannelUrls() != null ? getFavoriteChannelUrls().size() : 0;
    }

    public void setPinVerified(boolean pinVerified) {
        AppPrefs.pinVerified = pinVerified;
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    public void setAlphabeticalSort(boolean value) {
        getPreferences().edit().putBoolean(KEY_ALPHABETICAL_SORT_ENABLED, value).apply();
    }

    public boolean isAlphabeticalSort() {
        return getPreferences().getBoolean(KEY_ALPHABETICAL_SORT_ENABLED, false);
    }

    public void setStartAfterBoot(boolean value) {
        getPreferences().edit().putBoolean(KEY_START_AFTER_BOOT_ENABLED, value).apply();
    }

    public boolean isStartAfterBoot() {
        return getPreferences().getBoolean(KEY_START_AFTER_BOOT_ENABLED, false);
    }

    /**
     * A channel with an ID is stored only by ID, even if it also has a URL. A null channel, or one
     * with neither ID nor URL, changes nothing.
     */
    public void addFavorite(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null) {
                addFavoriteChannelId(channel.getChannelId());
            } else if (channel.getUrl() != null) {
                addFavoriteChannelUrl(channel.getUrl());
            }
        }
    }

    /**
     * Removes only from the list that the channel's own key selects: the ID list when it has an
     * ID, otherwise the URL list.
     */
    public void removeFavorite(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null) {
                removeFavoriteChannelId(channel.getChannelId());
            } else if (channel.getUrl() != null) {
                removeFavoriteChannelUrl(channel.getUrl());
            }
        }
    }

    /**
     * Falls back to the URL list when the channel has no ID or no ID list exists yet. For example,
     * channel 5 with URL u gives true when the ID list is null and the URL list is [u]. With an ID
     * list of [7] it gives false without checking URLs.
     */
    public boolean isFavoriteChannel(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null && getFavoriteChannelIds() != null) {
                return getFavoriteChannelIds().contains(channel.getChannelId());
            } else if (getFavoriteChannelUrls() != null && channel.getUrl() != null) {
                return getFavoriteChannelUrls().contains(channel.getUrl());
            }
        }
        return false;
    }

    /**
     * Same key choice as addFavorite, applied to the locked lists.
     */
    public void addLocked(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null) {
                addLockedChannelId(channel.getChannelId());
            } else if (channel.getUrl() != null) {
                addLockedChannelUrl(channel.getUrl());
            }
        }
    }

    public void removeLocked(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null) {
                removeLockedChannelId(channel.getChannelId());
            } else if (channel.getUrl() != null) {
                removeLockedChannelUrl(channel.getUrl());
            }
        }
    }

    /**
     * Same lookup order as isFavoriteChannel, checked against the locked lists.
     */
    public boolean isLockedChannel(Channel channel) {
        if (channel != null) {
            if (channel.getChannelId() != null && getLockedChannelIds() != null) {
                return getLockedChannelIds().contains(channel.getChannelId());
            } else if (getLockedChannelUrls() != null && channel.getUrl() != null) {
                return getLockedChannelUrls().contains(channel.getUrl());
            }
        }
        return false;
    }

    /**
     * channel must be non-null. For example, a stored ID of 12 matches a channel with ID 12 and
     * rejects one with ID 13 without looking at URLs. After setChannelUrl the stored ID is -1, so
     * the stored URL is compared with equals.
     */
    public boolean isCurrentChannel(Channel channel) {
        if (getChannelId() != -1 && channel.getChannelId() != null) {
            return getChannelId() == channel.getChannelId();
        } else if (getChannelUrl() != null && getChannelUrl().equals(channel.getUrl())) {
            return true;
        }
        return false;
    }

    /**
     * The stored value is either a hash written by setPassword or DEFAULT_PASS as seeded by init,
     * so only an input whose hash equals it passes.
     */
    public boolean checkPassword(String password) {
        return AppPrefs.getInstance().getPassword().equals(AppUtils.hash(password));
    }

    public void setPlaylistPath(String path) {
        getPreferences().edit().putString(KEY_PLAYLIST_PATH, path).apply();
    }

    public String getPlaylistPath() {
        return getPreferences().getString(KEY_PLAYLIST_PATH, null);
    }

    public void setEpgPath(String path) {
        getPreferences().edit().putString(KEY_EPG_PATH, path).apply();
    }

    public String getEpgPath() {
        return getPreferences().getString(KEY_EPG_PATH, null);

    }
    /**
     * Stored under KEY_UN; reading it returns null until it has been set.
     */
    public void setUsername(String username) {
        getPreferences().edit().putString(KEY_UN, username).apply();
    }

    public String getUsername() {
        return getPreferences().getString(KEY_UN, null);
    }

    /**
     * Reads as false until a value has been stored.
     */
    public void setSkipUpdate(boolean skipUpdate) {
        getPreferences().edit().putBoolean(KEY_SK_UPD, skipUpdate).apply();
    }

    public boolean isSkipUpdate() {
        return getPreferences().getBoolean(KEY_SK_UPD, false);
    }

    public void setDeviceKey(String deviceKey) {
        getPreferences().edit().putString(KEY_DK, deviceKey).apply();
    }

    public String getDeviceKey() {
        return getPreferences().getString(KEY_DK, null);
    }

    public void setLanguage(String lang) {
        getPreferences().edit().putString(KEY_EN, lang).apply();
    }

    public String getLanguage() {
        return getPreferences().getString(KEY_EN, null);
    }

    /**
     * getVersionCode returns -1 until a value has been stored.
     */
    public void setVersionCode(int vs) {
        getPreferences().edit().putInt(KEY_VC, vs).apply();
    }

    public int getVersionCode() {
        return getPreferences().getInt(KEY_VC, -1);
    }

    public void setLastCategory(String category) {
        getPreferences().edit().putString(KEY_LK_N, category).apply();
    }

    public String getLastCategory() {
        return getPreferences().getString(KEY_LK_N, null);
    }

    /**
     * True as soon as setSessionActive(true) has run once, with no check on the age of the stored
     * time.
     */
    public boolean isSessionActive() {
        return getPreferences().getString(KEY_K, null) != null;
    }

    // Regroups a playlist stored as a plain channel list, putting locked channels into their own category.
    public void restorePlaylist() {
        try {
            String playlistJSON = getPreferences().getString(KEY_PLAYLIST, null);
            // If the stored value is already a map, Gson throws and the catch only prints the
            // error, so the stored value stays as it was. isLockedChannel relies on the locked
            // lists that init loaded.
            if(playlistJSON != null) {
                ArrayList<Channel> channelList = new Gson().fromJson(
                        playlistJSON,
                        new TypeToken<ArrayList<Channel>>() {
                        }.getType()
                );

                LinkedHashMultimap<String, Channel> playlist = LinkedHashMultimap.create();
                for (Channel channel : channelList) {
                    // Locked channels go under the localized locked category instead of their
                    // group title. Other channels keep groupTitle, which LinkedHashMultimap also
                    // accepts as a null key.
                    if (isLockedChannel(channel)) {
                        playlist.put(IPTVApplication.getContext().getString(R.string.category_locked_upper), channel);
                    } else {
                        playlist.put(channel.getGroupTitle(), channel);
                    }
                }
                // Overwrites the plain-array JSON with the map form that getPlaylist reads.
                savePlaylist(playlist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
