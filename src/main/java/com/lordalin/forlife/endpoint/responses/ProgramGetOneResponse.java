/*
 * Pairs the fields inherited from BaseResponse with a single Program in data, which stays null
 * until set.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.Program;

public class ProgramGetOneResponse extends BaseResponse {
    private Program data;

    public void setData(Program data) {
        this.data = data;
    }

    public Program getData() {
        return data;
    }
}
