package com.lorranix.ngplayer.player;

import com.lorranix.ngplayer.PlaybackListener;
import com.lorranix.ngplayer.model.Channel;

import java.util.ArrayList;

/**
 * Contract the player uses to report back to its host. Every event is delivered through the single
 * nested PlayerListener.
 */
public interface PlayerCallbacks {
    /**
     * Extends PlaybackListener, so an implementation must also provide every method declared
     * there, as well as the channel, playback, volume and UI callbacks below.
     */
    interface PlayerListener extends PlaybackListener {
        void onChannelSelected(Channel channel);

        void onChannelPositionChanged(Channel channel, int direction);

        void onChannelLockChanged(Channel channel, boolean isLocked);

        void showMessage(String message);

        void showTrackNames(ArrayList<CharSequence> trackNames);

        void onChannelFavoriteChanged(Channel channel);

        void showStatus(String status);

        void showChannelList(ArrayList<Channel> channelList);

        void setVolume(int value);

        void onChannelUnlocked(Channel channel);

        void showTitle(String title);

        void onChannelRemoved(Channel channel);

        void onChannelAdded(Channel channel);

        void onPlaybackFinished();

        void onChannelLoadStarted(Channel channel);

        void onPlaybackPaused();

        void onPlaybackStarted();

        void onPlaybackResumed();

        void onBufferingStarted();

        void hideControls();

        void showControls();

        void onPlayerReady();

        void onFullscreenToggled();

        void onFullscreenEntered();

        void onVolumeUp();

        void onVolumeDown();

        void onMuteToggled();

        void onSeekForward();

        void onSeekBack();

        void onRetry();
    }
}
