/*
 * Builds and caches two Retrofit services that download playlists as raw ResponseBody streams
 * inside RxJava Observables, leaving parsing to the caller. getPlaylistApi targets v1/playlist/get
 * with a language query and a per-request User-Agent header, and it returns null while no user
 * agent exists. getCustomPlaylistApi has no such header and fetches any URL it is given.
 */
package com.lorranix.ngplayer.rest;

import com.lorranix.ngplayer.util.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

public class PlaylistClient {

    /**
     * Set on the first build that finds a user agent, then reused.
     */
    private static PlaylistApiInterface playlistApi;

    private static CustomPlaylistApiInterface customPlaylistApi;

    public static PlaylistApiInterface getPlaylistApi() {

        if (playlistApi == null) {

            String userAgent = AppUtils.getUserAgent();
            if (userAgent == null) {
                // playlistApi stays null here, so a later call can still build it.
                return null;
            }

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Re-read for each request. header() replaces any User-Agent already on the
                    // request instead of adding a second one.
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

            // The host comes from the ngplayer.playlist.url system property, read only at the
            // first build. Gson is registered, but ResponseBody results go through Retrofit's
            // built-in passthrough converter, so the body arrives unparsed.
            playlistApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.playlist.url", "https://playlist.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(PlaylistApiInterface.class);

        }

        return playlistApi;

    }

    public static CustomPlaylistApiInterface getCustomPlaylistApi() {

        if (customPlaylistApi == null) {

            // There is no header interceptor here, so custom playlist requests go out with
            // OkHttp's default User-Agent.
            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS);

            OkHttpClient httpClient = okHttpBuilder.build();

            customPlaylistApi = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(System.getProperty("ngplayer.playlist.url", "https://playlist.provider.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(CustomPlaylistApiInterface.class);

        }

        return customPlaylistApi;

    }

    public interface PlaylistApiInterface {

        @GET("v1/playlist/get")
        Observable<ResponseBody> getPlaylistRX(@Query("lang") String language);

    }

    public interface CustomPlaylistApiInterface {

        /**
         * An absolute url overrides the base URL entirely, while a relative one resolves against
         * ngplayer.playlist.url.
         */
        @GET
        Observable<ResponseBody> getPlaylistRX(@Url String url);

    }

}
