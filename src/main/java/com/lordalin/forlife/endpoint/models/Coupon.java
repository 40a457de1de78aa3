/*
 * Holds one coupon record that Gson builds from JSON, each field filled from the snake_case key
 * named in its annotation. The setters and getters only store and return values, with no checks or
 * conversion, so callers see exactly what the JSON held.
 */
package com.lordalin.forlife.endpoint.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Coupon
{

    @SerializedName("main_image")
    @Expose
    private String mainImage;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept as a plain int with no conversion; this class gives it no unit, and callers decide how
     * to read it.
     */
    @SerializedName("end_date")
    @Expose
    private int endDate;
    /**
     * Filled from coupon_id, a separate key from id below; nothing in this class relates the two
     * values.
     */
    @SerializedName("coupon_id")
    @Expose
    private int couponId;
    @SerializedName("short_description")
    @Expose
    private String shortDescription;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("reward_code")
    @Expose
    private String rewardCode;
    /**
     * When a key is missing from the JSON, int fields such as this one stay 0 and String fields
     * stay null, so an absent remaining count reads the same as zero.
     */
    @SerializedName("remaining")
    @Expose
    private int remaining;

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setRewardCode(String rewardCode) {
        this.rewardCode = rewardCode;
    }

    /**
     * 
     * @return
     *     The mainImage
     */
    public String getMainImage() {
        return mainImage;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @return
     *     The endDate
     */
    public int getEndDate() {
        return endDate;
    }

    /**
     * 
     * @return
     *     The couponId
     */
    public int getCouponId() {
        return couponId;
    }

    /**
     * 
     * @return
     *     The shortDescription
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * 
     * @return
     *     The id
     */
    public int getId() {
        return id;
    }

    /**
     * 
     * @return
     *     The remaining
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * 
     * @return
     *     The rewardCode
     */
    public String getRewardCode() {
        return rewardCode;
    }

}
