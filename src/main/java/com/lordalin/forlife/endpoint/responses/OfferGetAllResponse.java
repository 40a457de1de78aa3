/*
 * Pairs the fields inherited from BaseResponse with a list of Offer records in data;
 * AllOffersListFragment checks both the message and this list.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Offer;

import java.util.List;

public class OfferGetAllResponse extends BaseResponse {
    private List<Offer> data;

    public void setData(List<Offer> data) {
        this.data = data;
    }

    public List<Offer> getData() {
        return data;
    }
}
