/*
 * Runs a points-transfer form. It loads the user's balance when the view is created, validates the
 * recipient email, amount and message as fields lose focus, and asks the server whether the email
 * belongs to a registered user. Pressing the button repeats that server check with goTransfer set,
 * then runs full validation and opens ReconfirmPasswordActivity; the transfer is sent only when
 * onActivityResult gets RESULT_OK. The balance field, the button's enabled state and the shared
 * loading dialog tie these steps together, and every request goes into one CompositeSubscription
 * that onDestroyView clears.
 */
package com.lordalin.forlife.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.activities.ReconfirmPasswordActivity;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserGetPointsResponse;
import com.lordalin.forlife.endpoint.responses.UserValidEmailResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.SessionManager;
import com.lordalin.forlife.utils.Validators;

import java.util.HashMap;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TransferFragment extends Fragment {

    private static final String TAG = TransferFragment.class.getName();
    private AlertDialog progressDialog;

    /**
     * Request code for ReconfirmPasswordActivity; onActivityResult ignores results that carry any
     * other code.
     */
    public static final int REQUEST_CODE = 1;
    private EditText email, transferAmount, message;
    private Button btn_transfer;
    private TextView balanceAmount;
    private UserService mUserService;
    private SessionManager userInfo;
    /**
     * clear() is used rather than unsubscribe(), so the composite stays usable: in RxJava 1
     * anything added after unsubscribe() would be cancelled at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private Unregistrar keyboardUnregistrar;
    /**
     * Stays 0 until getPoints answers. Until then every positive amount fails the balance rule;
     * for example, with balance 0 an amount of 5 gives 0 < 5, which is invalid.
     */
    private int balance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_transfer, container, false);

        balanceAmount = (TextView) view.findViewById(R.id.balance_amount);

        email = (EditText) view.findViewById(R.id.input_email);
        transferAmount = (EditText) view.findViewById(R.id.input_amount);
        message = (EditText) view.findViewById(R.id.input_message);

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

        btn_transfer = (Button) view.findViewById(R.id.submit_button);
        // The button starts disabled, and only the validation listeners and the server email check
        // turn it on.
        btn_transfer.setEnabled(false);

        // initFragment must come first: setBalance shows the loading dialog and calls
        // mUserService. The filters and listeners then attach to fields that already exist.
        initFragment();
        setBalance();
        setFilters();
        setListeners();

        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(
            getActivity(),
            new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    // Activates form validation when the keyboard is closed and the fields have values
                    if (!isOpen &&
                        email.getText().toString().length() > 0 &&
                        transferAmount.getText().toString().length() > 0 &&
                        message.getText().toString().length() > 0) {
                        if (formValidation(true)) {
                            btn_transfer.setEnabled(true);
                        }
                    }
                }
            }
        );

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running and the keyboard listener would reach this fragment after its
        // view is gone; its loader closes with it.
        subscriptions.clear();
        keyboardUnregistrar.unregister();
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {

        super.onResume();

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * A null field fails the instanceof test, so each helper is created once; callers such as
     * setBalance and onActivityResult can call this again at no cost.
     */
    public void initFragment() {

        if (!(mUserService instanceof UserService)) {
            mUserService = new UserService((MainApplication) getActivity().getApplication());
        }

        if (!(userInfo instanceof SessionManager)) {
            userInfo = new SessionManager(getActivity());
        }

        if (progressDialog == null) {
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }

    }

    /**
     * Does not transfer directly. It starts the server email check in transfer mode, which leads
     * to password reconfirmation and then to onActivityResult.
     */
    public void transferPoints () {
        valid4LifeEmail(true);
    }

    /**
     * Checks every rule without stopping at the first failure, so several fields can be marked in
     * one pass. setterOn decides whether error markers are shown. On failure it disables the
     * button, but it never enables it; callers do that.
     */
    public boolean formValidation(boolean setterOn) {

        boolean valid = true;

        if (transferAmount.getText().toString().isEmpty()) {
            valid = false;

            if (setterOn) {
                transferAmount.setError(getResources().getString(R.string.err_field_required));
            }

        }

        // Integer.parseInt only sees digits because of the filters in setFilters, and the
        // 8-character cap keeps the value at most 99,999,999, inside int range. An amount of "0"
        // passes the emptiness check but fails here.
        if (transferAmount.getText().toString().length() > 0 && Integer.parseInt(transferAmount.getText().toString()) <= 0) {
            valid = false;

            if (setterOn) {
                transferAmount.setError(getResources().getString(R.string.err_greater_than_zero));
            }

        }

        // Example: balance 100 and amount "150" gives 100 < 150, so the form is invalid. The
        // message uses the balance text as displayed, not the int.
        if (transferAmount.getText().toString().length() > 0 && balance < Integer.parseInt(transferAmount.getText().toString())) {
            valid = false;

            String err = String.format(getString(R.string.err_invalid_tranfers_amount), balanceAmount.getText().toString());
            if (setterOn) {
                transferAmount.setError(err);
            }

        }

        if (message.getText().toString().isEmpty()) {
            valid = false;

            if (setterOn) {
                message.setError(getResources().getString(R.string.err_field_required));
            }

        }

        // The email is checked as typed here, while the server check and the transfer use a
        // lower-cased copy.
        if (!Validators.validEmail(email.getText().toString())) {
            valid = false;

            if (setterOn) {
                email.setError(getResources().getString(R.string.err_invalid_email));
            }

        }

        if (!valid) {
            btn_transfer.setEnabled(false);
        }

        return valid;
    }

    public void setListeners () {

        btn_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferPoints();
            }
        });

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus leaving the message runs a silent check. On a pass the button turns on; on
                // a failure formValidation turns it off.
                if (!hasFocus) {

                    if (formValidation(false)) {
                        btn_transfer.setEnabled(true);
                    }

                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {

                    // A well-formed email triggers the server check without transferring. A
                    // malformed one is flagged only when the email is non-empty or both other
                    // fields are filled, so leaving an all-empty form shows nothing.
                    if (Validators.validEmail(email.getText().toString().toLowerCase(Locale.ROOT))) {
                        valid4LifeEmail(false);
                    } else if ((transferAmount.getText().toString().length() > 0 && message.getText().toString().length() > 0) || email.getText().toString().length() > 0) {
                        email.setError(getResources().getString(R.string.err_invalid_email));
                        CustomAlertDialog.openNeutralDialog(getActivity(),
                            getString(R.string.err_invalid_email),
                            getString(R.string.txt_ok));
                    }

                }
            }
        });

        transferAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {

                    // The balance and sign problems each get a dialog and a field error here, even
                    // though the silent formValidation below does not mark fields.
                    if (transferAmount.getText().toString().length() > 0 && balance < Integer.parseInt(transferAmount.getText().toString())) {

                        CustomAlertDialog.openNeutralDialog(getActivity(),
                            String.format(getString(R.string.err_invalid_tranfers_amount), balanceAmount.getText().toString()),
                            getString(R.string.txt_ok));

                        String err = String.format(getString(R.string.err_invalid_tranfers_amount), balanceAmount.getText().toString());
                        transferAmount.setError(err);
                    }

                    if (transferAmount.getText().toString().length() > 0 && Integer.parseInt(transferAmount.getText().toString()) <= 0) {

                        CustomAlertDialog.openNeutralDialog(getActivity(),
                            getString(R.string.err_greater_than_zero),
                            getString(R.string.txt_ok));

                        transferAmount.setError(getString(R.string.err_greater_than_zero));
                    }

                    // Unlike the other focus listeners, this one sets the button state explicitly
                    // in both directions.
                    if (formValidation(false)) {
                        btn_transfer.setEnabled(true);
                    } else {
                        btn_transfer.setEnabled(false);
                    }

                }
            }
        });

        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the message field runs a full check with field errors and shows a
                // form-error dialog on failure. Returning false leaves the editor action to the
                // system's default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {

                    if (formValidation(true)) {
                        btn_transfer.setEnabled(true);
                    } else {
                        CustomAlertDialog.openNeutralDialog(getActivity(),
                                getResources().getString(R.string.err_form),
                                getResources().getString(R.string.txt_ok));
                    }

                }
                return false;
            }
        });

    }

    public void setFilters () {

        InputFilter[] OnlyEmailChars = new InputFilter[1];
        OnlyEmailChars[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dStart, int dEnd) {
                // An empty chunk, as produced by deletions, is let through. Otherwise the whole
                // inserted chunk is kept only if every character is in the set, and it is dropped
                // entirely if any character is not.
                if (cs.equals("") || cs.toString().matches("[a-zA-Z0-9.@!#$%&'*+-/=?^_`{|}~]+")) {
                    return cs;
                }
                return "";
            }
        };
        email.setFilters(OnlyEmailChars);

        // Two filters run on the amount: the digit-only check, then an 8-character length cap.
        InputFilter[] OnlyDigits = new InputFilter[2];
        OnlyDigits[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dStart, int dEnd) {
                if (cs.equals("") || cs.toString().matches("[0-9]+")) {
                    return cs;
                }
                return "";
            }
        };
        OnlyDigits[1] = new InputFilter.LengthFilter(8);
        transferAmount.setFilters(OnlyDigits);

    }

    /**
     * The email is lower-cased with Locale.ROOT before it is sent. With goTransfer true the
     * loading dialog is shown and a positive answer leads on to reconfirmation; with false the
     * answer only updates the button and the field error.
     */
    public void valid4LifeEmail (boolean goTransfer) {

        Observable<UserValidEmailResponse> call = mUserService.valid4LifeEmail(email.getText().toString().toLowerCase(Locale.ROOT));

        if (goTransfer) {
            progressDialog.show();
        }

        // The request runs on a new thread and its callbacks come back on the main thread, because
        // they touch the views.
        subscriptions.add(call.subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<UserValidEmailResponse>() {
            @Override public void onCompleted() {
            }
            @Override public void onError(Throwable e) {
                progressDialog.dismiss();
                RetrofitException error = (RetrofitException) e;
                BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                Log.e("Email Validation Err", e.getMessage());
                if (error.getKind() == RetrofitException.Kind.NETWORK) {
                    CustomAlertDialog.openDialogConnectionError(getActivity());
                } else if (errorBody != null && errorBody.getMessage() != null) {
                    CustomAlertDialog.openNeutralDialog(getActivity(), errorBody.getMessage(), getString(R.string.txt_ok));
                } else {
                    CustomAlertDialog.openDialogUnknownError(getActivity());
                }
            }

            @Override public void onNext(UserValidEmailResponse response) {

                 // An address with no registered user blocks the button in both modes and shows
                 // the error both on the field and in a dialog.
                 if (!response.getData().getUserExist()) {
                     btn_transfer.setEnabled(false);
                     email.setError(getResources().getString(R.string.err_invalid_4life_email));
                     CustomAlertDialog.openNeutralDialog(getActivity(),
                         getString(R.string.err_invalid_4life_email),
                         getString(R.string.txt_ok));
                 } else if (goTransfer) {

                     if (!formValidation(true)) {
                         btn_transfer.setEnabled(false);
                         CustomAlertDialog.openNeutralDialog(getActivity(),
                             getResources().getString(R.string.err_form),
                             getResources().getString(R.string.txt_ok));
                     } else {
                         // The button stays disabled while the password screen is open, so a
                         // second tap cannot launch it again; onActivityResult re-enables it.
                         btn_transfer.setEnabled(false);
                         HashMap<String, String> info = userInfo.getUserDetails();
                         Intent i = new Intent(getActivity(), ReconfirmPasswordActivity.class);
                         // Only the username from the session details is passed to the
                         // reconfirmation screen, under the key "username".
                         i.putExtra("username", info.get("username"));
                         startActivityForResult(i, REQUEST_CODE);
                     }

                 } else if (!goTransfer && formValidation(false)) {
                     btn_transfer.setEnabled(true);
                 }
                // Reached on every onNext path, so the loader shown in transfer mode closes
                // whatever the server answered.
                progressDialog.dismiss();
            }
        }));

    }

    public void setBalance () {

        // Calling initFragment here means setBalance also works when it is called again from the
        // success dialog.
        initFragment();
        progressDialog.show();

        // Fetch the user's points
        Observable<UserGetPointsResponse> call = mUserService.getPoints();

        subscriptions.add(call.subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<UserGetPointsResponse>() {
            @Override
            public void onCompleted() {

            }
            @Override
            public void onError(Throwable e) {

                progressDialog.dismiss();

                RetrofitException error = (RetrofitException) e;
                BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                // The network, HTTP and other error kinds differ only in the message shown. All of
                // them go to backToMainMenu once dismissed.
                if (error.getKind() == RetrofitException.Kind.NETWORK) {
                    CustomAlertDialog.openNeutralDialogWithListener(TransferFragment.this.getActivity(),
                            getString(R.string.err_connection),
                            getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    backToMainMenu();
                                }
                            });

                } else if(error.getKind() == RetrofitException.Kind.HTTP) {
                    CustomAlertDialog.openNeutralDialogWithListener(TransferFragment.this.getActivity(),
                            errorBody.getMessage(),
                            getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    backToMainMenu();
                                }
                            });
                } else {
                    CustomAlertDialog.openNeutralDialogWithListener(TransferFragment.this.getActivity(),
                            getString(R.string.err_unknown),
                            getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    backToMainMenu();
                                }
                            });
                }
            }

            @Override
            public void onNext(UserGetPointsResponse response) {
                progressDialog.dismiss();

                if (response != null && response.getData() != null) {
                    // The raw points feed the amount rule in formValidation, and the formatted
                    // text feeds both the display and the over-balance messages.
                    balance = response.getData().getPoints();
                    balanceAmount.setText(Validators.numberFormat(response.getData().getPoints()));
                } else {
                    CustomAlertDialog.openNeutralDialogWithListener(TransferFragment.this.getActivity(),
                            getString(R.string.err_unknown),
                            getString(R.string.txt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    backToMainMenu();
                                }
                            });
                }
            }
        }));

    }

    /**
     * Opens the drawer and replaces the content area with MainMenuFragment under MainActivity's
     * main fragment tag. It is used after failures and after a successful transfer.
     */
    public void backToMainMenu () {
        // Open drawer and load home fragment
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);

        Fragment fragment = new MainMenuFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_main, fragment, MainActivity.TAG_MAIN_FRAGMENT);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == REQUEST_CODE) {

            // Any result for this request code re-enables the button, including a cancelled
            // reconfirmation, so the user can try again.
            btn_transfer.setEnabled(true);

            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                initFragment();
                progressDialog.show();

                // The amount, lower-cased email and message are read from the fields when the
                // reconfirmation returns, not when the button was pressed.
                Observable<BaseResponse> call = mUserService.transfer(Integer.parseInt(transferAmount.getText().toString()), email.getText().toString().toLowerCase(Locale.ROOT), message.getText().toString());
                subscriptions.add(call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        progressDialog.dismiss();

                        // Get error in standard format
                        RetrofitException error = (RetrofitException) e;
                        BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                        // Unlike setBalance, transfer errors only show a dialog and keep the form
                        // filled in, so the user can retry.
                        if (error.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openNeutralDialog(TransferFragment.this.getActivity(),
                                getString(R.string.err_connection),
                                getString(R.string.txt_ok));

                        } else if(error.getKind() == RetrofitException.Kind.HTTP) {
                            CustomAlertDialog.openNeutralDialog(TransferFragment.this.getActivity(),
                                errorBody.getMessage(),
                                getString(R.string.txt_ok));
                        } else {
                            CustomAlertDialog.openNeutralDialog(TransferFragment.this.getActivity(),
                                getString(R.string.err_unknown),
                                getString(R.string.txt_ok));
                        }
                    }

                    @Override
                    public void onNext(BaseResponse response) {

                        progressDialog.dismiss();

                        // Any non-null response counts as success; the form is reset only after
                        // the user dismisses the success dialog.
                        if (response != null) {
                            CustomAlertDialog.openNeutralDialogWithListener(TransferFragment.this.getActivity(),
                                    getString(R.string.txt_transfers_success),
                                    getString(R.string.txt_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                            // Reloads the balance and clears the form before
                                            // backToMainMenu switches to the main menu.
                                            setBalance();
                                            btn_transfer.setEnabled(false);
                                            email.setText("");
                                            email.setError(null);
                                            transferAmount.setText("");
                                            message.setText("");
                                            backToMainMenu();

                                        }
                                    });
                        } else {
                            // A null response leaves the form as it was and reports an unknown
                            // error.
                            CustomAlertDialog.openNeutralDialog(TransferFragment.this.getActivity(),
                                getString(R.string.err_unknown),
                                getString(R.string.txt_ok));
                        }

                    }// end onNext

                }));
            }

        }

    }

}
