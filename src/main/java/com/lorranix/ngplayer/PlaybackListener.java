package com.lorranix.ngplayer;

public interface PlaybackListener {
    /**
     * SessionPresenter sends HTTP status codes, API error codes, negative codes or 0 through this.
     */
    void onCountChanged(int count);
    void onCountChangedObject(Integer count);
    void onCountReset(int count);
}
