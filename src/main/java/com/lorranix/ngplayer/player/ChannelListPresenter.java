/*
 * Loads an IPTV playlist and its programme guide, sorts the channels into categories and keeps the
 * selected channel and category in step with a PlayerListener view and with AppPrefs. A reload
 * builds a source: the default API, a custom HTTP(S) URL, or a local file that is read at once.
 * The playlist text is parsed, grouped by applyChannels and shown through rebuildCategoryList and
 * restoreSelection. Failures fall back to the playlist cached in AppPrefs or retry later. The
 * channelsByCategory map is the shared model, and channels is the list for the category on screen.
 * A main-looper handler runs the delayed retries, debounced saves, guide refreshes and reopens,
 * and detachView cancels all of them.
 */
package com.lorranix.ngplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import okhttp3.ResponseBody;

import com.google.common.collect.LinkedHashMultimap;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lorranix.ngplayer.BasePresenter;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.ApiResponse;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.Epg;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.rest.EpgClient;
import com.lorranix.ngplayer.rest.PlaylistClient;
import com.lorranix.ngplayer.util.AppUtils;
import com.lorranix.ngplayer.util.DeviceId;
import com.lorranix.ngplayer.util.PlaylistParser;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

public class ChannelListPresenter extends BasePresenter<PlayerCallbacks.PlayerListener> {

    /**
     * Labels are read from resources when the class loads. This class stores entries only under
     * CATEGORY_LOCKED and under group titles, and it derives the ALL and FAVORITES lists from
     * those entries when they are needed.
     */
    private static final String CATEGORY_LOCKED = IPTVApplication.getContext().getString(R.string.category_locked_upper);
    private static final String CATEGORY_ALL = IPTVApplication.getContext().getString(R.string.category_all_upper);
    private static final String CATEGORY_FAVORITES = IPTVApplication.getContext().getResources().getString(R.string.category_favorites_upper);

    /**
     * Set true once channels come from a source or the cache, and false when a retry is scheduled
     * or the file is missing. Message 1 reloads only while this is false.
     */
    private boolean playlistLoaded;
    /**
     * Limits guide-failure logging to one report until a guide load succeeds again.
     */
    private boolean epgErrorReported;
    /**
     * Maps a group title to its channels, except that locked channels sit only under
     * CATEGORY_LOCKED. A channel with no group title is stored under a null key. useCachedPlaylist
     * can replace this instance.
     */
    private LinkedHashMultimap<String, Channel> channelsByCategory = LinkedHashMultimap.create();
    private Channel selectedChannel = null;
    /**
     * Holds the list for the current category, rebuilt by selectCategory. Next/previous navigation
     * and selectFirstChannel walk this list, not the whole map.
     */
    private ArrayList<Channel> channels;
    private String currentCategory;
    private boolean paused;
    /**
     * Holds the sort mode last synced by isSortUnchanged. It starts false.
     */
    private boolean sortByName;

