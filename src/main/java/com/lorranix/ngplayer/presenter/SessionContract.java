package com.lorranix.ngplayer.presenter;

import com.lorranix.ngplayer.ErrorView;
import com.lorranix.ngplayer.model.MessageResponse;

public interface SessionContract {
    /**
     * View driven by SessionPresenter; status codes arrive through the inherited showErrorCode,
     * the API's error codes through showApiError.
     */
    interface ContentView extends ErrorView {
        void onLoggedIn();
        void showMessages(MessageResponse messages);

        void showNetworkError();

        void closeApp();

        void showLoading();
        void hideLoading();
    }
}
