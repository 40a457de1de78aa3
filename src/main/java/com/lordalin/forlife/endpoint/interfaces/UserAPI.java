/*
 * Declares the Retrofit calls for authentication, profile, points and peer transfers. Calls that
 * send data use form-encoded POST bodies, except isValidEmail, which sends a query parameter;
 * updatePassword also puts its token in the path. The remaining GETs take no parameters.
 */
package com.lordalin.forlife.endpoint.interfaces;

import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserForgotPasswordResponse;
import com.lordalin.forlife.endpoint.responses.UserGetPointsResponse;
import com.lordalin.forlife.endpoint.responses.UserLoginResponse;
import com.lordalin.forlife.endpoint.responses.UserProfileResponse;
import com.lordalin.forlife.endpoint.responses.UserRegisterResponse;
import com.lordalin.forlife.endpoint.responses.UserValidEmailResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UserAPI {

    /**
     * The wire field names use underscores (first_name, last_name), while the Java parameters are
     * camelCase.
     */
    @FormUrlEncoded
    @POST("auth/register/")
    Observable<UserRegisterResponse> create(
            @Field("email") String email,
            @Field("password") String password,
            @Field("first_name") String firstName,
            @Field("last_name") String lastName);

    @FormUrlEncoded
    @POST("auth/resetPassword/")
    Observable<UserForgotPasswordResponse> resetPassword(
            @Field("email") String email);

    /**
     * The Java parameter named email is sent as the username field.
     */
    @FormUrlEncoded
    @POST("auth/login/")
    Observable<UserLoginResponse> login(
            @Field("username") String email,
            @Field("password") String password);

    /**
     * Both session calls are plain GETs with no parameters.
     */
    @GET("auth/check_session_status/")
    Observable<BaseResponse> checkSessionStatus();

    @GET("auth/logout/")
    Observable<BaseResponse> logout();

    /**
     * Retrofit URL-encodes the token into the {token} segment and sends both passwords in the form
     * body.
     */
    @FormUrlEncoded
    @POST("auth/password/reset/{token}/")
    Observable<BaseResponse> updatePassword(
            @Path("token") String validationToken,
            @Field("new_password1") String newPassword1,
            @Field("new_password2") String newPassword2);

    @FormUrlEncoded
    @POST("auth/verification/")
    Observable<BaseResponse> verifyEmail(
            @Field("token") String activationToken);

    /**
     * Points come from accounts/available/, a path root separate from user/ and auth/.
     */
    @GET("user/profile/")
    Observable<UserProfileResponse> getProfile();

    @GET("accounts/available/")
    Observable<UserGetPointsResponse> getPoints();

    @GET("user/email_account/")
    Observable<UserValidEmailResponse> isValidEmail(
        @Query("email") String email
    );

    /**
     * Uses the same field names as login, posted to a separate reconfirm path.
     */
    @FormUrlEncoded
    @POST("auth/reconfirmlogin/")
    Observable<BaseResponse> confirmPassword(
        @Field("username") String email,
        @Field("password") String password
    );

    /**
     * The amount is an int, so fractional points cannot be sent.
     */
    @FormUrlEncoded
    @POST("transfers/p2p/")
    Observable<BaseResponse> transfer(
        @Field("amount") int amount,
        @Field("send_to") String emailto,
        @Field("message") String message
    );
}