    private Subscription playlistSubscription;
    private Subscription epgSubscription;
    // Messages: 0 - persist channels, 1 - retry playlist, 2 - refresh EPG,
    // 3 - reopen current channel, 4 - daily EPG refresh
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Saving runs on its own thread so the main looper is not blocked. Each firing
                    // starts a fresh thread, which saves a copy taken here on the main thread, so
                    // the playlist can change while it is written.
                    final LinkedHashMultimap<String, Channel> playlist = LinkedHashMultimap.create(channelsByCategory);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            persistChannels(playlist);
                        }
                    }).start();
                    break;
                case 1:
                    if (!playlistLoaded) {
                        reloadPlaylist();
                    }
                    break;
                case 2:
                    refreshEpg();
                    break;
                case 3:
                    // Posted by onPlaybackError five seconds after a failure. It retries whatever
                    // is selected at that moment.
                    openChannel(getCurrentChannel(), 0);
                    break;
                case 4:
                    refreshEpg();
                    // Re-posts itself every 24 hours (86400000 ms), so after scheduleDailyRefresh
                    // the cycle continues until detachView clears the handler.
                    handler.sendEmptyMessageDelayed(4, 86400000L);
                    break;
            }
            return true;
        }
    });

    /**
     * An empty map is saved as null, so the preferences never hold an empty playlist.
     */
    private void persistChannels(LinkedHashMultimap<String, Channel> playlist) {
        if (playlist.size() > 0) {
            AppPrefs.getInstance().savePlaylist(playlist);
        } else {
            AppPrefs.getInstance().savePlaylist(null);
        }
    }

    /**
     * A null category is skipped, so the previously saved value stays in place.
     */
    private void saveLastCategory() {
        if (currentCategory != null) {
            AppPrefs.getInstance().setLastCategory(currentCategory);
        }
    }

    /**
     * Concatenates every group except the locked one, in key order, into a new list that callers
     * may sort. Channels under the null group are included. The capacity is the total count minus
     * the locked count.
     */
    private ArrayList<Channel> collectUnlockedChannels() {
        ArrayList<Channel> result = new ArrayList<>(channelsByCategory.values().size() - getLockedChannels().size());
        for (String category : channelsByCategory.keySet()) {
            if (!CATEGORY_LOCKED.equals(category)) {
                result.addAll(channelsByCategory.get(category));
            }
        }
        return result;
    }

    /**
     * Runs after each category rebuild. A saved id or URL is tried first. selectedChannel is not
     * cleared by a reload, so selectFirstChannel runs only when nothing was selected before and no
     * saved channel was found. An empty map schedules a retry in 10 s.
     */
    private void restoreSelection() {
        AppPrefs prefs = AppPrefs.getInstance();
        if (!channelsByCategory.isEmpty()) {
            if (prefs.getChannelId() != -1 || prefs.getChannelUrl() != null) {
                selectSavedChannel();
            } else {
                showCategory(CATEGORY_ALL);
            }
            if (getCurrentChannel() == null) {
                selectFirstChannel();
            }
        } else {
            scheduleRetry();
        }
    }

    /**
     * The local channels hides the field. A real group name limits the search to that group; ALL,
     * FAVORITES or null searches every channel, locked ones included. Example: the saved category
     * is ALL and the saved channel is locked, so categoryMatch is false and openChannelCategory
     * shows LOCKED. Example: the saved category is "News", so all three clauses are false and the
     * channel's own group is shown. When no channel matches, nothing happens here and
     * restoreSelection falls back.
     */
    private void selectSavedChannel() {
        AppPrefs prefs = AppPrefs.getInstance();
        String category = AppPrefs.getInstance().getLastCategory();
        boolean hasCategory = !CATEGORY_ALL.equals(category) && !CATEGORY_FAVORITES.equals(category) && category != null;
        Collection<Channel> channels = hasCategory ? channelsByCategory.get(category) : channelsByCategory.values();

        for (Channel channel : channels) {
            if (prefs.isCurrentChannel(channel)) {
                boolean categoryMatch = (CATEGORY_ALL.equals(category) && collectUnlockedChannels().contains(channel)) ||
                        (CATEGORY_FAVORITES.equals(category) && getFavoriteChannels().contains(channel)) ||
                        (CATEGORY_LOCKED.equals(category) && getLockedChannels().contains(channel));
                if (category == null || !categoryMatch) {
                    openChannelCategory(channel);
                } else {
                    reopenSavedCategory();
                }
                openChannel(channel, 0);
                return;
            }
        }
    }

    /**
     * Shows the saved category again when one is stored.
     */
    private void reopenSavedCategory() {
        String category = AppPrefs.getInstance().getLastCategory();
        if (category != null) {
            showCategory(category);
        }
    }

    /**
     * Guava's get returns a live view that is never null and is empty when nothing is locked.
     * Callers that sort the locked channels copy it first.
     */
    private Collection<Channel> getLockedChannels() {
        return channelsByCategory.get(CATEGORY_LOCKED);
    }

    /**
     * Has a side effect: when the preference differs, the field is synced and false is returned
     * once. Example: the field is false and the preference is true, so this returns false and sets
     * the field to true, and the next call returns true.
     */
    private boolean isSortUnchanged() {
        boolean sortUnchanged;
        if (sortByName == AppPrefs.getInstance().isAlphabeticalSort()) {
            sortUnchanged = true;
        } else {
            sortByName = AppPrefs.getInstance().isAlphabeticalSort();
            sortUnchanged = false;
        }
        return sortUnchanged;
    }

    /**
     * The source is built before the old subscription is cancelled. If the builder returns null,
     * the running load is still cancelled and nothing new starts.
     */
    private void fetchEpg() {
        Observable<List<Epg>> api = buildEpgObservable();

        unsubscribeEpg();
        subscribeEpg(api);
    }

    /**
     * With no custom path it uses the default API, passing the locale language and falling back to
     * "ru". HTTP(S) paths go to the custom API. A file path is read and applied synchronously on
     * this thread, and null is returned, so nothing is subscribed. Other schemes also return null
     * and trigger no callback. A malformed path or a read failure goes to handleMissingPlaylist.
     */
    private Observable<ResponseBody> buildPlaylistObservable() {
        final String playlistPath = AppPrefs.getInstance().getPlaylistPath();

        Observable<ResponseBody> api = null;
        if (playlistPath == null) {
            PlaylistClient.PlaylistApiInterface service = PlaylistClient.getPlaylistApi();
            if (service != null) {
                api = service.getPlaylistRX(IPTVApplication.currentLocale != null ? IPTVApplication.currentLocale.getLanguage() : "ru");
            } else {
                getView().showInitializationError();
            }
        } else {
            try {
                // new URL throws for a string with no known protocol, which lands in the catch
                // below.
                URI playlistUri = new URL(playlistPath).toURI();
                if ("http".equals(playlistUri.getScheme()) || "https".equals(playlistUri.getScheme())) {
                    api = PlaylistClient.getCustomPlaylistApi().getPlaylistRX(AppPrefs.getInstance().getPlaylistPath());
                } else if ("file".equals(playlistUri.getScheme())) {
                    File playlistFile = new File(playlistUri.getPath());
                    if (AppUtils.isReadableFile(playlistFile)) {
                        applyPlaylistText(AppUtils.readStream(new FileInputStream(playlistFile)));
                    } else {
                        applyPlaylistText(null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                handleMissingPlaylist();
            }
        }
        return api;
    }

    /**
     * The default guide is used only when neither a custom guide nor a custom playlist is set. A
     * custom playlist without a guide path yields null, so no guide is fetched. The raw Observable
     * is returned unchecked.
     */
    private Observable<List<Epg>> buildEpgObservable() {
        final String epgPath = AppPrefs.getInstance().getEpgPath();
        final String playlistPath = AppPrefs.getInstance().getPlaylistPath();

        Observable api = null;
        if (epgPath == null && playlistPath == null) {
            EpgClient.EpgApiInterface service = EpgClient.getEpgApi();
            if (service != null) {
                api = service.getEpgRX(IPTVApplication.currentLocale != null ? IPTVApplication.currentLocale.getLanguage() : "ru");
            } else {
                getView().showError(R.string.error_cant_initialize);
            }
        } else if (epgPath != null) {
            api = EpgClient.getCustomEpgApi().getEpgRX(epgPath);
        }
        return api;
    }

    /**
     * Cancels both network loads.
     */
    private void unsubscribeAll() {
        unsubscribePlaylist();
        unsubscribeEpg();
    }

    private void unsubscribeEpg() {
        if (epgSubscription != null && !epgSubscription.isUnsubscribed()) {
            epgSubscription.unsubscribe();
        }
    }

    private void unsubscribePlaylist() {
        if (playlistSubscription != null && !playlistSubscription.isUnsubscribed()) {
            playlistSubscription.unsubscribe();
        }
    }

    /**
     * The request runs on the io scheduler and results arrive on the main thread. A null source
     * leaves epgSubscription holding the previous subscription.
     */
    private void subscribeEpg(Observable<List<Epg>> api) {
        if (api != null) {
            epgSubscription = api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Epg>>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            onEpgError(e);
                        }

                        @Override
                        public void onNext(List<Epg> epgs) {
                            epgErrorReported = false;
                            applyEpg(epgs);
                        }
                    });
        }
    }

    /**
     * Ignored when no view is attached. For HTTP errors from the default source, handleHttpError
     * decides what happens. For a custom source, the path and status code are logged when there is
     * an error body, and the cache is used. Other errors are logged only while crash reporting is
     * enabled; otherwise DeviceId.enableCrashReporting is called instead of logging. Either way
     * the cache is used.
     */
    private void onPlaylistError(Throwable e) {
        if (getView() != null) {
            getView().onPlaylistLoadFailed();
            String event = IPTVApplication.getContext().getResources().getString(R.string.event_cant_load_playlist);
            if (e instanceof HttpException) {
                Response<?> response = ((HttpException) e).response();
                if (AppPrefs.getInstance().getPlaylistPath() == null) {
                    handleHttpError(response, e);
                } else {
                    if (response.errorBody() != null) {
                        try {
                            AppUtils.logException(event, AppPrefs.getInstance().getPlaylistPath() + "\n" + response.code(), e);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    applyPlaylistText(null);
                }
            } else {
                if (DeviceId.isCrashReportingEnabled()) {
                    AppUtils.logException(event, AppPrefs.getInstance().getPlaylistPath(), e);
                } else {
                    DeviceId.enableCrashReporting();
                }
                applyPlaylistText(null);
            }
        }
    }

    /**
     * An empty result schedules a retry and keeps the old map. Otherwise the map is rebuilt.
     * Locked status and the favourite flag come from the preferences, and locked channels do not
     * get the favourite flag set here.
     */
    private void applyChannels(ArrayList<Channel> fetchedChannels) {
        if (fetchedChannels.isEmpty()) {
            scheduleRetry();
        } else {
            playlistLoaded = true;
            channelsByCategory.clear();
            for (Channel channel : fetchedChannels) {
                if (AppPrefs.getInstance().isLockedChannel(channel)) {
                    channelsByCategory.put(CATEGORY_LOCKED, channel);
                } else {
                    if (AppPrefs.getInstance().isFavoriteChannel(channel)) {
                        channel.setFavorite(true);
                    }
                    channelsByCategory.put(channel.getGroupTitle(), channel);
                }
            }
            refreshChannelList();
            preloadLogos(fetchedChannels);
            // Debounced save: several loads within 3 s produce one write, and the map is copied
            // only when the message fires.
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Each guide entry is attached to the first channel with the same id. A second channel sharing
     * that id gets nothing. The loops cost guide entries times channels.
     */
    private void applyEpg(List<Epg> epgs) {
        if (getView() != null) {
            for (Epg epg : epgs) {
                for (Channel channel : channelsByCategory.values()) {
                    if (channel.getChannelId() != null && channel.getChannelId() == epg.getChannelId()) {
                        channel.setEpg(epg);
                        break;
                    }
                }
            }
            getView().onEpgLoaded();
        }
    }

    /**
     * A 403 whose JSON body carries an error code is shown to the user. A 403 without a usable
     * code is handled as a missing playlist. Any other status is logged and chooseFallback decides
     * between the cache and a retry.
     */
    private void handleHttpError(Response<?> response, Throwable e) {
        String event = IPTVApplication.getContext().getResources().getString(R.string.event_cant_load_playlist);
        if (response.code() == 403) {
            if (response.errorBody() != null) {
                try {
                    ApiResponse feedback = new com.google.gson.Gson().fromJson(response.errorBody().string(), ApiResponse.class);
                    if (feedback != null && feedback.getErrorCode() != null) {
                        getView().showApiError(feedback.getErrorCode());
                    } else {
                        handleMissingPlaylist();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handleMissingPlaylist();
                    try {
                        AppUtils.logException(event, response.errorBody().string(), e);
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                        AppUtils.logException(event, response.body().toString(), e);
                    }
                }
            } else {
                handleMissingPlaylist();
            }
        } else {
            AppUtils.logException(event, String.valueOf(response.code()), e);
            chooseFallback();
        }
    }

    /**
     * Returns true as soon as one cached channel reports the stream type "default".
     */
    private boolean hasDefaultChannel(LinkedHashMultimap<String, Channel> cachedChannels) {
        boolean hasDefaultChannel = false;
        for (Channel channel : cachedChannels.values()) {
            if ("default".equals(channel.getStreamTypeOrDefault())) {
                hasDefaultChannel = true;
                break;
            }
        }
        return hasDefaultChannel;
    }

    /**
     * Only a custom guide failure is shown to the user. A default-guide 403 with an API error code
     * shows that error and returns without a retry. Any other HTTP failure retries after one hour
     * (3600000 ms) and logs at most once, and only for the default guide. Non-HTTP failures retry
     * after 10 s.
     */
    private void onEpgError(Throwable e) {
        if (getView() != null) {
            boolean usesDefaultEpg = AppPrefs.getInstance().getEpgPath() == null;
            if (!usesDefaultEpg) {
                getView().onEpgLoadFailed();
            }
            if (e instanceof HttpException) {
                Response<?> response = ((HttpException) e).response();
                if (usesDefaultEpg) {
                    if (response.code() == 403 && response.errorBody() != null) {
                        try {
                            ApiResponse feedback = new com.google.gson.Gson().fromJson(response.errorBody().string(), ApiResponse.class);
                            if (feedback != null && feedback.getErrorCode() != null) {
                                getView().showApiError(feedback.getErrorCode());
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            if (!epgErrorReported) {
                                if (response.errorBody() != null) {
                                    AppUtils.logException(IPTVApplication.getContext().getResources().getString(R.string.event_cant_load_epg), response.errorBody().string(), e);
                                } else {
                                    AppUtils.logException(IPTVApplication.getContext().getResources().getString(R.string.event_cant_load_epg), response.body().toString(), e);
                                }
                                epgErrorReported = true;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                handler.sendEmptyMessageDelayed(2, 3600000L);
            } else {
                handler.sendEmptyMessageDelayed(2, 10000);
                if (DeviceId.isCrashReportingEnabled() && !epgErrorReported) {
                    AppUtils.logException(IPTVApplication.getContext().getResources().getString(R.string.event_cant_load_epg), e);
                    epgErrorReported = true;
                }
            }
        }
    }

    /**
     * Carries user-set aspect ratios from the cached playlist onto the freshly parsed channels,
     * matched through Channel.equals. Channels absent from the cache keep the default mode.
     */
    private void restoreChannelStates(ArrayList<Channel> channels) {
        LinkedHashMultimap<String, Channel> cached = AppPrefs.getInstance().getPlaylist();
        if (cached != null && cached.size() > 0 && channels != null && !channels.isEmpty()) {
            for (Channel channel : cached.values()) {
                // indexOf uses equals and returns the first match, so this costs cached size times
                // list size.
                int foundIndex = channels.indexOf(channel);
                if (foundIndex != -1) {
                    channels.get(foundIndex).setAspectRatio(channel.getAspectRatio());
                }
            }
        }
    }

    /**
     * A null text means the source failed, so the cache is used. The guide is refreshed after
     * parsing even when the parse failed.
     */
    private void applyPlaylistText(String playlist) {
        if (playlist != null) {
            parsePlaylist(playlist);
            refreshEpg();
        } else {
            useCachedPlaylist();
        }
    }

    /**
     * Picasso fetch with no target only warms the image cache.
     */
    private void preloadLogos(ArrayList<Channel> channels) {
        for (Channel channel : channels) {
            if (channel.getLogo() != null) {
                Picasso.with(IPTVApplication.getContext().getApplicationContext()).load(channel.getLogo()).fetch();
            }
        }
    }

    /**
     * The try also covers applyChannels and its view updates, so any exception there is handled as
     * a missing playlist.
     */
    private void parsePlaylist(String playlist) {
        try {
            PlaylistParser parser = new PlaylistParser();
            PlaylistParser.ParseResult result = parser.parse(playlist);
            ArrayList<Channel> fetchedChannels = new ArrayList<>(Arrays.asList(result.getChannels()));
            restoreChannelStates(fetchedChannels);
            applyChannels(fetchedChannels);
        } catch (Exception e) {
            e.printStackTrace();
            handleMissingPlaylist();
        }
    }

    /**
     * Sorts in place, reading the preference on every call.
     */
    private void sortChannels(ArrayList<Channel> channels) {
        if (AppPrefs.getInstance().isAlphabeticalSort()) {
            Collections.sort(channels, Channel.ChannelComparators.byName);
        } else {
            Collections.sort(channels, Channel.ChannelComparators.bySortIndex);
        }
    }

    /**
     * Clears the saved last category if it is the one being removed. The view is told in every
     * case, null included.
     */
    private void removeCategory(String categoryName) {
        if (categoryName != null) {
            if (categoryName.equals(AppPrefs.getInstance().getLastCategory())) {
                AppPrefs.getInstance().setLastCategory(null);
            }
        }
        getView().removeCategory(categoryName);
    }

    /**
     * Title is computed before selectedChannel changes, so onChannelChanged fires only when
     * switching to a different channel.
     */
    private void selectChannel(Channel channel) {
        if (getView() != null) {
            getView().onPlaylistLoading();
            // Title is null for a null channel or the same channel, so onChannelChanged is skipped
            // in both cases.
            String title = channel != null && !channel.equals(getCurrentChannel()) ? channel.getName() : null;
            selectedChannel = channel;
            if (channel != null) {
                // Called after selectedChannel is set, so the view plays the new selection.
                getView().playCurrentChannel();

                // Cancels a reopen left pending by an earlier playback error.
                if (handler.hasMessages(3)) {
                    handler.removeMessages(3);
                }
                if (title != null) {
                    getView().onChannelChanged();
                }
                persistSelectedChannel();
            }
            // A null channel still reaches the view here, which is how lockChannel clears the
            // selection.
            getView().onChannelSelected(getCurrentChannel());
        }
    }

    /**
     * Locked status wins over the group title, and a channel with no group falls back to ALL.
     */
    private void openChannelCategory(Channel channel) {
        if (getLockedChannels().contains(channel)) {
            showCategory(CATEGORY_LOCKED);
        } else if (channel.getGroupTitle() != null) {
            showCategory(channel.getGroupTitle());
        } else {
            showCategory(CATEGORY_ALL);
        }
    }

    /**
     * Wraps around. Example: with 3 channels, index 2 gives index 0. A single-channel list, or a
     * channel that is not in the list, gives null.
     */
    private Channel nextChannelCyclic(Channel channel) {
        Channel next = null;
        if (channel != null && channels != null && !channels.isEmpty()) {
            int index = channels.indexOf(channel);
            if (index >= 0 && channels.size() > 1) {
                if (index + 1 == channels.size()) {
                    next = channels.get(0);
                } else {
                    next = channels.get(index + 1);
                }
            }
        }
        return next;
    }

    /**
     * Wraps around. Example: with 3 channels, index 0 gives index 2. A single-channel list gives
     * null.
     */
    private Channel previousChannelCyclic(Channel channel) {
        Channel prev = null;
        if (channel != null && channels != null && !channels.isEmpty()) {
            int index = channels.indexOf(channel);
            if (index >= 0) {
                if (index == 0 && channels.size() > 1) {
                    prev = channels.get(channels.size() - 1);
                } else if (index > 0) {
                    prev = channels.get(index - 1);
                }
            }
        }
        return prev;
    }

    /**
     * Does not wrap, so the last channel gives null. lockChannel uses this so that focus never
     * jumps back to the start.
     */
    private Channel nextChannel(Channel channel) {
        Channel next = null;
        if (channel != null && channels != null && !channels.isEmpty()) {
            int index = channels.indexOf(channel);
            if (index >= 0 && index + 1 != channels.size()) {
                next = channels.get(index + 1);
            }
        }
        return next;
    }

    /**
     * Does not wrap, so the first channel gives null.
     */
    private Channel previousChannel(Channel channel) {
        Channel prev = null;
        if (channel != null && channels != null && !channels.isEmpty()) {
            int index = channels.indexOf(channel);
            if (index > 0) {
                prev = channels.get(index - 1);
            }
        }
        return prev;
    }

    /**
     * Clears the selection, the current list, the map, the saved category and the saved playlist.
     * The source paths are left alone.
     */
    private void resetState() {
        selectedChannel = null;
        if (getChannels() != null) {
            channels.clear();
        }
        channelsByCategory.clear();
        AppPrefs.getInstance().setLastCategory(null);
        AppPrefs.getInstance().savePlaylist(null);
    }

    /**
     * For a file source the content is applied inside the build step, before any in-flight network
     * load is cancelled.
     */
    private void loadPlaylist() {
        Observable<ResponseBody> playlistApi = buildPlaylistObservable();

        unsubscribePlaylist();
        subscribePlaylist(playlistApi);
    }

    /**
     * Body text is read in onNext and ignored once the view is detached. A read failure falls back
     * to the cache.
     */
    private void subscribePlaylist(Observable<ResponseBody> api) {
        if (api != null) {
            playlistSubscription = api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ResponseBody>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            onPlaylistError(e);
                        }

                        @Override
                        public void onNext(ResponseBody response) {
                            if (getView() != null) {
                                try {
                                    applyPlaylistText(response.string());
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    applyPlaylistText(null);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The cache is used only if it contains at least one channel with the "default" stream type.
     * Otherwise it is handled as a missing playlist.
     */
    private void chooseFallback() {
        LinkedHashMultimap<String, Channel> cachedChannels = AppPrefs.getInstance().getPlaylist();
        boolean hasDefaultChannel = cachedChannels != null && !cachedChannels.isEmpty() &&
                hasDefaultChannel(cachedChannels);
        if (hasDefaultChannel) {
            useCachedPlaylist();
        } else {
            handleMissingPlaylist();
        }
    }

    /**
     * The map field becomes the object returned by getPlaylist. Locked and favourite placement is
     * taken as saved and is not checked again against the preferences. A null or empty cache is
     * handled as a missing playlist.
     */
    private void useCachedPlaylist() {
        LinkedHashMultimap<String, Channel> cachedChannels = AppPrefs.getInstance().getPlaylist();
        if (cachedChannels != null && cachedChannels.size() > 0) {
            if (AppPrefs.getInstance().getPlaylistPath() != null) {
                Log.e(getClass().getSimpleName(), "Failed to load playlist from " + AppPrefs.getInstance().getPlaylistPath() + ". Loaded cached one.");
            }
            playlistLoaded = true;
            channelsByCategory.clear();
            channelsByCategory = cachedChannels;
            refreshChannelList();
            preloadLogos(getChannels());
            refreshEpg();
        } else {
            handleMissingPlaylist();
        }
    }

    /**
     * Only an unreadable local file stops retrying and shows the empty state. Any other cause,
     * including a malformed path, retries in 10 s.
     */
    private void handleMissingPlaylist() {
        if (getView() != null) {
            getView().onPlaylistLoading();
        }
        boolean missingFile = false;
        String playlistPath = AppPrefs.getInstance().getPlaylistPath();
        if (playlistPath != null) {
            try {
                URI playlistUri = new URL(playlistPath).toURI();
                if ("file".equals(playlistUri.getScheme())) {
                    missingFile = !AppUtils.isReadableFile(new File(playlistUri.getPath()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (missingFile) {
            showEmptyPlaylist();
        } else {
            scheduleRetry();
        }
    }

    /**
     * Rebuilds the categories first, so restoreSelection can show one of them.
     */
    private void refreshChannelList() {
        rebuildCategoryList();
        restoreSelection();
    }

    /**
     * Order: ALL (only when some channel is unlocked), then FAVORITES when there is one, then
     * group names in descending compareTo order, with LOCKED last. Example: groups Music, News,
     * Sports and locked give ALL, Sports, News, Music, LOCKED. The null group gets no entry, but
     * its channels still appear under ALL.
     */
    private void rebuildCategoryList() {
        ArrayList<CharSequence> categories = new ArrayList<>();
        ArrayList<String> source = new ArrayList<>();
        if (!channelsByCategory.values().isEmpty() && channelsByCategory.values().size() != getLockedChannels().size()) {
            categories.add(CATEGORY_ALL);
        }
        if (!getFavoriteChannels().isEmpty()) {
            categories.add(CATEGORY_FAVORITES);
        }
        Set<String> categoryNames = channelsByCategory.keySet();
        if (categoryNames != null) {
            for (String category : categoryNames) {
                if (category != null) {
                    source.add(category);
                }
            }
        }
        boolean hasLockedCategory = source.remove(CATEGORY_LOCKED);
        Collections.sort(source, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        });
        if (hasLockedCategory) {
            source.add(CATEGORY_LOCKED);
        }
        categories.addAll(source);
        getView().showCategories(categories);
    }

    /**
     * Cancels the pending retry and schedules none, so loading stops until the source changes or a
     * reload is requested.
     */
    private void showEmptyPlaylist() {
        getView().onPlaylistFileMissing();
        playlistLoaded = false;
        handler.removeMessages(1);
    }

    /**
     * Replaces any pending retry with one 10 s later.
     */
    private void scheduleRetry() {
        getView().onPlaylistLoadFailed();
        playlistLoaded = false;
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    /**
     * The id is stored when present, and the URL is stored only when there is no id.
     */
    private void persistSelectedChannel() {
        if (getCurrentChannel() != null) {
            if (getCurrentChannel().getChannelId() != null) {
                AppPrefs.getInstance().setChannelId(getCurrentChannel().getChannelId());
            } else {
                AppPrefs.getInstance().setChannelUrl(getCurrentChannel().getUrl());
            }
        }
    }

    /**
     * A changed mode is kept with the channel and persisted through the same 3-second debounced
     * save used after loading.
     */
    public void setAspectRatio(int mode) {
        int oldMode = getCurrentChannel().getAspectRatio();
        getCurrentChannel().setAspectRatio(mode);
        if (oldMode != mode) {
            // The view is notified only when the mode actually changed. A current channel must
            // exist.
            getView().showAspectRatio(mode);
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * A click on the selected channel just hides the menu, unless it is locked and the PIN is not
     * verified, in which case the password is requested again.
     */
    public void onChannelClicked(Channel channel) {
        boolean lockedChannel = getLockedChannels().contains(channel);
        boolean sameChannelSelected = getCurrentChannel() != null && getCurrentChannel().equals(channel);

        saveLastCategory();
        if (getCurrentChannel() != null && sameChannelSelected && (!lockedChannel || AppPrefs.getInstance().isPinVerified())) {
            getView().hideChannelMenu();
        } else {
            openChannel(channel, 0);
        }
    }

    /**
     * An action of zero switches channel. Any other value asks for the password before that action
     * on the given channel. Any pending reopen is cancelled first in both cases.
     */
    public void openChannel(Channel channel, int action) {
        handler.removeMessages(3);
        boolean lockedChannel = getLockedChannels().contains(channel);
        if (action == 0) {
            // The selection is saved and shown before the password is asked for. Playback waits
            // for onChannelAction with action 0, where selectChannel sees the same channel and
            // skips onChannelChanged.
            if (lockedChannel && !AppPrefs.getInstance().isPinVerified()) {
                selectedChannel = channel;
                persistSelectedChannel();

                saveLastCategory();
                getView().onPlaylistLoading();
                getView().onChannelSelected(channel);
                getView().onChannelChanged();
                getView().onLockedChannelSelected();
                getView().requestPassword(channel, action);
            } else {
                selectChannel(channel);
            }
        } else {
            getView().requestPassword(channel, action);
        }
    }

    /**
     * ALL and FAVORITES are matched ignoring case, while group lookup is exact. An unknown name
     * yields an empty list, because Guava's get is never null. The group set is copied so sorting
     * leaves the map alone.
     */
    public void selectCategory(String category) {
        if (category.equalsIgnoreCase(CATEGORY_ALL)) {
            channels = collectUnlockedChannels();
        } else if (category.equalsIgnoreCase(CATEGORY_FAVORITES)) {
            channels = getFavoriteChannels();
        } else {
            Set<Channel> newItems = channelsByCategory.get(category);
            channels = new ArrayList<>(newItems.size());
            channels.addAll(newItems);
        }
        if (channels != null && !channels.isEmpty()) {
            sortChannels(channels);
        }
        currentCategory = category;
        getView().showChannelList(getChannels());
    }

    /**
     * A playlist change clears all channel state and the saved playlist. The view gets
     * showSourcesReset when both sources are cleared and showSourcesUpdated otherwise, and either
     * change triggers a full reload.
     */
    public void updateSources(String playlist, String epg) {
        boolean playlistChanged = !AppUtils.equalsNullSafe(AppPrefs.getInstance().getPlaylistPath(), playlist);
        if (playlistChanged) {
            resetState();
            AppPrefs.getInstance().setPlaylistPath(playlist);
            if (playlist != null) {
                // The analytics event is sent only for a non-null new playlist, together with the
                // stored username.
                Answers.getInstance().logCustom(new CustomEvent(IPTVApplication.getContext().getResources().getString(R.string.event_playlist_url))
                        .putCustomAttribute(IPTVApplication.getContext().getResources().getString(R.string.event_playlist_url), playlist)
                        .putCustomAttribute(IPTVApplication.getContext().getResources().getString(R.string.event_u), AppPrefs.getInstance().getUsername()));
            }
        }
        boolean epgChanged = !AppUtils.equalsNullSafe(AppPrefs.getInstance().getEpgPath(), epg);
        if (epgChanged) {
            AppPrefs.getInstance().setEpgPath(epg);
            if (epg != null) {
                Answers.getInstance().logCustom(new CustomEvent(IPTVApplication.getContext().getString(R.string.event_e))
                        .putCustomAttribute(IPTVApplication.getContext().getResources().getString(R.string.event_e), epg)
                        .putCustomAttribute(IPTVApplication.getContext().getResources().getString(R.string.event_u), AppPrefs.getInstance().getUsername()));
            }
        }
        if (playlistChanged || epgChanged) {
            if (playlist == null && epg == null) {
                getView().showSourcesReset();
            } else {
                getView().showSourcesUpdated();
            }
            reloadPlaylist();
        }
    }

    @Override
    public void detachView() {
        // Also drops the pending debounced save and the daily refresh. A save thread that has
        // already started keeps running.
        super.detachView();
        unsubscribeAll();
        handler.removeCallbacksAndMessages(null);
    }

    public void onChannelOptionsRequested(Channel channel) {
        // The view gets the locked state to choose which options to offer.
        boolean locked = getLockedChannels().contains(channel);
        getView().showChannelOptions(channel, locked);
    }

    /**
     * Action 0 marks the PIN as verified without checking anything here, then plays the channel.
     * Action 1 toggles the lock. Other values are ignored.
     */
    public void onChannelAction(Channel channel, int action) {
        if (action == 0) {
            AppPrefs.getInstance().setPinVerified(true);
            getView().onPinVerified();
            selectChannel(channel);
        } else if (action == 1) {
            if (!getLockedChannels().contains(channel)) {
                lockChannel(channel);
            } else {
                unlockChannel(channel);
            }
        }
    }

    public void showCategory(String category) {
        // The view's category is set before the list is rebuilt.
        getView().setCurrentCategory(category);
        selectCategory(category);
    }

    public void addFavorite(Channel channel) {
        channel.setFavorite(true);
        AppPrefs.getInstance().addFavorite(channel);
        getView().onFavoriteAdded(channel);
        // A locked channel is left out of getFavoriteChannels. So favouriting it when no other
        // favourite exists gives size 0, and no category is added.
        if (getFavoriteChannels().size() == 1) {
            getView().addCategory(CATEGORY_FAVORITES);
        }
        if (CATEGORY_FAVORITES.equals(currentCategory)) {
            getView().showChannelList(getFavoriteChannels());
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void scheduleDailyRefresh() {
        handler.sendEmptyMessageDelayed(4, 86400000L);
    }

    public void removeFavorite(Channel channel) {
        channel.setFavorite(false);
        AppPrefs.getInstance().removeFavorite(channel);
        getView().onFavoriteRemoved(channel);
        // While favourites are on screen, the row is removed, and if it was the selected channel
        // the screen moves to ALL without changing the selection. Here the category is not removed
        // even when it becomes empty.
        if (CATEGORY_FAVORITES.equals(currentCategory)) {
            getView().onChannelRemoved(channel);
            if (channel.equals(selectedChannel)) {
                showCategory(CATEGORY_ALL);
            }
        } else {
            ArrayList<Channel> favorites = getFavoriteChannels();
            if (favorites == null || favorites.isEmpty() || favorites.get(0) == null) {
                removeCategory(CATEGORY_FAVORITES);
            }
        }
    }

    public void selectPrevious() {
        // Wraps, so at the first channel it goes to the last one. It does nothing when there is no
        // other channel.
        Channel channel = previousChannelCyclic(getCurrentChannel());
        if (channel != null) {
            openChannel(channel, 0);
        }
    }

    /**
     * Order matters. The channel leaves its group before the locked emptiness check, so LOCKED is
     * added to the view only for the first locked channel. If the selection is locked, focus moves
     * to the previous channel in the current list, then the next one, then none.
     */
    public void lockChannel(Channel channel) {
        AppPrefs.getInstance().addLocked(channel);
        channelsByCategory.remove(channel.getGroupTitle(), channel);
        if (getLockedChannels().isEmpty()) {
            getView().addCategory(CATEGORY_LOCKED);
        }

        channelsByCategory.put(CATEGORY_LOCKED, channel);
        if (channel.equals(getCurrentChannel())) {
            Channel prev = previousChannel(getCurrentChannel());
            if (prev != null) {
                getView().onChannelLocked(channel);
                openChannel(prev, 0);
            } else {
                Channel next = nextChannel(getCurrentChannel());
                if (next != null) {
                    getView().onChannelLocked(channel);
                    openChannel(next, 0);
                } else {
                    getView().onChannelLocked(channel);
                    selectChannel(null);
                }
            }
        } else {
            getView().onChannelLocked(channel);
        }

        // If the group became empty its category is removed. When only LOCKED remains, ALL and
        // FAVORITES are removed too.
        if (!channelsByCategory.keySet().contains(channel.getGroupTitle())) {
            removeCategory(channel.getGroupTitle());
            if (channelsByCategory.keySet().size() == 1 && channelsByCategory.keySet().contains(CATEGORY_LOCKED)) {
                removeCategory(CATEGORY_ALL);
                removeCategory(CATEGORY_FAVORITES);
            }
        }

        if (getFavoriteChannels().isEmpty()) {
            removeCategory(CATEGORY_FAVORITES);
        }
    }

    public void selectNext() {
        // Wraps past the end of the current list.
        Channel channel = nextChannelCyclic(getCurrentChannel());
        if (channel != null) {
            openChannel(channel, 0);
        }
    }

    /**
     * The emptiness checks run before the channel is put back, so an empty result means that
     * category is about to reappear. Example: with no unlocked channels left, ALL is added. If the
     * channel is selected, the first channel of the current list is chosen, or the selection is
     * cleared when that list is empty.
     */
    public void unlockChannel(Channel channel) {
        AppPrefs.getInstance().removeLocked(channel);
        channelsByCategory.remove(CATEGORY_LOCKED, channel);
        if (collectUnlockedChannels().isEmpty()) {
            getView().addCategory(CATEGORY_ALL);
        }
        if (channel.isFavorite() && getFavoriteChannels().isEmpty()) {
            getView().addCategory(CATEGORY_FAVORITES);
        }
        if (channelsByCategory.get(channel.getGroupTitle()).isEmpty()) {
            getView().addCategory(channel.getGroupTitle());
        }
        getView().onChannelUnlocked(channel);
        channelsByCategory.put(channel.getGroupTitle(), channel);
        if (channel.equals(getCurrentChannel())) {
            if (channels != null && !channels.isEmpty()) {
                selectFirstChannel();
            } else {
                selectedChannel = null;
            }
        }
    }

    public Channel getCurrentChannel() {
        return selectedChannel;
    }

    public void reloadPlaylist() {
        // Cancels the pending retry before loading, so two loads are not queued.
        getView().onPlaylistLoading();
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        loadPlaylist();
    }

    public void refreshEpg() {
        // Cancels only the guide retry. The daily message 4 keeps its own schedule.
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        fetchEpg();
    }

    public void resetSources() {
        // Clears state, clears both source paths and the saved channel URL, then reloads from the
        // default source.
        resetState();
        AppPrefs.getInstance().setPlaylistPath(null);
        AppPrefs.getInstance().setChannelUrl(null);
        AppPrefs.getInstance().setEpgPath(null);
        getView().showSourcesReset();
        selectedChannel = null;
        reloadPlaylist();
    }

    /**
     * Favorites are the channels marked favorite that are not locked. The favorite count from the
     * preferences only sizes the list.
     */
    public ArrayList<Channel> getFavoriteChannels() {
        ArrayList<Channel> result = new ArrayList<>(AppPrefs.getInstance().getFavoriteCount());
        Collection<Channel> lockedChannels = getLockedChannels();
        for (Channel channel : channelsByCategory.values()) {
            // The locked view is checked here because applyChannels may leave a flag set on a
            // channel that was locked later.
            if (channel.isFavorite() && !lockedChannels.contains(channel)) {
                result.add(channel);
            }
        }

        return result;
    }

    public void applySortOrder() {
        // isSortUnchanged is evaluated last, so with one channel or none the field is not synced.
        if (channels != null && channels.size() > 1 && !isSortUnchanged()) {
            sortChannels(channels);
            getView().onChannelsSorted();
        }
    }

    /**
     * With an empty current list, the first sorted unlocked channel is opened under ALL; failing
     * that, the first locked channel under LOCKED; failing that, nothing. Otherwise the list is
     * already sorted by selectCategory, a category is shown only if none is set, and the first
     * item is opened.
     */
    public void selectFirstChannel() {
        if (getChannels() == null || getChannels().isEmpty()) {
            ArrayList<Channel> unlockedChannels = collectUnlockedChannels();
            if (unlockedChannels == null || unlockedChannels.isEmpty()) {
                Collection<Channel> lockedChannel = getLockedChannels();
                ArrayList<Channel> lockedChannelsList = new ArrayList<>(lockedChannel.size());
                lockedChannelsList.addAll(lockedChannel);
                if (!lockedChannelsList.isEmpty()) {
                    sortChannels(lockedChannelsList);
                    showCategory(CATEGORY_LOCKED);
                    openChannel(lockedChannelsList.get(0), 0);
                }
            } else {
                sortChannels(unlockedChannels);
                showCategory(CATEGORY_ALL);
                openChannel(unlockedChannels.get(0), 0);
            }
        } else {
            if (currentCategory == null) {
                if (getLockedChannels().contains(getChannels().get(0))) {
                    showCategory(CATEGORY_LOCKED);
                } else {
                    showCategory(CATEGORY_ALL);
                }
            }
            openChannel(getChannels().get(0), 0);
        }
        saveLastCategory();
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void onPlaybackError() {
        // Repeated errors do not stack, since only one reopen 5 s later is kept. selectChannel
        // cancels it.
        getView().onChannelError();
        if (!handler.hasMessages(3)) {
            handler.sendEmptyMessageDelayed(3, 5000);
        }
    }

    public String getCategory() {
        // Stays null until some category is selected.
        return currentCategory;
    }
}
