/*
 * Answer body that tells whether an account exists for an e-mail, read from data.user_exist.
 */
package com.lordalin.forlife.endpoint.responses;

import com.google.gson.annotations.SerializedName;

public class UserValidEmailResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * False when the key is absent, so a missing flag reads as no account.
         */
        @SerializedName("user_exist")
        private boolean userExist;

        public boolean getUserExist() {
            return userExist;
        }
    }
}
