/*
 * Builds, once per application, the Retrofit client that the backend services use, and sets how it
 * talks to the server. Its OkHttp client keeps the cookies the server sets in SessionCookieJar and
 * sends the matching ones back with later requests. ErrorHandlingCallAdapterFactory wraps the
 * RxJava adapter so that every failed Observable ends with a RetrofitException. That exception
 * still holds this Retrofit, so its error body can be read with the same converters. The backend
 * address comes from the system property ENDPOINT_PROPERTY when it is set, and from
 * BuildConfig.ENDPOINT otherwise.
 */
package com.lordalin.forlife;

import android.app.Application;

import com.lordalin.forlife.utils.RetrofitException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.functions.Func1;

/**
 * Holds the one Retrofit instance that every endpoint service is built from.
 */
public class MainApplication extends Application {

    /**
     * System property that points the app at another backend (such as a stand-in on this
     * machine) instead of BuildConfig.ENDPOINT.
     */
    public static final String ENDPOINT_PROPERTY = "forlife.endpoint";

    /**
     * Built on the first getRetrofit call and kept for the life of the application.
     */
    private Retrofit retrofit;

    public synchronized Retrofit getRetrofit() {
        // The method is synchronized, so two threads asking at once still get a single instance.
        // The endpoint property is read only at this point, so changing it after the first build
        // has no effect.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new SessionCookieJar())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(ENDPOINT_PROPERTY, BuildConfig.ENDPOINT))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(new ErrorHandlingCallAdapterFactory())
                    .build();
        }
        return retrofit;
    }

    /**
     * Keeps the cookies the server sets, the session cookie among them, for later requests.
     */
    private static class SessionCookieJar implements CookieJar {
        /**
         * Keyed by cookie name alone, so a later cookie with the same name replaces the earlier
         * one, whatever its domain or path.
         */
        private final Map<String, Cookie> cookies = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            for (Cookie cookie : newCookies) {
                cookies.put(cookie.name(), cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // Only cookies whose domain, path and secure flag match the request URL are sent. An
            // empty list sends the request without cookies.
            List<Cookie> result = new ArrayList<>();
            for (Cookie cookie : cookies.values()) {
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }

    /**
     * The RxJava adapter, with every error handed to subscribers as a RetrofitException.
     */
    private static class ErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
        private final RxJavaCallAdapterFactory original = RxJavaCallAdapterFactory.create();

        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, final Retrofit retrofit) {
            // Asks the stock RxJava factory first. It answers null for return types it does not
            // adapt, and passing that null on lets Retrofit try its next factory.
            final CallAdapter<Object, Observable<Object>> wrapped =
                    (CallAdapter<Object, Observable<Object>>) original.get(returnType, annotations, retrofit);
            if (wrapped == null) {
                return null;
            }
            return new CallAdapter<Object, Observable<Object>>() {
                @Override
                public Type responseType() {
                    return wrapped.responseType();
                }

                @Override
                public Observable<Object> adapt(Call<Object> call) {
                    // onErrorResumeNext replaces any error (HTTP status, IO failure or anything
                    // else) with a RetrofitException. RetrofitException.from returns an already
                    // wrapped error as it is, so errors are never wrapped twice.
                    return wrapped.adapt(call).onErrorResumeNext(new Func1<Throwable, Observable<Object>>() {
                        @Override
                        public Observable<Object> call(Throwable throwable) {
                            return Observable.error(RetrofitException.from(throwable, retrofit));
                        }
                    });
                }
            };
        }
    }
}
