/*
 * Declares, inside a holder interface, the listener contract through which events reach a view.
 * The events cover channel selection, locking and removal, favorites, categories and channel
 * lists, aspect-ratio mode, guide and playlist loading with their failures, playback start and
 * stop, PIN results and source updates. Every method returns void, so nothing flows back to the
 * caller, and the order of calls is left to whoever invokes them. requestPassword passes an int
 * action chosen by its caller.
 */
package com.lorranix.ngplayer.player;

import com.lorranix.ngplayer.ErrorView;
import com.lorranix.ngplayer.model.Channel;

import java.util.ArrayList;

public interface PlayerCallbacks {
    /**
     * Extends ErrorView, so an implementation must also provide every method declared
     * there, as well as the channel, playlist, guide and UI callbacks below.
     */
    interface PlayerListener extends ErrorView {
        void onChannelSelected(Channel channel);

        void requestPassword(Channel channel, int action);

        void showChannelOptions(Channel channel, boolean locked);

        void setCurrentCategory(String category);

        void showCategories(ArrayList<CharSequence> categories);

        void onFavoriteAdded(Channel channel);

        void addCategory(String category);

        void showChannelList(ArrayList<Channel> channelList);

        void showAspectRatio(int mode);

        void onFavoriteRemoved(Channel channel);

        void removeCategory(String category);

        void onChannelRemoved(Channel channel);

        void onChannelUnlocked(Channel channel);

        void onEpgLoaded();

        void onChannelLocked(Channel channel);

        void onPlaylistLoading();

        void onChannelsSorted();

        void showInitializationError();

        void onPlaylistLoadFailed();

        void onPlaylistFileMissing();

        void onEpgLoadFailed();

        void onChannelChanged();

        void playCurrentChannel();

        void stopPlayback();

        void hideChannelMenu();

        void onChannelError();

        void onPinVerified();

        void onLockedChannelSelected();

        void showSourcesUpdated();

        void showSourcesReset();
    }
}
