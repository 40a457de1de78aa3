/*
 * Answer body that holds a list of coupons under data.coupons.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Coupon;

import java.util.List;

public class CouponGetAllResponse extends BaseResponse {
    /**
     * Either data or its coupon list is null when its key is absent, so callers must check both.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Coupon> coupons;

        public List<Coupon> getCoupons() {
            return coupons;
        }
    }
}
