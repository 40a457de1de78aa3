/*
 * Gson model of one offer as the backend sends it. Each field is filled from the JSON key named in
 * its @SerializedName, and the getters hand the values out unchanged, apart from getFirstImage.
 */
package com.lordalin.forlife.endpoint.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for an offer (campaign); its type tells a coupon from a reward.
 */
public class Offer
{

    /**
     * Primitive, so an answer without "id" leaves it at 0.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("short_description")
    @Expose
    private String shortDescription;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("main_image")
    @Expose
    private String mainImage;
    /**
     * Null when the key is missing from the answer. mainImage comes from a separate key and is not
     * part of this list.
     */
    @SerializedName("images")
    @Expose
    private List<String> images;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Both dates stay as the server's text; nothing here parses them.
     */
    @SerializedName("start_date")
    @Expose
    private String startDate;
    @SerializedName("end_date")
    @Expose
    private String endDate;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public String getMainImage() {
        return mainImage;
    }

    /**
     * The first of the offer's images, or null when it has none.
     */
    public String getFirstImage() {
        // Guards both a missing "images" key (a null list) and an empty array. For ["a.jpg",
        // "b.jpg"] it returns "a.jpg".
        return images == null || images.isEmpty() ? null : images.get(0);
    }

    public String getType() {
        return type;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

}
