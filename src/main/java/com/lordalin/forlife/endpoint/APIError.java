/*
 * Holds an HTTP status code and message, read back through two accessors; there are no setters.
 */
package com.lordalin.forlife.endpoint;

public class APIError {

    private int statusCode;
    private String message;

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }
}
