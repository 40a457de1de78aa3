/*
 * Answer body with nothing beyond the message inherited from BaseResponse.
 */
package com.lordalin.forlife.endpoint.responses;

public class UserForgotPasswordResponse extends BaseResponse {
}
