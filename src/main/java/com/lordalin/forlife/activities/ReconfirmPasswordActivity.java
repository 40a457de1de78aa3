/*
 * Asks a user who is already identified to type their password again, and reports success back to
 * the screen that started it. onCreate fills the disabled email field from the "username" extra
 * and wires the buttons and the keyboard. getConfirmation validates both fields, shows a loading
 * dialog and sends the email and password through UserService on a background thread. A non-null
 * reply sets RESULT_OK and closes the screen, an error shows a failure dialog, and onDestroy drops
 * any pending request. The forgot-password path closes this screen without setting a result.
 */
package com.lordalin.forlife.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.SessionManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ReconfirmPasswordActivity extends AppCompatActivity {

    private Button mForgotPsw;

    private EditText mEmail;
    private EditText mPassword;
    private Button mConfirm;
    /**
     * Created once in onCreate; shown before each request and dismissed by both onNext and
     * onError.
     */
    private AlertDialog progressDialog;
    private Bundle params;
    private UserService mUserService;
    private SessionManager userSession;
    /**
     * Holds the latest confirmation request so onDestroy can unsubscribe from it; null until the
     * first valid submission.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconfirm_password);

        mUserService = new UserService((MainApplication)getApplication());
        userSession = new SessionManager(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmail = (EditText) findViewById(R.id.input_email);
        // Disabled so the email comes only from the launching intent's extras; the user edits just
        // the password.
        mEmail.setEnabled(false);
        mPassword = (EditText) findViewById(R.id.input_password);
        mPassword.requestFocus();

        mConfirm = (Button) findViewById(R.id.confirm_button);

        mForgotPsw = (Button) findViewById(R.id.forgot_password);


        // Create loading dialog
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        // Null when the screen starts without extras; the email field then stays empty and
        // validForm rejects the form.
        params = getIntent().getExtras();

        if (params != null) {
            mEmail.setText(params.getString("username"));
        }

        setListeners();

        // Installed after the email is set from the extras, so the prefilled value is not passed
        // through the filter.
        setFilters();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the foreground, not only at creation, so the session check
        // repeats when the user comes back from another screen.
        userSession.checkSessionStatus();
    }

    void setListeners() {

        mForgotPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished without setResult, so the caller receives
                // RESULT_CANCELED rather than a confirmation.
                Intent i = new Intent(v.getContext(), ForgotPasswordActivity.class);
                startActivity(i);
                finish();
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getConfirmation();
            }
        });

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // From the keyboard, an incomplete form only gets its fields marked; the button
                // path through getConfirmation also opens the missing-fields dialog.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validForm()) {
                        getConfirmation();
                    }
                }
                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs.
                return false;
            }
        });

    }

    void setFilters() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Accepts an edit only if every inserted character is a letter, digit, dot or @;
                // otherwise the whole chunk is dropped, so pasting "a b@x" inserts nothing. The
                // empty check lets deletions through, which the + pattern alone would refuse.
                if (source.equals("") || (source.toString()).matches("[a-zA-Z0-9.@]+") ){
                    return source;
                }
                else{
                    return "";
                }
            }
        };
        mEmail.setFilters(filters);
    }

    /**
     * Checks the email before the password, so when both are empty the password field ends up
     * holding focus; each failing field gets its own error mark.
     */
    public boolean validForm(){
        boolean result = true;

        if (mEmail.getText().toString().isEmpty()) {
            result = false;
            mEmail.setError(getResources().getString(R.string.err_field_required));
            mEmail.requestFocus();
        }

        if (mPassword.getText().toString().isEmpty() ) {
            result = false;
            mPassword.setError(getResources().getString(R.string.err_field_required));
            mPassword.requestFocus();
        }

        return result;
    }

    void getConfirmation() {

        if(!validForm()){
            CustomAlertDialog.openNeutralDialog(this, getResources().getString(R.string.err_passconfirm_missing),
                    getResources().getString(R.string.txt_ok));
        }
        else{
            progressDialog.show();
            // The email is read back from the disabled field, so it is the value received in the
            // extras.
            Observable<BaseResponse> call = mUserService.confirmPassword(mEmail.getText().toString(),
                    mPassword.getText().toString());

            // The request runs on a fresh thread and its callbacks come back on the main thread,
            // where the dialogs and finish() can touch the UI.
            mSubscription = call.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(BaseResponse response) {

                            progressDialog.dismiss();
                            // Any non-null reply counts as success and its contents are not
                            // inspected; the empty result intent carries no data, only RESULT_OK.
                            if (response != null) {
                                Intent resultIntent = new Intent();
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            else {
                                CustomAlertDialog.openNeutralDialog(ReconfirmPasswordActivity.this,
                                        getString(R.string.err_unknown),
                                        getString(R.string.txt_ok));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every failure, whether from the network or a refusal by the server,
                            // leads to the same password-failed message.
                            progressDialog.dismiss();
                            CustomAlertDialog.openNeutralDialog(ReconfirmPasswordActivity.this,
                                    getResources().getString(R.string.err_passconfirm_failed),
                                    getResources().getString(R.string.txt_ok));

                        }
                    });
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A confirmation still running would answer to this destroyed screen.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen, yet every item is reported as handled by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes without a result, so the caller sees RESULT_CANCELED; the
            // event is still passed to the default handling afterwards.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
