/*
 * Callbacks through which failures reach the screen, as a numeric code, an optional API error code
 * or a message id.
 */
package com.lorranix.ngplayer;

public interface ErrorView {
    /**
     * SessionPresenter sends HTTP status codes, negative codes or 0 through this, and the API's
     * error codes (null when absent) through showApiError.
     */
    void showErrorCode(int code);
    void showApiError(Integer errorCode);
    void showError(int messageId);
}
