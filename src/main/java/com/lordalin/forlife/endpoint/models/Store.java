/*
 * Gson model of a store: its name and its position as latitude and longitude, read from the JSON
 * keys of the same names.
 */
package com.lordalin.forlife.endpoint.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Store
{

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Primitive doubles, so a store sent without coordinates reads as 0.0, 0.0 rather than null.
     */
    @SerializedName("latitude")
    @Expose
    private double latitude;
    @SerializedName("longitude")
    @Expose
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
