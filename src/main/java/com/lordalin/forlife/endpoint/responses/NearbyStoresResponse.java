/*
 * Pairs the fields inherited from BaseResponse with a list of Store records in data, which stays
 * null until set.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Store;

import java.util.List;

public class NearbyStoresResponse extends BaseResponse {
    private List<Store> data;

    public void setData(List<Store> data) {
        this.data = data;
    }

    public List<Store> getData() {
        return data;
    }
}
