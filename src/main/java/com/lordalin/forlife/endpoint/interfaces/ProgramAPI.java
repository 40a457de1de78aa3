/*
 * Declares Retrofit GET calls for the loyalty program list and for one program by ID, both
 * relative to the base URL.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.ProgramGetAllResponse;
import com.lordalin.forlife.endpoint.responses.ProgramGetOneResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface ProgramAPI {

    @GET("loyalty_program")
    Observable<ProgramGetAllResponse> getAll();

    @GET("loyalty_program/{id}")
    Observable<ProgramGetOneResponse> get(@Path("id") int programID);

}
