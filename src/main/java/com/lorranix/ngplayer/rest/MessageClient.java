/*
 * Builds and caches two Retrofit services on the ngplayer.epg.url host for device messages: one
 * fetches a MessageResponse, the other reports a message id as seen. Neither registers an RxJava
 * call adapter, so their methods return Retrofit Call objects that the caller runs with execute or
 * enqueue. Both attach the current User-Agent to each request. Their getters return null, and
 * cache nothing, while no user agent exists.
 */
package com.lorranix.ngplayer.rest;

import com.lorranix.ngplayer.model.MessageResponse;
import com.lorranix.ngplayer.util.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class MessageClient {

    /**
     * Cached after the first successful build. A null user agent at that moment leaves it unset.
     */
    private static MessageApiInterface messageApi;

    private static MessageSeenApiInterface messageSeenApi;

    public static MessageApiInterface getMessageApi() {

        if (messageApi == null) {

            String userAgent = AppUtils.getUserAgent();
            if (userAgent == null) {
                return null;
            }

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Fetched again for each request so a changed value is picked up. If there is
                    // none, the original request proceeds.
                    String userAgent = AppUtils.getUserAgent();

                    if (userAgent != null) {
                        Request request = original.newBuilder()
                                .header("User-Agent", userAgent)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    } else {
                        return chain.proceed(original);
                    }

                }
            });

            okHttpBuilder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS);

            OkHttpClient httpClient = okHttpBuilder.build();

            // Uses the same system property and default as EpgClient, so messages share the EPG
            // host. No call adapter is added, so only Call return types work with this Retrofit
            // instance.
            messageApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.epg.url", "https://epg.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MessageApiInterface.class);

        }

        return messageApi;

    }

    public static MessageSeenApiInterface getMessageSeenApi() {

        if (messageSeenApi == null) {

            String userAgent = AppUtils.getUserAgent();
            if (userAgent == null) {
                // Returns null without caching; the next call retries.
                return null;
            }

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    String userAgent = AppUtils.getUserAgent();

                    if (userAgent != null) {
                        Request request = original.newBuilder()
                                .header("User-Agent", userAgent)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    } else {
                        return chain.proceed(original);
                    }

                }
            });

            okHttpBuilder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS);

            OkHttpClient httpClient = okHttpBuilder.build();

            // Gets its own OkHttpClient and Retrofit, separate from messageApi's, even though the
            // host, timeouts and header are the same.
            messageSeenApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.epg.url", "https://epg.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MessageSeenApiInterface.class);
        }

        return messageSeenApi;

    }


    public interface MessageApiInterface {

        /**
         * The Gson converter parses the JSON body into a MessageResponse.
         */
        @GET("stb/msg")
        Call<MessageResponse> getMessages();

    }

    public interface MessageSeenApiInterface {

        /**
         * Posts the id as a form field, for example id=42. The raw ResponseBody is returned
         * unparsed, and the caller should close it.
         */
        @FormUrlEncoded
        @POST("stb/msg_seen")
        Call<ResponseBody> setMessageSeen(@Field("id") int id);

    }

}
