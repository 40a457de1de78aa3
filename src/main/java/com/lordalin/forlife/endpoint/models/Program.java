/*
 * Holds a program record built by Gson from JSON and converts some of its values as they are read
 * out. Its four color strings are kept as raw hex digits, and the getters turn them into Android
 * color ints. Points and maxPoints become a whole-number percentage for a progress bar. Setters
 * store values unchanged, so a color setter takes a String while its getter returns an int.
 */
package com.lordalin.forlife.endpoint.models;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Program
{

    @SerializedName("owner_name")
    @Expose
    private String ownerName;
    /**
     * Stored as hex digits without the leading '#', because getFillColor adds one; a value that
     * already starts with '#' would fail to parse.
     */
    @SerializedName("fill_color")
    @Expose
    private String fillColor;
    @SerializedName("text_color")
    @Expose
    private String textColor;
    @SerializedName("bg_color")
    @Expose
    private String bgColor;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("fg_image")
    @Expose
    private String fgImage;
    @SerializedName("fill_direction")
    @Expose
    private String fillDirection;
    @SerializedName("max_points")
    @Expose
    private int maxPoints;
    /**
     * Because this is a float, the division in getProgressNumber runs in floating point and does
     * not truncate to 0 whenever points is below maxPoints.
     */
    @SerializedName("points")
    @Expose
    private float points;
    @SerializedName("user_name")
    @Expose
    private String username;
    @SerializedName("color")
    @Expose
    private String color;
    /**
     * Boxed Boolean, so it stays null when is_retailer is missing from the JSON instead of
     * defaulting to false.
     */
    @SerializedName("is_retailer")
    @Expose
    private Boolean isRetailer;

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFgImage(String fgImage) {
        this.fgImage = fgImage;
    }

    public void setFillDirection(String fillDirection) {
        this.fillDirection = fillDirection;
    }

    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public void setPoints(float points) {
        this.points = points;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIsRetailer(Boolean isRetailer) {
        this.isRetailer = isRetailer;
    }

    /**
     * 
     * @return
     *     The ownerName
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * 
     * @return
     *     The fillColor
     */
    public int getFillColor() {
        // Adds '#' and parses with Color.parseColor, which reads six digits as RRGGBB or eight as
        // AARRGGBB. Any other text throws IllegalArgumentException, and so does a null field,
        // which becomes "#null".
        return Color.parseColor("#" + fillColor);
    }

    /**
     * 
     * @return
     *     The textColor
     */
    public int getTextColor() {
        // Parsed the same way as getFillColor, so textColor must hold six or eight hex digits.
        return Color.parseColor("#" + textColor);
    }

    /**
     * 
     * @return
     *     The bgColor
     */
    public int getBgColor() {
        return Color.parseColor("#" +bgColor);
    }

    /**
     * 
     * @return
     *     The logo
     */
    public String getLogo() {
        return logo;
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
     *     The fgImage
     */
    public String getFgImage() {
        return fgImage;
    }

    /**
     * 
     * @return
     *     The fillDirection
     */
    public String getFillDirection() {
        return fillDirection;
    }

    /**
     * 
     * @return
     *     The maxPoints
     */
    public int getMaxPoints() {
        return maxPoints;
    }

    /**
     * 
     * @return
     *     The points
     */
    public float getPoints() {
        return points;
    }

    /**
     * 
     * @return
     *     The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * 
     * @return
     *     The color
     */
    public int getColor() {
        // Same '#'-prefixed parsing as the other color getters, so a missing color key makes this
        // throw.
        return Color.parseColor("#" + color);
    }

    /**
     * 
     * @return
     *     The isRetailer
     */
    public Boolean isRetailer() {
        // Can return null, and unboxing it in an if condition would then throw
        // NullPointerException.
        return isRetailer;
    }

    /**
     * 
     * @return
     *     The progress number to show on the progress bar
     */
    public int getProgressNumber() {
        // Gives the percentage of maxPoints reached, rounded to the nearest whole number. For
        // example, 30 points of 120 gives 0.25, times 100 is 25, and 50.5 of 200 gives 25.25,
        // which rounds to 25. Zero points return 0 without dividing.
        return points == 0 ? 0 : Math.round((points / maxPoints) * 100);
    }

}
