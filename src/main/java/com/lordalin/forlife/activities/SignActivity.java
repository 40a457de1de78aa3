/*
 * Registers a new account from an email, a first and last name, and a password typed twice.
 * sign_up runs form_validation, which marks every failing field. Only when all checks pass does it
 * show a loading dialog and send the lowercased email, the password and the names through
 * UserService on a background thread. A reply with data is shown in a dialog whose OK closes the
 * screen. In onError, HTTP 400 and 403 bodies, network failures and other errors each map to their
 * own dialog, and onDestroy unsubscribes from any pending registration.
 */
package com.lordalin.forlife.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.responses.UserRegisterBadResponse;
import com.lordalin.forlife.endpoint.responses.UserRegisterResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.Validators;

import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignActivity extends AppCompatActivity {

    private EditText email;
    private EditText firstname;
    private EditText lastname;
    private EditText password;
    private EditText password_confirm;
    private Button submit_button;

    /**
     * Created at the end of onCreate and shown before each request; onNext and onError must each
     * dismiss it, since either one can end the request.
     */
    private AlertDialog progressDialog;

    private UserService mUserService;
    /**
     * Replaced on every submission, so onDestroy cancels only the most recent registration
     * request.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        mUserService = new UserService((MainApplication) getApplication());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        submit_button = (Button) findViewById(R.id.submit_button);
        email = (EditText) findViewById(R.id.input_email);
        firstname = (EditText) findViewById(R.id.input_name);
        lastname = (EditText) findViewById(R.id.input_lastname);
        password = (EditText) findViewById(R.id.input_password);
        password_confirm = (EditText) findViewById(R.id.input_confirm_password);

        submit_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sign_up();
            }
        });

        // The keyboard's Done works only from the confirmation field and calls sign_up directly,
        // so an invalid form gets the error dialog here as well; returning false keeps the default
        // IME handling.
        password_confirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sign_up();
                }
                return false;
            }
        });

        // Create loading dialog
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        setFilters();
    }

    /**
     * Restricts both name fields to ASCII letters and spaces; the email and password fields get no
     * filter.
     */
    public void setFilters(){
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk must match in full or is dropped whole: typing "Anne-Marie"
                // key by key yields "AnneMarie", while pasting it inserts nothing. Accented
                // letters are refused too, and the empty check lets deletions through.
                if (source.equals("") || (source.toString()).matches("[a-zA-Z ]+") ){
                    return source;
                }
                else{
                    return "";
                }
            }
        };
        firstname.setFilters(filters);
        lastname.setFilters(filters);

    }

    /**
     * Runs every check without stopping at the first failure, so all wrong fields show an error at
     * once. Each failing check takes focus, so the last failing one in code order keeps it: with a
     * bad email and an empty last name, the email field ends focused.
     */
    public boolean form_validation(){
        boolean result = true;

        // validate password
        if(!Validators.passConfirm(password.getText().toString(), password_confirm.getText().toString())){
            result = false;
            password_confirm.setError(getResources().getString(R.string.err_psw_unconfirm));
            password_confirm.requestFocus();
        }

        // Runs after the confirmation match, so if the password is both too short and unmatched,
        // the password field takes focus from its confirmation unless a later check fails.
        if (!Validators.validPassword(password.getText().toString())) {
            result = false;
            password.setError(getResources().getString(R.string.err_psw_short));
            password.requestFocus();
        }

        // validate last name
        if(lastname.getText().toString().isEmpty() ) {
            result = false;
            lastname.setError(getResources().getString(R.string.err_field_required));
            lastname.requestFocus();
        }

        // validate first name
        if(firstname.getText().toString().isEmpty() ) {
            result = false;
            firstname.setError(getResources().getString(R.string.err_field_required));
            firstname.requestFocus();
        }

        // validate email
        if (!Validators.validEmail(email.getText().toString())) {
            result = false;
            email.setError(getResources().getString(R.string.err_invalid_email));
            email.requestFocus();
        }

        return result;

    }

    public void sign_up(){
        if(!form_validation()){
            CustomAlertDialog.openNeutralDialog(this, getResources().getString(R.string.err_form),
                    getResources().getString(R.string.txt_ok));
        }else {

            progressDialog.show();

            // Only the email is lowercased, after validation and whatever the device's language;
            // the password and names are sent as typed.
            Observable<UserRegisterResponse> call = mUserService.register(email.getText().toString().toLowerCase(Locale.ROOT),
                    password.getText().toString(), firstname.getText().toString(), lastname.getText().toString());

            // The request runs on a new thread and its callbacks return on the main thread, where
            // the dialogs and finish() run.
            mSubscription = call.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<UserRegisterResponse>() {
                        @Override
                        public void onNext(UserRegisterResponse userRegisterResponse) {
                            progressDialog.dismiss();
                            // A reply without data is treated as an unknown error, not as success.
                            if (userRegisterResponse != null  && userRegisterResponse.getData() != null) {
                                CustomAlertDialog.openNeutralDialogWithListener(SignActivity.this, userRegisterResponse.getData(),
                                        getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The screen closes only after the user acknowledges
                                                // the message; registering sets no activity result.
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                            }else{
                                CustomAlertDialog.openNeutralDialog(SignActivity.this,
                                        getString(R.string.err_unknown),
                                        getString(R.string.txt_ok));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();

                            // The cast treats every failure of this call as a RetrofitException,
                            // whose kind tells an HTTP status from a network problem or anything
                            // else.
                            RetrofitException error = (RetrofitException) e;
                            if (error.getKind() == RetrofitException.Kind.HTTP) {
                                int responseCode = error.getHTTPCode();

                                // The error body is parsed with a different type per status. A 400
                                // shows the message from UserRegisterBadResponse, and a 403 reuses
                                // UserRegisterResponse and shows its data. Any other status, such
                                // as 500, falls back to the unknown-error text.
                                switch(responseCode) {
                                    case 400:
                                        UserRegisterBadResponse bad_response = error.getErrorBodyAs(UserRegisterBadResponse.class);
                                        CustomAlertDialog.openNeutralDialog(SignActivity.this, bad_response.getErrorMsg(),
                                                getResources().getString(R.string.txt_ok));
                                        break;
                                    case 403:
                                        UserRegisterResponse forbidden_response = error.getErrorBodyAs(UserRegisterResponse.class);
                                        CustomAlertDialog.openNeutralDialog(SignActivity.this, forbidden_response.getData(),
                                                getResources().getString(R.string.txt_ok));
                                        break;
                                    default:
                                        CustomAlertDialog.openNeutralDialog(SignActivity.this,
                                                getString(R.string.err_unknown),
                                                getString(R.string.txt_ok));
                                        break;
                                }
                            } else if (error.getKind() == RetrofitException.Kind.NETWORK) {
                                // Network failures get the dedicated connection dialog instead of
                                // a text message.
                                CustomAlertDialog.openDialogConnectionError(SignActivity.this);
                            } else {
                                CustomAlertDialog.openNeutralDialog(SignActivity.this,
                                        getString(R.string.err_unknown),
                                        getString(R.string.txt_ok));
                            }
                        }

                        @Override
                        public void onCompleted() {
                            // Only logs; onNext has already dismissed the loading dialog before
                            // completion arrives.
                            Log.d("HTTP request ", "Completed");
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A registration still running would answer to this destroyed screen.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen, then the event still goes to the default handling,
        // whose return value is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
