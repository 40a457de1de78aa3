/*
 * Pairs the fields inherited from BaseResponse with a list of Program records in data, which stays
 * null until set.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Program;

import java.util.List;

public class ProgramGetAllResponse extends BaseResponse {
    List<Program> data;

    public void setData(List<Program> data) {
        this.data = data;
    }

    public List<Program> getData() {
        return data;
    }
}
