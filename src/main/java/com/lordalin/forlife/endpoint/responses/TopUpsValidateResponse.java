/*
 * Answer body of a top-up validation: a valid flag and a token.
 */
package com.lordalin.forlife.endpoint.responses;

public class TopUpsValidateResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * False when the key is absent, so an answer without "valid" counts as not valid.
         */
        private boolean valid;
        /** Binds a later purchase to the validated number. */
        private String token;

        public boolean getValid() {
            return valid;
        }

        public String getToken() {
            return token;
        }
    }
}
