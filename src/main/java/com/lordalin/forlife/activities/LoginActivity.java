/*
 * Shows a sign-in form, checks the email and password with Validators, and sends them to
 * UserService on a background thread. A successful response stores the user in SessionManager and
 * opens WelcomeActivity, while a failure shows a dialog chosen by the kind of error. On each start
 * the screen asks the App Invite API for a pending deep link. If the link holds the verify-email
 * marker, its last path segment is sent to verifyEmail as a token and the server's answer is shown
 * in a dialog. The login and verify subscriptions and the GoogleApiClient are released in
 * onDestroy, and mLoginInProgress keeps a second login from starting while one runs.
 */
package com.lordalin.forlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.models.User;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserLoginResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.SessionManager;
import com.lordalin.forlife.utils.Validators;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    // UI references.
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private Button mSignInBtn;
    private Button mSignUpBtn;
    private Button mForgotPassBtn;
    private SessionManager userSession;
    private UserService userService;
    private AlertDialog progressDialog;
    /**
     * Set to true when a login request starts and cleared in both onCompleted and onError. The
     * sign-in click handler ignores taps while it is true, so a repeated tap or the keyboard Done
     * action cannot send a second request.
     */
    private Boolean mLoginInProgress = false;
    /**
     * Built with enableAutoManage, so the library connects and disconnects it with this activity's
     * lifecycle and reports an unresolvable connection failure to onConnectionFailed.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Held so onDestroy can unsubscribe a login that is still running.
     */
    private Subscription loginSubscription;
    /**
     * Held so onDestroy can unsubscribe an email verification that is still running.
     */
    private Subscription verifyEmailSubscription;
    private String TAG = LoginActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Referencing activty elements
        userSession = new SessionManager(this);
        userService = new UserService((MainApplication)getApplication());
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        // Set up the login form.
        mEmailInput = (EditText) findViewById(R.id.input_email);
        mPasswordInput = (EditText) findViewById(R.id.input_password);
        mSignInBtn = (Button) findViewById(R.id.sign_in_button);
        mSignUpBtn = (Button) findViewById(R.id.btn_signup);
        mForgotPassBtn = (Button) findViewById(R.id.forgot_password);

        // Set listeners for the login and forgot pass button
        setListeners();

        // Must be built in onCreate, because onStart calls getInvitation with this client right
        // after.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve deep link when the activity is opened after click on link
        getInvitation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Auto-management is stopped before disconnecting, so the client is not reconnected or
        // managed for a screen that is gone.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
        // Requests still running would answer to this destroyed screen.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        if (verifyEmailSubscription != null) {
            verifyEmailSubscription.unsubscribe();
        }
    }

    public void setListeners() {
        // Call to a registration Activity when click the signup button
        mSignUpBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SignActivity.class);
                startActivity(intent);
            }
        });

        mSignInBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped while a request is in flight; attemptLogin sets the flag and
                // both subscriber endings clear it.
                if (!mLoginInProgress) {
                    attemptLogin();
                }
            }
        });

        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returns true only for the Done action, which marks it as handled. Other editor
                // actions go on to the system's default handling.
                boolean callLogin = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // Goes through the sign-in click listener, so the in-progress guard applies to
                    // the keyboard path as well.
                    mSignInBtn.callOnClick();
                    callLogin = true;
                }
                return callLogin;
            }
        });

        mForgotPassBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

    }

    /*
     * Sign in form validation
     */
    public boolean formValidation() {
        boolean valid = true;
        // Both checks always run, so each bad field shows its error. Focus goes to the last field
        // that failed: with a bad email and a too-short password, both get errors and the password
        // field takes focus.
        View focusView = null;

        if (!Validators.validEmail(mEmailInput.getText().toString())) {
            mEmailInput.setError(getResources().getString(R.string.err_invalid_email));
            focusView = mEmailInput;
            valid = false;
        }
        if (!Validators.validPassword(mPasswordInput.getText().toString())) {
            mPasswordInput.setError(getResources().getString(R.string.err_psw_short));
            focusView = mPasswordInput;
            valid = false;
        }

        if (!valid) {
            // focusView is always set when valid is false, because each check that clears valid
            // also sets it.
            focusView.requestFocus();
        }

        return valid;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        if (formValidation()) {
            // The loading dialog and the flag are set before the request is built. Every path that
            // ends the request, onCompleted or onError, undoes both.
            progressDialog.show();
            mLoginInProgress = true;

            // Reset errors.
            mEmailInput.setError(null);
            mPasswordInput.setError(null);

            String email = mEmailInput.getText().toString();
            String password = mPasswordInput.getText().toString();

            // No network call happens until the subscribe below; the subscriber's callbacks decide
            // what the user sees.
            Observable<UserLoginResponse> call = userService.login(email, password);
            Subscriber<UserLoginResponse> subscriber = new Subscriber<UserLoginResponse>() {

                @Override
                public void onCompleted() {
                    // onCompleted comes after onNext, so the session is already saved when
                    // WelcomeActivity starts. finish removes the login screen from the back stack.
                    progressDialog.dismiss();
                    mLoginInProgress = false;

                    Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    mLoginInProgress = false;

                    // A failure inside onNext arrives here too, and counts as an unexpected error.
                    RetrofitException error = RetrofitException.from(e, null);

                    if (error.getKind() == RetrofitException.Kind.HTTP) {
                        BaseResponse response = error.getErrorBodyAs(BaseResponse.class);

                        if (response != null) {
                            CustomAlertDialog.openNeutralDialog(LoginActivity.this,
                                    response.getMessage(),
                                    getString(R.string.txt_ok));
                        } else {
                            CustomAlertDialog.openDialogUnknownError(LoginActivity.this);
                        }
                    } else if (error.getKind() == RetrofitException.Kind.NETWORK) {
                        CustomAlertDialog.openDialogConnectionError(LoginActivity.this);
                    } else {
                        CustomAlertDialog.openDialogUnknownError(LoginActivity.this);
                    }
                }

                @Override
                public void onNext(UserLoginResponse userLoginResponse) {
                    User userData = userLoginResponse.getData();
                    // The saved email is the one typed in the form, not a value from the response.
                    // It can be read from the view here because the callbacks run on the main
                    // thread.
                    String user = userData.getUser();
                    String email = mEmailInput.getText().toString();
                    String username = userData.getUsername();
                    userSession.createLoginSession(user, username, email);
                }
            };

            // subscribeOn moves the request off the UI thread. observeOn brings every callback
            // back to the main thread, where the dialog, views and startActivity may be used.
            loginSubscription = call.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    private void getInvitation() {
        // Passing false means the API does not launch the deep link itself, so the link is handled
        // only by the callback below.
        PendingResult<AppInviteInvitationResult> pendingResult = AppInvite.AppInviteApi.getInvitation(
                mGoogleApiClient, this, false);
        pendingResult.setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
            @Override
            public void onResult(@NonNull AppInviteInvitationResult result) {
                if (result.getStatus().isSuccess()) {
                    // Extract deep link from Intent
                    Intent intent = result.getInvitationIntent();
                    String deepLink = AppInviteReferral.getDeepLink(intent);

                    if (deepLink.contains(getString(R.string.verify_email_deeplink))) {
                        // The token is the text after the last slash. A link ending in
                        // "/verify/abc123" yields "abc123", and a link with no slash is passed
                        // whole, since lastIndexOf returns -1 and the substring starts at 0.
                        verifyEmail(deepLink.substring(deepLink.lastIndexOf("/") + 1));
                    }
                    // The link is used once: later starts of this screen find no link.
                    setIntent(new Intent());

                    // The result has been used, so the pending request is cancelled.
                    pendingResult.cancel();
                } else {
                    Log.d(TAG, "getInvitation: no deep link found.");
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Invitations) will not
        // be available.
        Log.w(TAG, "onConnectionFailed:" + connectionResult);
        // The user is told with a generic error dialog and stays on the login form. Invitations
        // and email verification will not arrive.
        CustomAlertDialog.openDialogUnknownError(this);
    }

    private void verifyEmail(String emailValidationToken){
        // Runs the request and its unsubscription on the I/O scheduler and delivers results on the
        // main thread, so the dialogs can be shown from the callbacks.
        verifyEmailSubscription = userService.verifyEmail(emailValidationToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(new Subscriber<BaseResponse>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable throwable) {
                    // The cast expects every error here to be a RetrofitException. NETWORK shows
                    // the connection dialog, and any other kind shows the server's message if the
                    // body parses; with no body, no dialog is shown.
                    RetrofitException error = (RetrofitException) throwable;
                    BaseResponse response = error.getErrorBodyAs(BaseResponse.class);

                    if (error.getKind() == RetrofitException.Kind.NETWORK){
                        CustomAlertDialog.openDialogConnectionError(LoginActivity.this);
                    } else if(response != null) {
                        CustomAlertDialog.openNeutralDialog(LoginActivity.this,
                                response.getMessage(), getString(R.string.txt_ok));
                    }
                }

                @Override
                public void onNext(BaseResponse response) {
                    // A response with a message shows that message. A missing response or a null
                    // message falls back to the generic error dialog.
                    if (response != null && response.getMessage() != null){
                        CustomAlertDialog.openNeutralDialog(LoginActivity.this,
                                response.getMessage(), getString(R.string.txt_ok));
                    }else {
                        CustomAlertDialog.openDialogUnknownError(LoginActivity.this);
                    }
                }
            });
    }
}
