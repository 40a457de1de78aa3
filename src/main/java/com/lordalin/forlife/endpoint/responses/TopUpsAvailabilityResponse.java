/*
 * Answer body for a top-up: whether it is available and redeemable, and its price.
 */
package com.lordalin.forlife.endpoint.responses;

public class TopUpsAvailabilityResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Primitive booleans read false when their key is absent, so a missing flag looks the same
         * as a no.
         */
        private boolean available;
        private boolean redeemable;
        /** The price in points, as text. */
        private String price;

        public boolean getAvailable() {
            return available;
        }

        public boolean getRedeemable() {
            return redeemable;
        }

        public String getPrice() {
            return price;
        }
    }
}
