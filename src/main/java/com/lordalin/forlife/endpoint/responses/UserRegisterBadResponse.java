/*
 * Answer body that adds an error text under the JSON key "error_msg" to the inherited message. The
 * text is null when the key is absent.
 */
package com.lordalin.forlife.endpoint.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a refused registration.
 */
public class UserRegisterBadResponse extends BaseResponse {
    @SerializedName("error_msg")
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }
}
