/*
 * Creates a TopUpsAPI from the application's Retrofit instance and forwards phone-number
 * validation, amount availability and point-based purchase requests. Apart from a fixed amount on
 * validation, each method passes its arguments through unchanged.
 */
package com.lordalin.forlife.endpoint;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.TopUpsAPI;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsAvailabilityResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsValidateResponse;

import rx.Observable;

public class TopUpsService {
    private TopUpsAPI mTopUpsAPI;

    public TopUpsService(MainApplication myApplication) {
        this.mTopUpsAPI = myApplication.getRetrofit().create(TopUpsAPI.class);
    }

    public Observable<TopUpsValidateResponse> validateNumber(final String countryCode, final String phoneNumber){
        // Always sends 10 as the amount form field, so callers cannot choose it.
        return this.mTopUpsAPI.validateNumber(countryCode, phoneNumber, 10);
    }

    /**
     * The amount string becomes the last path segment of topups/availability/{amount}.
     */
    public Observable<TopUpsAvailabilityResponse> getAvailability(final String amount){
        return this.mTopUpsAPI.getAvailability(amount);
    }

    /**
     * The arguments map in order onto the form fields name, countryCode, token, amount and
     * phoneNumber.
     */
    public Observable<BaseResponse> buyTopUp(final String name, final String countryCode, final String token, final String amount, final String phoneNumber){
        return this.mTopUpsAPI.buy(name, countryCode, token, amount,phoneNumber);
    }
}
