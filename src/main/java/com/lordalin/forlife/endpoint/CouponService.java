/*
 * Creates a CouponAPI from the application's shared Retrofit instance and forwards coupon searches
 * to it, returning RxJava Observables.
 */
package com.lordalin.forlife.endpoint;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.CouponAPI;
import com.lordalin.forlife.endpoint.responses.CouponGetAllResponse;

import rx.Observable;

public class CouponService {
    private CouponAPI mCouponAPI;

    public CouponService(MainApplication myApplication) {
        mCouponAPI = myApplication.getRetrofit().create(CouponAPI.class);
    }

    /**
     * Passes the query unchanged as the q parameter; with Retrofit's Rx adapter the request runs
     * only once the returned Observable is subscribed.
     */
    public Observable<CouponGetAllResponse> getAll(String query) {
        return mCouponAPI.getAll(query);
    }
}
