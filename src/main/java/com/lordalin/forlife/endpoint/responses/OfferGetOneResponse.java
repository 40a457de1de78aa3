/*
 * Pairs the fields inherited from BaseResponse with a single Offer in data, which stays null until
 * set.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Offer;

public class OfferGetOneResponse extends BaseResponse {
    private Offer data;

    public void setData(Offer data) {
        this.data = data;
    }

    public Offer getData() {
        return data;
    }
}
