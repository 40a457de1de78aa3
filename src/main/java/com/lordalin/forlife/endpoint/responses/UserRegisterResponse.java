/*
 * Answer body of a registration, with a message and a data text.
 */
package com.lordalin.forlife.endpoint.responses;

/**
 * The data is a text to show the user.
 */
public class UserRegisterResponse extends BaseResponse {
    private String data;

    public String getData() {
        return data;
    }
}
