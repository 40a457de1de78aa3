/*
 * Base of the backend's answer bodies, holding the message field they all share.
 */
package com.lordalin.forlife.endpoint.responses;

/**
 * Every answer of the backend carries a message; the subclasses add its data.
 */
public class BaseResponse {
    /**
     * Mapped by its field name; null when the answer has no "message".
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
