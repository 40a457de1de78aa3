/*
 * Creates a UserAPI from the application's Retrofit instance and forwards account operations to
 * it, each returning an Observable: registration, login, logout, session checks, password changes,
 * email verification, profile and points lookups, and point transfers. It also builds the URL of
 * the current user's barcode image from a fixed host, BARCODE_PATH and the user key read through
 * SessionManager. Most methods pass their arguments through unchanged, and the parameterless ones
 * send nothing of their own.
 */
package com.lordalin.forlife.endpoint;

import android.content.Context;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.endpoint.interfaces.UserAPI;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserForgotPasswordResponse;
import com.lordalin.forlife.endpoint.responses.UserGetPointsResponse;
import com.lordalin.forlife.endpoint.responses.UserLoginResponse;
import com.lordalin.forlife.endpoint.responses.UserProfileResponse;
import com.lordalin.forlife.endpoint.responses.UserRegisterResponse;
import com.lordalin.forlife.endpoint.responses.UserValidEmailResponse;
import com.lordalin.forlife.utils.SessionManager;

import rx.Observable;

public class UserService {

    private UserAPI mUserAPI;
    /**
     * Sits between the host and the user key in getBarcodeImagePath. It carries both slashes, so
     * the key is appended directly after the trailing one.
     */
    private static final String BARCODE_PATH = "/misc/barcode/";

    /**
     * Static, so it needs no service instance. The result is the fixed host, then /misc/barcode/,
     * then the key from SessionManager; a key of abc ends the URL with /misc/barcode/abc.
     */
    public static String getBarcodeImagePath(Context context) {
        return "https://api.rewards.example" + BARCODE_PATH + SessionManager.getKeyUser(context);
    }

    public UserService(MainApplication myApplication) {
        mUserAPI = myApplication.getRetrofit().create(UserAPI.class);
    }

    public Observable<UserRegisterResponse> register(final String email, final String password1, final String firstName, final String lastName) {
        return this.mUserAPI.create(email, password1, firstName, lastName);
    }

    public Observable<UserForgotPasswordResponse> resetPassword(final String email) {
        return this.mUserAPI.resetPassword(email);
    }

    /**
     * The value named email is sent as the username form field of auth/login/.
     */
    public Observable<UserLoginResponse> login(final String email, final String password1) {
        return this.mUserAPI.login(email, password1);
    }

    public Observable<BaseResponse> logout() {
        return this.mUserAPI.logout();
    }

    public Observable<BaseResponse> checkSessionStatus() {
        return this.mUserAPI.checkSessionStatus();
    }

    /**
     * The validation token goes into the URL path, while the two new passwords are sent as
     * separate form fields.
     */
    public Observable<BaseResponse> updatePassword(final String validationToken, final String newPassword1, final String newPassword2) {
        return this.mUserAPI.updatePassword(validationToken, newPassword1, newPassword2);
    }

    public Observable<BaseResponse> verifyEmail(final String activationToken) {
        return this.mUserAPI.verifyEmail(activationToken);
    }

    public Observable<UserProfileResponse> getProfile() {
        return this.mUserAPI.getProfile();
    }

    public Observable<UserGetPointsResponse> getPoints() {
        return this.mUserAPI.getPoints();
    }

    /**
     * Sends the email as a query parameter to user/email_account/.
     */
    public Observable<UserValidEmailResponse> valid4LifeEmail(final String email) {
        return this.mUserAPI.isValidEmail(email);
    }

    /**
     * Posts the same username and password fields as login, but to auth/reconfirmlogin/.
     */
    public Observable<BaseResponse> confirmPassword(final String email, final String password1) {
        return this.mUserAPI.confirmPassword(email, password1);
    }

    /**
     * points is sent as the amount field and emailto as send_to.
     */
    public Observable<BaseResponse> transfer(final int points, final String emailto, final String message) {
        return this.mUserAPI.transfer(points, emailto, message);
    }
}
