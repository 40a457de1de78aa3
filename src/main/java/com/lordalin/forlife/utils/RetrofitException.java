/*
 * Turns every failure of a backend call into one exception type. It carries a Kind, the HTTP
 * response when there was one, and the Retrofit that made the call. from sorts a raw Throwable
 * into a Kind. getHTTPCode and getErrorBodyAs then read the response, the latter through the same
 * Retrofit converters that read normal answers.
 */
package com.lordalin.forlife.utils;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Every failure of a backend call reaches the subscribers as one of these.
 */
public class RetrofitException extends RuntimeException {

    public enum Kind {
        /** An IOException while talking to the server. */
        NETWORK,
        /** The server answered with a non-2xx status. */
        HTTP,
        /** Anything else. */
        UNEXPECTED
    }

    private final Kind kind;
    /**
     * Null for every kind except HTTP.
     */
    private final Response<?> response;
    private final Retrofit retrofit;
    /**
     * Cached bytes of the error body, filled on the first getErrorBodyAs call.
     */
    private byte[] errorBody;

    private RetrofitException(String message, Throwable cause, Kind kind, Response<?> response, Retrofit retrofit) {
        super(message, cause);
        this.kind = kind;
        this.response = response;
        this.retrofit = retrofit;
    }

    public static RetrofitException from(Throwable throwable, Retrofit retrofit) {
        // An existing RetrofitException passes through unchanged, so wrapping twice changes
        // nothing.
        if (throwable instanceof RetrofitException) {
            return (RetrofitException) throwable;
        }
        if (throwable instanceof HttpException) {
            Response<?> response = ((HttpException) throwable).response();
            // The message is the status and its reason text, such as "404 Not Found".
            return new RetrofitException(response.code() + " " + response.message(), throwable, Kind.HTTP, response, retrofit);
        }
        // Any IOException counts as NETWORK, whatever stage of the call raised it.
        if (throwable instanceof IOException) {
            return new RetrofitException(throwable.getMessage(), throwable, Kind.NETWORK, null, retrofit);
        }
        return new RetrofitException(throwable.getMessage(), throwable, Kind.UNEXPECTED, null, retrofit);
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * The HTTP status, or 0 when the server gave no answer.
     */
    public int getHTTPCode() {
        return response == null ? 0 : response.code();
    }

    /**
     * The error body read as the given type, or null when there is no body or it does not parse.
     * The body is kept, so it can be read more than once.
     */
    public synchronized <T> T getErrorBodyAs(Class<T> type) {
        if (response == null || response.errorBody() == null) {
            return null;
        }
        try {
            if (errorBody == null) {
                // An OkHttp body can be read only once. The bytes are therefore kept, and a fresh
                // body is built from them on each call. The method is synchronized so that two
                // callers never both read the stream.
                errorBody = response.errorBody().bytes();
            }
            ResponseBody body = ResponseBody.create(response.errorBody().contentType(), errorBody);
            return retrofit.<T>responseBodyConverter(type, new Annotation[0]).convert(body);
        } catch (Exception e) {
            return null;
        }
    }
}
