/*
 * Builds and caches two Retrofit services for the admin server: one posts device details for
 * registration and one authenticates. Both use a 3 second connect timeout and a 30 second read
 * timeout, Gson for bodies and RxJava Observables for results. The auth service adds the current
 * User-Agent to every request and is built only once a user agent exists. Until then its getter
 * returns null, so callers must check for it.
 */
package com.lorranix.ngplayer.rest;

import com.lorranix.ngplayer.model.ApiResponse;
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
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

public class AuthClient {

    /**
     * Built on the first getRegisterApi call and reused for every later one.
     */
    private static RegisterApiInterface registerApi;

    private static AuthApiInterface authApi;

    public static RegisterApiInterface getRegisterApi() {

        if (registerApi == null) {

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS);

            OkHttpClient httpClient = okHttpBuilder.build();

            // The system property is read only when the instance is first built, so later changes
            // do not reach the cached service.
            registerApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.admin.url", "https://admin.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(RegisterApiInterface.class);

        }

        return registerApi;

    }

    public interface RegisterApiInterface {

        /**
         * Sends form fields. The macs list becomes one repeated macs[] field per entry, so an
         * empty list sends no macs field at all.
         */
        @FormUrlEncoded
        @POST("stb/register")
        Observable<ApiResponse> getUNRX(
                @Field("sn") String serial,
                @Field("macs[]") List<String> macs,
                @Field("model") String model,
                @Field("version") String version,
                @Field("info") String info
        );

    }

    public static AuthApiInterface getAuthApi() {

        if (authApi == null) {

            String userAgent = AppUtils.getUserAgent();
            if (userAgent == null) {
                // Returning before assignment keeps authApi null, so a later call retries the
                // build once a user agent is available.
                return null;
            }

            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Read again for each request, so the header follows the current value rather
                    // than the one checked at build time. If the value has become null, the
                    // request goes out unchanged.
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

            authApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ngplayer.admin.url", "https://admin.provider.example"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(AuthApiInterface.class);

        }

        return authApi;

    }

    public interface AuthApiInterface {

        @POST("stb/auth")
        Observable<ApiResponse> authRx();

    }

}
