/*
 * Creates a StoreAPI from the application's Retrofit instance and forwards a bounding-box search
 * for stores.
 */
package com.lordalin.forlife.endpoint;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.StoreAPI;
import com.lordalin.forlife.endpoint.responses.NearbyStoresResponse;

import rx.Observable;

public class StoreService {
    private StoreAPI mStoreAPI;

    public StoreService(MainApplication myApplication) {
        mStoreAPI = myApplication.getRetrofit().create(StoreAPI.class);
    }

    /**
     * Takes the south-west and north-east corners of the box and passes all four values, unchanged
     * and in the same order, as query parameters.
     */
    public Observable<NearbyStoresResponse> getNearbyStores(double swLatitude, double swLongitude, double neLatitude, double neLongitude) {
        return this.mStoreAPI.getNearbyStores(swLatitude, swLongitude, neLatitude, neLongitude);
    }
}
