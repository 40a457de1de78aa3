/*
 * Declares the Retrofit top-up calls: two form-encoded POSTs and one GET that carries its amount
 * as a path segment.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsAvailabilityResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsValidateResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface TopUpsAPI {

    /**
     * FormUrlEncoded makes the Field parameters go out as a form body; Retrofit rejects Field
     * parameters on a method without it.
     */
    @FormUrlEncoded
    @POST("topups/validate_number/")
    Observable<TopUpsValidateResponse> validateNumber(
            @Field("countryCode") String countryCode,
            @Field("phoneNumber") String phoneNumber,
            @Field("amount") int amount
    );

    /**
     * The amount is a string path value here, whereas validateNumber takes it as an int form
     * field.
     */
    @GET("topups/availability/{amount}")
    Observable<TopUpsAvailabilityResponse> getAvailability(
            @Path("amount") String amount
    );

    /**
     * The amount travels as a string form field, unlike the int amount in validateNumber.
     */
    @FormUrlEncoded
    @POST("topups/buy_with/points/")
    Observable<BaseResponse> buy(
            @Field("name") String name,
            @Field("countryCode") String countryCode,
            @Field("token") String token,
            @Field("amount") String amount,
            @Field("phoneNumber") String phoneNumber
    );

}
