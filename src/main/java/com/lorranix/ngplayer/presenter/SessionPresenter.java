/*
 * Drives the login flow for a SessionContract.ContentView. startSession registers when no username
 * is stored and otherwise authenticates. Registration builds an uppercase language and region list
 * on an io thread, sends it with device details, stores the returned username, then authenticates.
 * Successful authentication, or a failure tolerated because the session flag is set, ends in
 * onSessionReady. Each Rx request is cancelled before it is replaced, and detachView cancels all
 * of them with the handler's pending messages. After startRefreshTimer, the main-thread handler
 * fetches messages at once and then hourly.
 */
package com.lorranix.ngplayer.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.ResponseBody;

import com.google.gson.JsonSyntaxException;
import com.lorranix.ngplayer.BasePresenter;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.exception.MessageException;
import com.lorranix.ngplayer.model.ApiResponse;
import com.lorranix.ngplayer.model.MessageResponse;
import com.lorranix.ngplayer.model.UrlList;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.AppUtils;
import com.lorranix.ngplayer.util.DeviceId;
import com.lorranix.ngplayer.rest.AuthClient;
import com.lorranix.ngplayer.rest.MessageClient;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

public class SessionPresenter extends BasePresenter<SessionContract.ContentView>{


    /**
     * One subscription per request kind. Each start method unsubscribes the previous one before
     * storing the new one, so only the latest result reaches the handlers.
     */
    private Subscription authSubscription;
    private Subscription registerSubscription;
    private Subscription fetchSubscription;
    /**
     * Never reset to false once startRefreshTimer sets it.
     */
    private boolean timerStarted;
    /**
     * Counts loadLocalesAndRegister calls since the last onSessionReady, which sets it back to 0.
     */
    private int retryCount;
    /**
     * Bound to the main looper, so fetchMessages runs on the UI thread. Message 10 is the only
     * code acted on, and it reposts itself, so one start gives an hourly loop until detachView
     * removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    fetchMessages();
                    // 1000 * 60 * 60 ms = 3,600,000 ms, one hour.
                    handler.sendEmptyMessageDelayed(10, 1000 * 60 * 60);
                    break;
            }
            // Every message is reported as handled, including codes other than 10.
            return true;
        }
    });

    private void handleRegisterResult(ApiResponse apiResponse) {
        if (getView() != null) {
            // The success message is the new username. It is stored before authenticate because
            // authenticate reads it and would otherwise go back to registration.
            if (apiResponse.isSuccess()) {
                AppPrefs.getInstance().setUsername(apiResponse.getSuccessMessage());
                authenticate();
            } else {
                getView().showApiError(apiResponse.getErrorCode());
            }
        }
    }

    private void register(UrlList urlList) {
        AuthClient.RegisterApiInterface registerApi = AuthClient.getRegisterApi();
        // Cancelling first keeps a slower earlier registration from calling handleRegisterResult
        // after this one.
        cancelRegister();
        // The request runs on the io scheduler, and its result is observed on the main thread,
        // where the view is touched.
        registerSubscription = registerApi.getUNRX(urlList.getName(), urlList.getUrls(),
                DeviceId.getDeviceModel(), String.valueOf(DeviceId.getAppVersionCode(IPTVApplication.getContext())),
                DeviceId.getFirmwareVersion())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {
                        onRegisterError(e);
                    }
                    @Override
                    public void onNext(ApiResponse apiResponse) {
                        onResult(apiResponse);
                    }

                    public void onResult(ApiResponse r) {
                        handleRegisterResult(r);
                    }
                });
    }

    /**
     * HTTP failures log the response and show the HTTP status itself. For example, a 500 response
     * shows 500. Any other throwable goes through reportError with -5.
     */
    private void onRegisterError(Throwable t) {
        if (getView() != null) {
            getView().hideLoading();
            String log = IPTVApplication.getContext().getResources().getString(R.string.event_cant_reg);
            if (t instanceof HttpException) {
                Response response = ((HttpException) t).response();
                logHttpError(t, log, response);

                getView().showErrorCode(response.code());
            } else {
                reportError(t, -5, log);
            }
        }
    }

    /**
     * With a network, a JsonSyntaxException gives -3 and anything else networkError, and both are
     * logged. Without one the view gets 0 and nothing is logged. getView() is not checked here,
     * so callers must.
     */
    private void reportError(Throwable t, int networkError, String log) {
        if (DeviceId.isNetworkConnected()) {
            if ((t instanceof JsonSyntaxException)) {
                getView().showErrorCode(-3);
                AppUtils.logException(log, String.valueOf(-3), t);
            } else {
                getView().showErrorCode(networkError);
                AppUtils.logException(log, String.valueOf(networkError), t);
            }
        } else {
            getView().showErrorCode(0);
        }
    }

