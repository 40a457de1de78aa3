/*
 * Declares the Retrofit calls for searching campaigns and for fetching one campaign by ID.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.OfferGetAllResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetOneResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface OfferAPI {

    /**
     * The coordinates are boxed Double so callers can pass null, which makes Retrofit drop lat or
     * lon from the URL.
     */
    @GET("campaign/search")
    Observable<OfferGetAllResponse> getAll(
        @Query("q") String query,
        @Query("lat") Double latitude,
        @Query("lon") Double longitude
    );

    @GET("campaign/{id}")
    Observable<OfferGetOneResponse> get(@Path("id") int id);

}
