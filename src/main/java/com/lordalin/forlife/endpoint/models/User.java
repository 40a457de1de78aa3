/*
 * Gson model of a member, filled from the backend's JSON by the @SerializedName keys and handed
 * back unchanged through the getters.
 */
package com.lordalin.forlife.endpoint.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the signed-in member.
 */
public class User
{

    @SerializedName("user")
    @Expose
    private String user;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * A boxed Double, so a missing "points" key gives null. Unboxing it without a null check
     * throws a NullPointerException.
     */
    @SerializedName("points")
    @Expose
    private Double userPoints;

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Double getUserPoints() {
        return userPoints;
    }

}
