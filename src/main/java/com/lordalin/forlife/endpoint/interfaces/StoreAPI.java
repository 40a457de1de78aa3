/*
 * Declares the Retrofit store search, which takes a bounding box as four query parameters.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.NearbyStoresResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface StoreAPI {

    /**
     * The parameters are primitive doubles, so all four are always sent and none can be null.
     */
    @GET("store/search")
    Observable<NearbyStoresResponse> getNearbyStores(
        @Query("sw_latitude") double swLatitude, @Query("sw_longitude") double swLongitude,
        @Query("ne_latitude") double neLatitude, @Query("ne_longitude") double neLongitude
    );

}
