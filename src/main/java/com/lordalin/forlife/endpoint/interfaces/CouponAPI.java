/*
 * Declares the Retrofit GET for campaign coupons, relative to the Retrofit base URL.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.CouponGetAllResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface CouponAPI {

    /**
     * A null query leaves q out of the request.
     */
    @GET("campaign/coupons")
    Observable<CouponGetAllResponse> getAll(
            @Query("q") String query
    );

}
