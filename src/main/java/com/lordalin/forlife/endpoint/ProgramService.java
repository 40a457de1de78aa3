/*
 * Creates a ProgramAPI from the application's shared Retrofit instance and forwards requests for
 * one loyalty program by ID or for the full list, returning each response as an Observable.
 */
package com.lordalin.forlife.endpoint;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.ProgramAPI;
import com.lordalin.forlife.endpoint.responses.ProgramGetAllResponse;
import com.lordalin.forlife.endpoint.responses.ProgramGetOneResponse;

import rx.Observable;

public class ProgramService {
    private ProgramAPI mProgramAPI;

    public ProgramService(MainApplication myApplication) {
        mProgramAPI = myApplication.getRetrofit().create(ProgramAPI.class);
    }

    /**
     * The ID fills the {id} segment of loyalty_program/{id}.
     */
    public Observable<ProgramGetOneResponse> get(int programID) {
        return this.mProgramAPI.get(programID);
    }

    public Observable<ProgramGetAllResponse> getAll() {
        return this.mProgramAPI.getAll();
    }
}
