package com.lorranix.ngplayer.presenter;

import com.lorranix.ngplayer.PlaybackListener;
import com.lorranix.ngplayer.model.MessageResponse;

public interface SessionContract {
    /**
     * View driven by SessionPresenter; status codes arrive through the inherited onCountChanged,
     * the API's error codes through onCountChangedObject.
     */
    interface ContentView extends PlaybackListener {
        void showLoginScreen();
        void showMessages(MessageResponse messages);

        void showNetworkError();

        void refreshMessages();

        void showLoading();
        void hideLoading();
    }
}
