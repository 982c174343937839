/*
 * Builds and caches two Retrofit services that fetch EPG entries as a list of Epg objects wrapped
 * in an RxJava Observable. getEpgApi queries a fixed path with a language parameter and stamps
 * each request with the current User-Agent; it returns null while no user agent is available.
 * getCustomEpgApi sends no such header and fetches whatever URL the caller passes.
 */
package com.lorranix.ngplayer.rest;

import com.lorranix.ngplayer.model.Epg;
import com.lorranix.ngplayer.util.AppUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

public class EpgClient {

    private static EpgApiInterface epgApi;

    private static CustomEpgApiInterface customEpgApi;

    public static EpgApiInterface getEpgApi() {

        if (epgApi == null) {

            String userAgent = AppUtils.getUserAgent();
            if (userAgent == null) {
                // Nothing is cached on this path, so the next call tries again and callers must
                // handle null.
                return null;
            }

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Looked up for each request. A null value leaves the request without the
                    // added header.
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

            // The base URL comes from the ngplayer.epg.url system property and is read once, when
            // the service is built.
            epgApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.epg.url", "https://epg.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(EpgApiInterface.class);

        }

        return epgApi;

    }

    public static CustomEpgApiInterface getCustomEpgApi() {

        if (customEpgApi == null) {

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS);

            OkHttpClient httpClient = okHttpBuilder.build();

            // The base URL still has to be valid for Retrofit to build. An absolute URL passed to
            // the Url parameter replaces it, while a relative one is resolved against it.
            customEpgApi = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(System.getProperty("ngplayer.epg.url", "https://epg.provider.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(CustomEpgApiInterface.class);
        }

        return customEpgApi;

    }

    public interface EpgApiInterface {

        /**
         * Sends GET v1/epg/get relative to the base URL; for example, language "en" gives
         * v1/epg/get?lang=en. A null language drops the parameter.
         */
        @GET("v1/epg/get")
        Observable<List<Epg>> getEpgRX(@Query("lang") String language);

    }

    public interface CustomEpgApiInterface {

        @GET
        Observable<List<Epg>> getEpgRX(@Url String url);

    }

}
