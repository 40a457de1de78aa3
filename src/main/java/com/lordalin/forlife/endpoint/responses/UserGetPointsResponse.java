/*
 * Answer body that carries the member's points under data.points.
 */
package com.lordalin.forlife.endpoint.responses;

public class UserGetPointsResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * An int, so an absent key gives 0, unlike the nullable Double in User.
         */
        private int points;

        public int getPoints() {
            return points;
        }
    }
}
