/*
 * Runs a screen with two forms: mode 0 asks for an email address and requests a password reset,
 * and mode 1 asks for a new password twice and submits it with a reset token. The mode and token
 * come from intent extras on first launch, from the saved bundle after recreation, or from an app
 * invite deep link, which can switch the screen to mode 1 after it is already showing.
 * toggleUIMode shows only the views for the current mode. resetPassword validates that mode's
 * fields and sends the request through UserService on a new thread, with results handled on the
 * main thread. One mSubscription field tracks the running request: it is replaced on each new
 * request and released in onDestroy. A success message is shown in a dialog whose OK button closes
 * the screen.
 */
package com.lordalin.forlife.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserForgotPasswordResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.Validators;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordActivity extends AppCompatActivity implements
    GoogleApiClient.OnConnectionFailedListener {

  /**
   * Log tag taken from the class name.
   */
  private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
  
  /**
   * Key for the mode int, used both as an intent extra and in the saved bundle; 1 selects the
   * new-password form and any other value selects the email form.
   */
  public static final String ARG_RESET_MODE = "reset_arg";
  /**
   * Key for the reset token, used both as an intent extra and in the saved bundle.
   */
  public static final String ARG_TOKEN = "token_arg";

  // UI references.
  private AutoCompleteTextView mEmailView;
  private TextView mSubtitleView;
  private TextView mEmailLabel;
  private TextView mPasswordLabel;
  private TextView mConfirmPasswordLabel;
  private EditText mPasswordView;
  private EditText mRepeatPasswordView;
  /**
   * Token sent with the new password in mode 1; it stays null unless it comes from the extra, the
   * saved bundle or a deep link.
   */
  private String mToken;
  /**
   * Loading dialog shown before each request and dismissed in onNext or onError.
   */
  private AlertDialog progressDialog;

  /**
   * 1 means the new-password form and anything else means the email form; toggleUIMode and
   * resetPassword both branch on it.
   */
  private int mUIMode;
  /**
   * Latest request; a new request first unsubscribes the previous one if it is still running, so
   * only one response reaches the screen.
   */
  private Subscription mSubscription;

  private UserService mUserService;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);

    // Set up the password form.
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
    mSubtitleView = (TextView) findViewById(R.id.subtitle);
    mEmailLabel = (TextView) findViewById(R.id.label_email);
    mPasswordLabel = (TextView) findViewById(R.id.label_password);
    mConfirmPasswordLabel = (TextView) findViewById(R.id.label_confirm_password);

    // Pressing the keyboard's done action in the email field submits the same way as the button;
    // returning true consumes the action, and other actions fall through to default handling.
    mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
          resetPassword();
          return true;
        }
        return false;
      }
    });

    mPasswordView = (EditText) findViewById(R.id.password);
    mRepeatPasswordView = (EditText) findViewById(R.id.repeat_password);
    // Done on the confirmation field submits the new-password form, since it is the last field of
    // that form.
    mRepeatPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
          resetPassword();
          return true;
        }
        return false;
      }
    });

    //Set up deeplink
    deepLinkSetUp();

    // The button calls resetPassword, which decides from mUIMode which form to validate and send.
    Button mPasswordResetButton = (Button) findViewById(R.id.btn_reset_password);
    mPasswordResetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        resetPassword();
      }
    });

    // Progress dialog
    progressDialog = CustomAlertDialog.createLoadingDialog(this);

    // Service
    mUserService = new UserService((MainApplication) getApplication());

    // Mode
    if (savedInstanceState == null) {
      // A missing extra defaults to 0, so a plain launch shows the email form; the token may be
      // null here.
      mUIMode = getIntent().getIntExtra(ARG_RESET_MODE, 0);
      mToken = getIntent().getStringExtra(ARG_TOKEN);
    } else {
      // Restoring both values keeps a mode switched by a deep link, and its token, across
      // recreation such as a rotation.
      mUIMode = savedInstanceState.getInt(ARG_RESET_MODE);
      mToken = savedInstanceState.getString(ARG_TOKEN);
    }

    // Views start in the layout's own state, so the mode must be applied once here before the user
    // sees the form.
    toggleUIMode();
  }

  /**
   * Sets the title, subtitle and visibility of both field groups for mUIMode; it runs from
   * onCreate and again from the deep link callback, which can arrive after the form is shown.
   */
  private void toggleUIMode() {
    if (mUIMode == 1) {
      getSupportActionBar().setTitle(R.string.title_reset_password);
      mEmailView.setVisibility(View.GONE);
      mEmailLabel.setVisibility(View.GONE);
      mSubtitleView.setText(getString(R.string.txt_enter_new_password));
      mPasswordView.setVisibility(View.VISIBLE);
      mPasswordLabel.setVisibility(View.VISIBLE);
      mConfirmPasswordLabel.setVisibility(View.VISIBLE);
      mRepeatPasswordView.setVisibility(View.VISIBLE);
    } else {
      getSupportActionBar().setTitle(R.string.title_forgot_password);
      mSubtitleView.setText(getString(R.string.txt_enter_email));
      mEmailLabel.setVisibility(View.VISIBLE);
      mEmailView.setVisibility(View.VISIBLE);
      mConfirmPasswordLabel.setVisibility(View.GONE);
      mPasswordLabel.setVisibility(View.GONE);
      mPasswordView.setVisibility(View.GONE);
      mRepeatPasswordView.setVisibility(View.GONE);
    }
  }

  /* For deep linking */
  private void deepLinkSetUp() {
    // Initialize GoogleApiClient
    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addApi(AppInvite.API)
        .build();

    // Check if this app was launched from a deep link. Setting autoLaunchDeepLink to true
    // would automatically launch the deep link if one is found.
    boolean autoLaunchDeepLink = false;
    // The invitation lookup is asynchronous and does not launch the link itself; the client is
    // auto-managed, so it follows this activity's lifecycle and connection failures reach
    // onConnectionFailed.
    AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
        .setResultCallback(
            new ResultCallback<AppInviteInvitationResult>() {
              @Override
              public void onResult(@NonNull AppInviteInvitationResult result) {
                if (result.getStatus().isSuccess()) {
                  Intent intent = result.getInvitationIntent();
                  String deepLink = AppInviteReferral.getDeepLink(intent);
                  // Only links containing the reset deep link string are handled; the token is
                  // everything after the last slash, so a link ending in "/abc123" yields "abc123"
                  // and switches the screen to mode 1.
                  if (deepLink.contains(getString(R.string.reset_psw_deeplink))) {
                    mToken = deepLink.substring(deepLink.lastIndexOf("/") + 1);
                    mUIMode = 1;
                    toggleUIMode();
                  }
                } else {
                  Log.d(TAG, "getInvitation: no deep link found.");
                }
              }
            });
  }

  /**
   * Validates the fields of the current mode. On the first failure it sets an error on that field,
   * focuses it and sends nothing; otherwise it shows the loader and subscribes to the matching
   * UserService call.
   */
  private void resetPassword() {

    if (mUIMode == 1) {
      // Reset password mode, check password params

      View focusView = null;

      String password = mPasswordView.getText().toString();
      String repeatPassword = mRepeatPasswordView.getText().toString();

      boolean cancel = false;

      // Check for a password
      if (TextUtils.isEmpty(password)) {
        mPasswordView.setError(getString(R.string.err_field_required));
        focusView = mPasswordView;
        cancel = true;
      }else if (!Validators.validPassword(password)) {
        mPasswordView.setError(getString(R.string.err_psw_short));
        focusView = mPasswordView;
        cancel = true;
      } else if (!password.equals(repeatPassword)) {
        mRepeatPasswordView.setError(getString(R.string.err_psw_unconfirm));
        focusView = mRepeatPasswordView;
        cancel = true;
      }
      if (cancel) {
        focusView.requestFocus();
      } else {
        progressDialog.show();
        // Both entries go to the service, not just the password, together with the token taken
        // from the extra, the saved bundle or the deep link.
        Observable<BaseResponse> observable = mUserService.updatePassword(mToken, password, repeatPassword);
        if (observable != null) {
          // Drops any earlier request still in flight so its late answer cannot open a second
          // dialog.
          if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
          }
          // The call runs on a new thread and its callbacks come back on the main thread, where
          // dialogs and finish() can be used.
          mSubscription = observable
              .subscribeOn(Schedulers.newThread())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Subscriber<BaseResponse>() {

                @Override
                public void onCompleted() {
                  // Completion needs no UI work; onNext has already dismissed the loader and shown
                  // the result.
                  if (!isUnsubscribed()) unsubscribe();
                }

                @Override
                public void onError(Throwable e) {

                  if (progressDialog != null) {
                    progressDialog.dismiss();
                  }

                  // Errors are handled as RetrofitException. NETWORK opens the connection dialog,
                  // HTTP shows the message from the parsed error body if it has one, and every
                  // other case opens the unknown-error dialog.
                  RetrofitException error = (RetrofitException) e;
                  if (error.getKind() == RetrofitException.Kind.NETWORK) {
                    CustomAlertDialog.openDialogConnectionError(ForgotPasswordActivity.this);
                  }else if (error.getKind() == RetrofitException.Kind.HTTP) {
                    BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                    if (errorBody != null && errorBody.getMessage() != null) {
                      CustomAlertDialog.openNeutralDialog(ForgotPasswordActivity.this, errorBody.getMessage(), getString(R.string.txt_ok));
                    }else {
                      CustomAlertDialog.openDialogUnknownError(ForgotPasswordActivity.this);
                    }
                  }else {
                    CustomAlertDialog.openDialogUnknownError(ForgotPasswordActivity.this);
                  }
                }

                @Override
                public void onNext(BaseResponse resultResponse) {

                  if (progressDialog != null) {
                    progressDialog.dismiss();
                  }

                  // The server's message is shown and OK closes the screen; a null response or
                  // message opens the unknown-error dialog instead.
                  if (resultResponse != null && resultResponse.getMessage() != null) {
                    CustomAlertDialog.openNeutralDialogWithListener(ForgotPasswordActivity.this, resultResponse.getMessage(),
                        getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                          }
                        });
                  }else {
                    CustomAlertDialog.openDialogUnknownError(ForgotPasswordActivity.this);
                  }
                }
              });
        }
      }
    }else {
      // Forgot password mode
      View focusView = null;

      // Store values at the time of the reset attempt.
      String email = mEmailView.getText().toString();

      boolean cancel = false;

      // Check for a valid email address.
      if (TextUtils.isEmpty(email) || !Validators.validEmail(email)) {
        mEmailView.setError(getString(R.string.err_invalid_email));
        focusView = mEmailView;
        cancel = true;
      }

      if (cancel) {
        // There was an error; don't attempt reset and focus the first
        // form field with an error.
        focusView.requestFocus();
      } else {
        // Show a progress spinner, and kick off a background task to
        // perform the password reset request.
        progressDialog.show();
        // Only the email is sent; no token is needed in this mode.
        Observable<UserForgotPasswordResponse> observable = mUserService.resetPassword(email);
        if (observable != null) {
          // Same rule as the new-password request: one live request at a time.
          if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
          }
          mSubscription = observable
              .subscribeOn(Schedulers.newThread())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Subscriber<UserForgotPasswordResponse>() {

                @Override
                public void onCompleted() {
                  if (!isUnsubscribed()) unsubscribe();
                }

                @Override
                public void onError(Throwable e) {

                  if (progressDialog != null) {
                    progressDialog.dismiss();
                  }

                  // Error handling is the same as for the new-password request: connection dialog,
                  // server message or unknown error.
                  RetrofitException error = (RetrofitException) e;
                  if (error.getKind() == RetrofitException.Kind.NETWORK) {
                    CustomAlertDialog.openDialogConnectionError(ForgotPasswordActivity.this);
                  }else if (error.getKind() == RetrofitException.Kind.HTTP) {
                    BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                    if (errorBody != null && errorBody.getMessage() != null) {
                      CustomAlertDialog.openNeutralDialog(ForgotPasswordActivity.this, errorBody.getMessage(), getString(R.string.txt_ok));
                    }else {
                      CustomAlertDialog.openDialogUnknownError(ForgotPasswordActivity.this);
                    }
                  }else {
                    CustomAlertDialog.openDialogUnknownError(ForgotPasswordActivity.this);
                  }
                }

                @Override
                public void onNext(UserForgotPasswordResponse resultResponse) {

                  if (progressDialog != null) {
                    progressDialog.dismiss();
                  }

                  // On a message, OK dismisses the dialog and finishes the activity, returning to
                  // the previous screen.
                  if (resultResponse != null && resultResponse.getMessage() != null) {
                    CustomAlertDialog.openNeutralDialogWithListener(ForgotPasswordActivity.this, resultResponse.getMessage(),
                        getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                          }
                        });
                  }else {
                      // In this mode a missing message opens a neutral dialog with the
                      // unknown-error text, unlike the new-password branch.
                      CustomAlertDialog.openNeutralDialog(ForgotPasswordActivity.this, getString(R.string.err_unknown), getString(R.string.txt_ok));
                  }
                }
              });
        }
      }

    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saved here so onCreate restores the mode and token instead of rereading the intent.
    savedInstanceState.putInt(ARG_RESET_MODE, mUIMode);
    savedInstanceState.putString(ARG_TOKEN, mToken);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A request still running would answer to this destroyed screen.
    if (mSubscription != null) {
      mSubscription.unsubscribe();
    }
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // The auto-managed client calls this when it cannot connect; the failure is logged and the
    // user sees the generic error dialog.
    Log.w(TAG, "onConnectionFailed:" + connectionResult);
    CustomAlertDialog.openDialogUnknownError(this);

  }
}
