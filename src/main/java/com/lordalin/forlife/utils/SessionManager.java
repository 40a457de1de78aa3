package com.lordalin.forlife.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.activities.LoginActivity;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SessionManager {

	private String TAG = SessionManager.class.getName();

	// Sharedpref file name
	private static final String PREF_NAME = "4LifeSession";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// User id
	private static final String KEY_USER = "user";

	// User name
	private static final String KEY_USERNAME = "username";

	// Email address
	private static final String KEY_EMAIL = "email";

	// Activity Context
	private Activity context;

	// Shared Preferences
	private SharedPreferences pref;

	// Shared Pref mode
	public static final int PRIVATE_MODE = 0;

	private UserService service;

	// Constructor
	public SessionManager(Activity context) {
		this.context = context;
		pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// Requires the Activity's Application to be MainApplication.
		this.service = new UserService((MainApplication) context.getApplication());
	}

	/**
	 * Create login session
	 */
	public void createLoginSession(String user, String fullName, String email) {

		// Storing login value as TRUE
		SharedPreferences.Editor editor = pref.edit();
		// All four values go out in one commit, which is synchronous, so isLoggedIn sees them as
		// soon as this returns.
		editor.putBoolean(IS_LOGIN, true);

		// Storing user in pref
		editor.putString(KEY_USER, user);

		// Storing username in pref
		editor.putString(KEY_USERNAME, fullName);

		// Storing email in pref
		editor.putString(KEY_EMAIL, email);

		// commit changes
		editor.commit();
	}

	public void checkSessionStatus() {

		Observable<BaseResponse> call = service.checkSessionStatus();

		Subscriber<BaseResponse> subscriber = new Subscriber<BaseResponse>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {

				// The cast requires the service to report every failure as a RetrofitException.
				RetrofitException retrofitError = (RetrofitException) e;
				// Only HTTP 403 ends the session here. Network and other errors leave the stored
				// session intact.
				if (retrofitError.getKind() == RetrofitException.Kind.HTTP && retrofitError.getHTTPCode() == 403) {

					// Local data is cleared synchronously before the asynchronous logout call, so
					// the session is gone whatever the server replies.
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.commit();

					attemptLogout();

					// NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
					// return to logged-in screens.
					Intent i = new Intent(context, LoginActivity.class);
					// Closing all the Activities
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// Starting Login Activity
					context.startActivity(i);
				}
			}

			@Override
			public void onNext(BaseResponse baseResponse) {
				Log.e(baseResponse.getMessage(), baseResponse.getMessage());
			}
		};

		// subscribe
		call.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	/**
	 * Get stored session data
	 *
	 * @param context Activity context
	 */
	public static String getKeyUser(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// Returns an empty string when no user is stored, including after logout.
		return pref.getString(KEY_USER, "");
	}

	/**
	 * Get stored session data
	 */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<>();

		// user
		user.put(KEY_USER, pref.getString(KEY_USER, null));

		// username
		user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));

		// email
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

		// return user
		return user;
	}

	/**
	 * Returns the stored user login status
	 */
	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * Clear session details
	 */
	public void logoutUser() {

		// Clearing all data from Shared Preferences
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();

		attemptLogout();

		// After logout redirect user to Login Activity
		Intent i = new Intent(context, LoginActivity.class);
		// Closing all the Activities
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Starting Login Activity
		context.startActivity(i);

		// Reset separately because clear() above only empties the session file, not
		// "location_repo". This lets the last-location message show again after the next login.
		new LocationRepo(context).storeShowLastLocation(false);
	}

	/**
	 * Fire-and-forget. The session is already cleared locally, so the outcome only decides which
	 * dialog, if any, is shown while the calling screen is still open.
	 */
	private void attemptLogout() {

		Observable<BaseResponse> call = service.logout();

		Subscriber<BaseResponse> subscriber = new Subscriber<BaseResponse>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {

				// Once the login screen has cleared the task, this screen is finishing and has no
				// window left to show a dialog on.
				if (context.isFinishing()) {
					return;
				}

				RetrofitException retrofitError = (RetrofitException) e;

				if (retrofitError.getKind() == RetrofitException.Kind.HTTP) {

					// The HTTP error body is parsed as BaseResponse and its message is shown as
					// is.
					BaseResponse response = retrofitError.getErrorBodyAs(BaseResponse.class);
					CustomAlertDialog.openNeutralDialog(context, response.getMessage(), context.getString(R.string.txt_ok));

				} else if (retrofitError.getKind() == RetrofitException.Kind.NETWORK) {
					CustomAlertDialog.openDialogConnectionError(context);

				} else {
					CustomAlertDialog.openDialogUnknownError(context);
				}
			}

			@Override
			public void onNext(BaseResponse baseResponse) {
				Log.e(baseResponse.getMessage(), baseResponse.getMessage());
			}
		};

		// subscribe
		call.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}
}