    /**
     * Logs the raw error body when one exists; otherwise it logs the status code and the success
     * body, joined by a newline. Exceptions while reading are only printed, so the caller still
     * goes on to its other steps.
     */
    private void logHttpError(Throwable t, String log, Response response) {
        if (response.errorBody() != null) {
            try {
                AppUtils.logException(log, response.errorBody().string(), t);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else {
            try {
                AppUtils.logException(log, Integer.toString(response.code()) + "\n" + response.body().toString(), t);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Packs the device name and the locale codes into a UrlList. For example, language "en" and
     * region "us" give urls EN then US.
     */
    private void registerWithList(ArrayList<String> locales) {
        String name = DeviceId.getDeviceName();
        UrlList urlList = new UrlList();
        urlList.setName(name);
        for (String url : locales) {
            urlList.addUrl(url);
        }
        register(urlList);
    }

    /**
     * A 403, or a session never marked active, gives -6. The view is not null-checked here, which
     * relies on onAuthError having checked it.
     */
    private void handleAuthFailure(Response response) {
        if ((response.code() == 403) || !AppPrefs.getInstance().isSessionActive()) {
            getView().showErrorCode(-6);
        } else {
            onSessionReady(); // in case of non 403 error - let's trust stored token
        }
    }

    private void handleAuthResult(ApiResponse apiResponse) {
        // On success, markLoggedIn sets the session flag before onSessionReady. On failure the
        // view only gets the API error code.
        if (apiResponse.isSuccess()) {
            markLoggedIn(); // persistent session mark
        } else{
            if (getView() != null) {
                getView().showApiError(apiResponse.getErrorCode());
            }
        }
    }

    /**
     * Loading is hidden before any branch runs. An HTTP failure is decided by handleAuthFailure
     * and then logged. Any other failure proceeds quietly when the session flag is set; otherwise
     * reportError shows -3, -6 or 0.
     */
    private void onAuthError(Throwable t) {
        if (getView() != null) {
            getView().hideLoading();
            String log = IPTVApplication.getContext().getResources().getString(R.string.event_cant_auth);
            if (t instanceof HttpException) {
                Response response = ((HttpException) t).response();
                handleAuthFailure(response);
                logHttpError(t, log, response);
            } else {
                if (AppPrefs.getInstance().isSessionActive()) { // in case of non-HTTP errors - let's trust stored token
                    onSessionReady();
                    // The session proceeds, so the failure is only logged: -3 for
                    // JsonSyntaxException, -6 otherwise. No code reaches the view.
                    if (DeviceId.isNetworkConnected()) {
                        if ((t instanceof JsonSyntaxException)) {
                            AppUtils.logException(log, String.valueOf(-3), t);
                        } else {
                            AppUtils.logException(log, String.valueOf(-6), t);
                        }
                    }
                } else {
                    reportError(t, -6, log);
                }
            }
        }
    }

    /**
     * -4 with a network, else 0. The view is not null-checked.
     */
    private void handleFetchError() {
        if (DeviceId.isNetworkConnected()) {
            getView().showErrorCode(-4);
        } else {
            getView().showErrorCode(0);
        }
    }

    private void markLoggedIn() {
        // This flag is what handleAuthFailure and onAuthError later read to decide whether a
        // failed authentication may still proceed.
        AppPrefs.getInstance().setSessionActive(true);
        onSessionReady();
    }

    private ArrayList<String> buildLocaleList() {
        // Language is added before region, each uppercased and only when non-null. If both are
        // null the list is empty, and loadLocalesAndRegister treats that as an error.
        String regionCode = DeviceId.getRegionCode();
        String langCode = DeviceId.getLanguageCode();
        ArrayList<String> locales  = new ArrayList<>();
        if (langCode != null) {
            locales.add(langCode.toUpperCase());
        }
        if (regionCode != null) {
            locales.add(regionCode.toUpperCase());
        }
        return locales;
    }

    /**
     * Covers only the three Rx requests. Retrofit calls from fetchMessages and setMessageSeen are
     * not tracked; their callbacks check getView instead.
     */
    private void cancelAll() {
        cancelFetch();
        cancelRegister();
        cancelAuth();
    }

    private void cancelAuth() {
        // After unsubscribe the subscriber receives no further onNext or onError, so a cancelled
        // request never reaches the handlers.
        if (authSubscription != null) {
            if (!authSubscription.isUnsubscribed()) {
                authSubscription.unsubscribe();
            }
        }
    }

    private void cancelRegister() {
        if (registerSubscription != null) {
            if (!registerSubscription.isUnsubscribed()) {
                registerSubscription.unsubscribe();
            }
        }
    }

    private void cancelFetch() {
        if (fetchSubscription != null) {
            if (!fetchSubscription.isUnsubscribed()) {
                fetchSubscription.unsubscribe();
            }
        }
    }


    /**
     * When closeAfterwards is set, the view closes the app whether the call succeeded or failed.
     * Nothing is sent if the API is null.
     */
    public void setMessageSeen(int id, final boolean closeAfterwards) {

        MessageClient.MessageSeenApiInterface messageSeenApi = MessageClient.getMessageSeenApi();
        if (messageSeenApi != null) {
            messageSeenApi.setMessageSeen(id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (getView() != null){
                        if (closeAfterwards) getView().closeApp();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (getView() != null){
                        if (closeAfterwards) getView().closeApp();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Pending messages are removed first so the hourly fetch stops, then the requests are
        // cancelled, then the view reference is dropped.
        handler.removeCallbacksAndMessages(null);
        cancelAll();
        super.detachView();
    }


    public void startRefreshTimer() {
        // Once set, onSessionReady no longer calls onLoggedIn.
        timerStarted = true;
        // Message 10 with no delay triggers the first fetch immediately, and the handler schedules
        // the rest.
        handler.sendEmptyMessage(10);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void startSession() {
        // A stored username means registration has already succeeded, so only authentication is
        // needed.
        if (AppPrefs.getInstance().getUsername() == null) {
            loadLocalesAndRegister();
        } else {
            authenticate();
        }
    }

    public void loadLocalesAndRegister() {
        // For example, two calls that fail and then a third give 3, because only onSessionReady
        // resets it.
        retryCount++;
        // The view is dereferenced directly, so it must be attached.
        getView().hideLoading();
        getView().showLoading();
        cancelFetch();
        // A non-empty list goes to registerWithList on the main thread. An empty list raises a
        // MessageException instead.
        fetchSubscription = Observable.create(new Observable.OnSubscribe<ArrayList<String>>() {
            @Override
            public void call(Subscriber<? super ArrayList<String>> subscriber) {
                ArrayList<String>  locales = buildLocaleList();
                if (locales != null && !locales.isEmpty()) {
                    subscriber.onNext(locales);
                } else {
                    subscriber.onError(new MessageException("NM"));
                }
                subscriber.unsubscribe();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<String>>() {
            @Override
            public void call(ArrayList<String> strings) {
                registerWithList(strings);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Shows -4 with a network or 0 without one, and logs the throwable under code -4.
                handleFetchError();
                AppUtils.logException(String.valueOf(-4), throwable);
            }
        });
    }

    public void authenticate() {
        String username = AppPrefs.getInstance().getUsername();
        // Cancelled even when the username is null, so a stale result cannot land after falling
        // back to registration.
        cancelAuth();
        if (username != null) {
            AuthClient.AuthApiInterface authApi = AuthClient.getAuthApi();
            if (authApi != null) {
                authSubscription = authApi.authRx()
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ApiResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                onAuthError(e);
                            }

                            @Override
                            public void onNext(ApiResponse apiResponse) {
                                onResult(apiResponse);
                            }

                            public void onResult(ApiResponse r) {
                                handleAuthResult(r);
                            }
                        });
            } else if (getView() != null) {
                // A missing auth API shows the network error and is not retried here.
                getView().showNetworkError();
            }

        } else {
            // Registration stores a username on success and then calls back into authenticate.
            loadLocalesAndRegister();
        }
    }

    /**
     * Runs after a successful authentication, or after a failed one when the stored session flag
     * is trusted. Every call before startRefreshTimer notifies onLoggedIn; later calls only hide
     * loading. The view must be attached.
     */
    public void onSessionReady() {
        getView().hideLoading();
        if (!timerStarted) {
            getView().onLoggedIn();
        }
        retryCount = 0;
    }

    /**
     * A null API does nothing. Unsuccessful responses and failures are ignored, so a missed fetch
     * simply waits for the next hourly tick.
     */
    public void fetchMessages() {

        MessageClient.MessageApiInterface messageApi = MessageClient.getMessageApi();
        if (messageApi != null) {
            messageApi.getMessages().enqueue(new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    if (getView() != null){
                        if (response.isSuccessful()) {
                            getView().showMessages(response.body());
                        }
                    }
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
                }
            });
        }
    }



}
