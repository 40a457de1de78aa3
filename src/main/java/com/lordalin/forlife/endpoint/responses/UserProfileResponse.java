/*
 * Answer body whose data is the member's profile as a User.
 */
package com.lordalin.forlife.endpoint.responses;

import com.lordalin.forlife.endpoint.models.User;

public class UserProfileResponse extends BaseResponse {
    private User data;

    public User getData() {
        return data;
    }
}
