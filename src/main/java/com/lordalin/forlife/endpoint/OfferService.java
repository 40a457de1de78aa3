/*
 * Builds an OfferAPI from the application's Retrofit instance and exposes overloads that fill the
 * campaign search's optional query and coordinate parameters. Any value the caller omits is passed
 * as null, so Retrofit leaves that parameter out of the URL.
 */
package com.lordalin.forlife.endpoint;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.OfferAPI;
import com.lordalin.forlife.endpoint.responses.OfferGetAllResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetOneResponse;

import rx.Observable;

public class OfferService {
    private OfferAPI mOfferAPI;

    public OfferService(MainApplication myApplication) {
        mOfferAPI =
            myApplication.getRetrofit().create(OfferAPI.class);
    }

    public Observable<OfferGetAllResponse> getAll() {
        return this.mOfferAPI.getAll(null, null, null);
    }

    public Observable<OfferGetAllResponse> getAll(String query) {
        return this.mOfferAPI.getAll(query, null, null);
    }

    /**
     * The doubles autobox to Double here, so lat and lon are always sent, even when zero.
     */
    public Observable<OfferGetAllResponse> getAll(double latitude, double longitude) {
        return this.mOfferAPI.getAll(null, latitude, longitude);
    }

    /**
     * Treats a zero latitude or longitude as no location. For example ("pizza", 0, 12.5) sends
     * only q, while ("pizza", 45.1, 12.5) sends q, lat and lon.
     */
    public Observable<OfferGetAllResponse> getAll(String query, double latitude, double longitude) {
        return (latitude != 0 && longitude != 0) ?
            this.mOfferAPI.getAll(query, latitude, longitude)
          : this.mOfferAPI.getAll(query, null, null);
    }

    public Observable<OfferGetOneResponse> get(int id) {
        return this.mOfferAPI.get(id);
    }
}
