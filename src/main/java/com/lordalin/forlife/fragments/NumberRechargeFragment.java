/*
 * Collects a name, a country code and a phone number, checks them locally, and then asks the
 * top-ups service to validate the number, passing the result to the hosting activity through
 * OnNumberRechargeListener. The fragment is its own TextWatcher on all three fields and keeps the
 * Next button enabled only while every field is filled and the number has at least 8 characters.
 * The button and the keyboard's Done action both run onNextClicked, which repeats the checks,
 * normalises the code and number, and calls validatePhoneNumber. The service and loading dialog
 * come from initFragment. Only a response marked valid reaches the listener, together with a token
 * from the service.
 */
package com.lordalin.forlife.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.TopUpsService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsValidateResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.Validators;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NumberRechargeFragment extends Fragment implements TextWatcher {
    private EditText mNameEdit;
    private EditText mCountryCodeEdit;
    private EditText mPhoneNumberEdit;
    private Button mNextButton;
    private AlertDialog mDialog;
    private TopUpsService mService;
    /**
     * The current validation request; it is unsubscribed in onDestroyView, or by its own
     * onCompleted.
     */
    private Subscription mSubscription;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnNumberRechargeListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_number_recharge, container, false);

        mNameEdit = (EditText) rootView.findViewById(R.id.txt_name);
        mNameEdit.addTextChangedListener(this);

        mCountryCodeEdit = (EditText) rootView.findViewById(R.id.country_code);
        // The phone filter is added before this fragment's watcher, so it runs first on each edit
        // and afterTextChanged sees the text as the filter leaves it.
        mCountryCodeEdit.addTextChangedListener(Validators.phoneFilter());
        mCountryCodeEdit.addTextChangedListener(this);

        mPhoneNumberEdit = (EditText) rootView.findViewById(R.id.phone_number);
        mPhoneNumberEdit.addTextChangedListener(Validators.phoneFilter());
        mPhoneNumberEdit.addTextChangedListener(this);
        mPhoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the number field bypasses the button's enabled state, which is why
                // onNextClicked checks the fields again.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NumberRechargeFragment.this.onNextClicked();
                    return true;
                }
                return false;
            }
        });

        mNextButton = (Button) rootView.findViewById(R.id.btn_next);
        // Stays disabled until afterTextChanged finds all fields filled.
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberRechargeFragment.this.onNextClicked();
            }
        });

        // The service and dialog are built here so onDestroyView can dismiss mDialog even when no
        // request was made.
        initFragment();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNumberRechargeListener) {
            mListener = (OnNumberRechargeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NumberRechargeFragment.OnNumberRechargeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void initFragment() {
        // instanceof is false for null, so this creates the service only when none exists yet;
        // repeated calls keep the same service and dialog.
        if (!(mService instanceof TopUpsService)) {
            mService = new TopUpsService((MainApplication) getActivity().getApplication());
        }
        if (mDialog == null) {
            mDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }
    }

    private void onNextClicked() {
        String name = mNameEdit.getText().toString();
        String countryCode = mCountryCodeEdit.getText().toString();
        String phoneNumber = mPhoneNumberEdit.getText().toString();
        // Checks run top to bottom and stop at the first failure, which gets the error and the
        // focus. The 8-character minimum applies to the raw input, before formatPhone strips a
        // leading zero.
        if (name.isEmpty()) {
            mNameEdit.setError(getString(R.string.err_field_required));
            mNameEdit.requestFocus();
        } else if (countryCode.isEmpty()) {
            mCountryCodeEdit.setError(getString(R.string.err_field_required));
            mCountryCodeEdit.requestFocus();
        } else if (phoneNumber.isEmpty()) {
            mPhoneNumberEdit.setError(getString(R.string.err_field_required));
            mPhoneNumberEdit.requestFocus();
        } else if (phoneNumber.length() < 8) {
            mPhoneNumberEdit.setError(getString(R.string.err_invalid_phone_length));
            mPhoneNumberEdit.requestFocus();
        } else {
            // Example: code "0034" and number "0612345678" become "+34" and "612345678".
            // "+34612345678" is validated locally, and then the service receives code "34" without
            // the plus.
            countryCode = formatCode(countryCode);
            phoneNumber = formatPhone(phoneNumber);

            if (!Validators.isValidPhoneNumber(countryCode + phoneNumber)) {
                mPhoneNumberEdit.setError(getString(R.string.err_invalid_phone));
                mPhoneNumberEdit.requestFocus();
            } else {
                // formatCode always leaves a leading "+", so substring(1) drops exactly that
                // character.
                validatePhoneNumber(name, countryCode.substring(1), phoneNumber);
            }
        }
    }

    /**
     * Removes an international "00" prefix or a single leading "0", then adds a leading "+" if
     * there is none. "34" and "0034" both give "+34", and "+34" is left unchanged.
     */
    private String formatCode(String code) {
        if (code.startsWith("00")) {
            code = code.substring(2);
        } else if (code.startsWith("0")) {
            code = code.substring(1);
        }

        if (!code.startsWith("+")) {
            code = "+" + code;
        }

        return code;
    }

    private String formatPhone(String phoneNumber) {
        // Strips only one leading zero: "0612" becomes "612" and "00612" becomes "0612".
        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
        }

        return phoneNumber;
    }

    private void validatePhoneNumber(final String name, final String code, final String number) {
        // Makes sure mService and mDialog exist before they are used.
        initFragment();
        mDialog.show();
        // The new subscription overwrites mSubscription. Callbacks run on the main thread, so they
        // may touch views and the listener.
        mSubscription = mService
                .validateNumber(code, number)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TopUpsValidateResponse>() {
                    @Override
                    public void onCompleted() {
                        // The loader is closed in onNext or onError, not here; this only releases
                        // the subscription once the stream ends.
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        RetrofitException error = (RetrofitException) e;
                        // NETWORK gets the connection dialog. HTTP shows the server message when
                        // the error body parses and has one, and otherwise the generic error. Any
                        // other kind gets the generic error.
                        if (error.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else if (error.getKind() == RetrofitException.Kind.HTTP) {
                            BaseResponse baseResponse = error.getErrorBodyAs(BaseResponse.class);
                            if (baseResponse != null && baseResponse.getMessage() != null) {
                                CustomAlertDialog.openNeutralDialog(getActivity(), baseResponse.getMessage(), getString(R.string.txt_ok));
                            } else {
                                CustomAlertDialog.openDialogUnknownError(getActivity());
                            }
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }

                    @Override
                    public void onNext(TopUpsValidateResponse topUpsValidateResponse) {
                        mDialog.dismiss();
                        // Valid data sends the name, the code without "+", the number and the
                        // service token to the listener. Data marked invalid shows the response
                        // message, and missing data shows the generic error.
                        if (topUpsValidateResponse != null && topUpsValidateResponse.getData() != null) {
                            if (topUpsValidateResponse.getData().getValid()) {
                                mListener.onValidPhoneNumber(name, code, number, topUpsValidateResponse.getData().getToken());
                            } else {
                                CustomAlertDialog.openNeutralDialog(getActivity(), topUpsValidateResponse.getMessage(), getString(R.string.txt_ok));
                            }
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = mNameEdit.getText().toString();
        String countryCode = mCountryCodeEdit.getText().toString();
        String phoneNumber = mPhoneNumberEdit.getText().toString();
        // For example, name "A", code "34" and number "1234567" keep Next disabled because 7 < 8;
        // one more digit enables it.
        boolean disabled = name.isEmpty() || countryCode.isEmpty() || phoneNumber.isEmpty() || phoneNumber.length() < 8;
        mNextButton.setEnabled(!disabled);
    }

    public interface OnNumberRechargeListener {
        /**
         * countryCode arrives without the leading "+", and token is the one returned by the
         * validation service.
         */
        void onValidPhoneNumber(String name, String countryCode, String phoneNumber, String token);
    }
}
