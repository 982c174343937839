package com.lorranix.ngplayer;

public interface PlaybackListener {
    /**
     * SessionPresenter sends HTTP status codes, negative codes or 0 through this, and the API's
     * error codes (null when absent) through onCountChangedObject.
     */
    void onCountChanged(int count);
    void onCountChangedObject(Integer count);
    void onCountReset(int count);
}
