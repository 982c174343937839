package com.lorranix.ngplayer.ui.view.media;

import android.view.View;

import e.a.a.a.b.c_2;

/**
 * View that displays video output of a player.
 */
public interface VideoPlayerView {

    /**
     * Callback for clients to be notified of changes of the surface.
     */
    public interface SurfaceCallback {
        /**
         * @param surface The surface that was created.
         */
        void onSurfaceCreated(PlayerSurface surface);

        /**
         * @param surface The surface that was changed.
         * @param width   new width of the surface
         * @param height  new height of the surface
         */
        void onSurfaceChanged(PlayerSurface surface, int width, int height);

        /**
         * @param surface The surface whose size changed.
         * @param width   new width of the surface
         * @param height  new height of the surface
         * @param sar     new sar of the surface
         */
        void onSurfaceSizeChanged(PlayerSurface surface, int width, int height, int sar);
    }

    /**
     * Surface given to SurfaceCallback methods. attachPlayer takes a c_2 player.
     */
    public interface PlayerSurface {
        /**
         * Attaches the given player to this surface.
         *
         * @param player The player to attach.
         */
        void attachPlayer(c_2 player);

        /**
         * Returns the owning VideoPlayerView, not the c_2 passed to attachPlayer.
         */
        VideoPlayerView getPlayer();
    }

    /**
     * Adds a surface callback.
     */
    void addCallback(SurfaceCallback callback);

    /**
     * Removes a previously-added callback.
     */
    void removeCallback(SurfaceCallback callback);

    boolean isReady();

    /**
     * The video's own pixel size, kept separate from the visible area set through setDisplaySize.
     */
    void setVideoSize(int videoWidth, int videoHeight);

    void setDisplaySize(int visibleWidth, int visibleHeight);

    /**
     * Rotation is given in degrees.
     */
    void setVideoRotation(int degrees);

    /**
     * @return The view to be used for displaying video output.
     */
    View getView();
}
