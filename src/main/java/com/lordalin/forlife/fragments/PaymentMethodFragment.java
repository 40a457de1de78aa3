/*
 * Lets the user pick a top-up amount for a phone number, checks it with the server, and buys it
 * after confirmation. Each amount tap disables Confirm and calls validatePhoneNumber. If the
 * number is valid, that call stores the returned token and chains into getAvailability. If the
 * amount is available and redeemable, getAvailability stores the amount and price and enables
 * Confirm again. Confirm opens a yes/cancel dialog whose yes runs buyTopUp with the stored fields.
 * One Subscription field and one loading dialog are shared across the three requests, and
 * initFragment creates the dialog and the service lazily.
 */
package com.lordalin.forlife.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.TopUpsService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsAvailabilityResponse;
import com.lordalin.forlife.endpoint.responses.TopUpsValidateResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentMethodFragment extends Fragment implements View.OnClickListener {
    private String TAG = PaymentMethodFragment.class.getName();
    /**
     * newBundleInstance writes these keys and onCreate reads them back, so a key changed on only
     * one side leaves its field null.
     */
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_CODE = "arg_code";
    private static final String ARG_PHONE = "arg_phone";
    private static final String ARG_TOKEN = "arg_token";

    private String mName;
    private String mCountryCode;
    private String mPhoneNumber;

    /**
     * mAmount and mPrice are set only after an availability check succeeds. They feed the
     * confirmation message and the purchase, so they always describe the last amount that passed
     * the check.
     */
    private String mAmount;
    /**
     * mToken starts from the arguments and is replaced by the token from each successful number
     * validation.
     */
    private String mToken;
    private String mPrice;

    private AlertDialog progressDialog;

    private TopUpsService topUpsService;
    /**
     * Holds whichever request was started last; onDestroyView unsubscribes only that one.
     */
    private Subscription availabilitySubscription;

    private Button mbtnConfirm, btnAmount1, btnAmount2, btnAmount3, btnAmount4, btnPoints;

    public PaymentMethodFragment() {
        // Required empty public constructor
    }

    /**
     * This returns only the Bundle. onCreate sees these values only if the bundle is set as this
     * fragment's arguments.
     */
    public static Bundle newBundleInstance(String name, String countryCode, String phone, String token){
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_CODE, countryCode);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_TOKEN, token);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all four fields stay null and are passed as null to the validation
        // and purchase calls.
        if (getArguments() != null) {
            mName = getArguments().getString(ARG_NAME);
            mCountryCode = getArguments().getString(ARG_CODE);
            mPhoneNumber = getArguments().getString(ARG_PHONE);
            mToken = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);

        // This creates the service and loading dialog before the simulated tap below starts the
        // first request.
        initFragment();
        btnPoints = (Button) view.findViewById(R.id.btn_points);
        mbtnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        mbtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is the country code joined to the phone number. The amount and price
                // are the ones stored by the last successful availability check.
                String message = String.format(getString(R.string.msg_top_up_purchase_confirm),
                        mCountryCode + mPhoneNumber, mAmount, mPrice);

                CustomAlertDialog.openDialog(getActivity(),
                        message,
                        R.string.txt_yes,
                        R.string.txt_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                buyTopUp();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });

        btnAmount1 = (Button) view.findViewById(R.id.btn_amount_1);
        btnAmount1.setOnClickListener(this);

        btnAmount2 = (Button) view.findViewById(R.id.btn_amount_2);
        btnAmount2.setOnClickListener(this);

        btnAmount3 = (Button) view.findViewById(R.id.btn_amount_3);
        btnAmount3.setOnClickListener(this);

        btnAmount4 = (Button) view.findViewById(R.id.btn_amount_4);
        btnAmount4.setOnClickListener(this);

        // Simulates a tap so the screen opens with the first amount selected and its check already
        // started. onClick runs synchronously, so every amount listener must be registered before
        // this line.
        btnAmount1.callOnClick();

        // This runs after the simulated tap, which had cleared this selection through
        // btnPaymentMethodEnable(false). The button stays disabled until availability succeeds.
        btnPoints.setSelected(true);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Single-choice behaviour: every amount button other than the tapped one is deselected.
        if(view.getId() != btnAmount1.getId() && btnAmount1.isSelected()) btnAmount1.setSelected(false);
        if(view.getId() != btnAmount2.getId() && btnAmount2.isSelected()) btnAmount2.setSelected(false);
        if(view.getId() != btnAmount3.getId() && btnAmount3.isSelected()) btnAmount3.setSelected(false);
        if(view.getId() != btnAmount4.getId() && btnAmount4.isSelected()) btnAmount4.setSelected(false);

        // Tapping the amount that is already selected does nothing, so the same amount is not
        // checked again.
        if(!view.isSelected()){
            view.setSelected(true);
            // Confirm waits for this amount's own check; the last amount checked is no longer
            // the one selected.
            btnPaymentMethodEnable(false);
            String label = ((Button) view).getText().toString();
            // Takes the text from index 2 up to the last comma. For example, a label "$ 10,00"
            // gives "10". A label with no comma makes lastIndexOf return -1, and substring then
            // throws.
            final String amount = label.substring(2, label.lastIndexOf(","));
            validatePhoneNumber(amount);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (availabilitySubscription != null) {
            availabilitySubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    /**
     * The instanceof test is false for null, so it acts as a null check. The service and dialog
     * are created once and reused by every request.
     */
    public void initFragment(){
        if(!(topUpsService instanceof TopUpsService))
            topUpsService = new TopUpsService((MainApplication)getActivity().getApplication());
        if(progressDialog == null)
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
    }

    /**
     * The loader stays open across the chained availability request. Each branch that stops the
     * chain dismisses the loader itself.
     */
    private void validatePhoneNumber(final String amount) {
        initFragment();
        progressDialog.show();
        availabilitySubscription = topUpsService.validateNumber(
                mCountryCode,
                mPhoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TopUpsValidateResponse>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();

                        // A failure inside onNext arrives here too, as an unexpected error. An HTTP
                        // error shows the server message when its body has one, or a generic error
                        // otherwise.
                        RetrofitException retrofitError = RetrofitException.from(e, null);
                        if(retrofitError.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else if(retrofitError.getKind() == RetrofitException.Kind.HTTP) {
                            BaseResponse response = retrofitError.getErrorBodyAs(BaseResponse.class);
                            if(response != null && response.getMessage() != null) {
                                CustomAlertDialog.openNeutralDialog(
                                        getActivity(),
                                        response.getMessage(),
                                        getString(R.string.txt_ok));
                            } else {
                                CustomAlertDialog.openDialogUnknownError(getActivity());
                            }
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }

                    @Override
                    public void onNext(TopUpsValidateResponse response) {
                        if(response != null && response.getData() != null) {
                            if(response.getData().getValid()) {
                                // This token replaces the one from the arguments and is the one
                                // buyTopUp sends.
                                mToken = response.getData().getToken();
                                // The loader is left open here; getAvailability dismisses it when
                                // it answers.
                                getAvailability(amount);
                            }
                            else {
                                progressDialog.dismiss();
                                CustomAlertDialog.openNeutralDialog(
                                        getActivity(),
                                        response.getMessage(),
                                        getString(R.string.txt_ok));
                            }
                        } else {
                            progressDialog.dismiss();
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }
                });
    }

    /**
     * On success this is the only place mAmount changes, so an amount that fails the check never
     * becomes the purchased amount.
     */
    public void getAvailability(final String amount){
        availabilitySubscription = topUpsService.getAvailability(amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TopUpsAvailabilityResponse>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable throwable) {
                        RetrofitException retrofitError = RetrofitException.from(throwable, null);
                        BaseResponse response = retrofitError.getErrorBodyAs(BaseResponse.class);

                        // A network failure shows the connection dialog. Any other failure shows a
                        // dialog only when the error body parses as a BaseResponse, and otherwise
                        // just closes the loader.
                        if(retrofitError.getKind() == RetrofitException.Kind.NETWORK)
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        else if(response != null)
                            CustomAlertDialog.openNeutralDialog(getActivity(),
                                    response.getMessage(), getString(R.string.txt_ok));

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(TopUpsAvailabilityResponse response) {
                        // All five conditions must hold before the amount and price are stored and
                        // Confirm is enabled.
                        if(response != null && response.getMessage() != null && response.getData() != null &&
                                response.getData().getAvailable() && response.getData().getRedeemable()) {
                            mAmount = amount;
                            mPrice = response.getData().getPrice();
                            btnPaymentMethodEnable(true);
                        } else {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            };
                            // This default message is kept when the server sends no message, or a
                            // message exactly equal to the localized OK text. For example, a
                            // message equal to getString(R.string.txt_ok) gives the not-available
                            // text.
                            String message = getString(R.string.msg_not_available);
                            if(response == null || response.getMessage() == null ||
                                    response.getMessage().compareTo(getString(R.string.txt_ok)) == 0) {
                                // For amount "3", dismissing the dialog finishes the activity. For
                                // any other amount, Confirm stays disabled and the user can pick
                                // another amount.
                                if(amount.compareTo("3") == 0) {
                                    onClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finish();
                                        }
                                    };
                                } else {
                                    btnPaymentMethodEnable(false);
                                }
                            } else
                                message = response.getMessage();

                            CustomAlertDialog.openNeutralDialogWithListener(getActivity(),
                                    message, getString(R.string.txt_ok), onClickListener);
                        }
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Reachable only through Confirm, which is enabled only after a successful availability check,
     * so mAmount, mPrice and mToken are set by then.
     */
    private void buyTopUp(){
        initFragment();
        progressDialog.show();
        availabilitySubscription = topUpsService.buyTopUp(mName,
                mCountryCode,
                mToken,
                mAmount,
                mPhoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable throwable) {
                        RetrofitException retrofitError = RetrofitException.from(throwable, null);
                        BaseResponse response = retrofitError.getErrorBodyAs(BaseResponse.class);

                        if(retrofitError.getKind() == RetrofitException.Kind.NETWORK)
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        else if(response != null)
                            CustomAlertDialog.openNeutralDialog(getActivity(), response.getMessage(), getString(R.string.txt_ok));

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        // A non-null message counts as success, and dismissing the success dialog
                        // finishes the activity. Anything else shows the failed top-up text.
                        if(response != null && response.getMessage() != null) {
                            CustomAlertDialog.openNeutralDialogWithListener(
                                    getActivity(),
                                    getString(R.string.msg_successful_top_up),
                                    getString(R.string.txt_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finish();
                                        }
                                    });
                        } else {
                            CustomAlertDialog.openNeutralDialog(getActivity(),
                                    getString(R.string.msg_failed_top_up),
                                    getString(R.string.txt_ok));
                        }
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Turns Confirm and the points button on or off together. When enabled, a check icon shows at
     * the start of the points button; when disabled, the icon is removed.
     */
    private void btnPaymentMethodEnable(boolean option){
        if(option){
            Drawable drawableImage;
            mbtnConfirm.setEnabled(true);
            int img = R.drawable.ic_done_white_24dp;
            // Context.getDrawable(int) exists only from API 21, so older versions use
            // Resources.getDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawableImage = getActivity().getDrawable(img);
            else
                drawableImage = getActivity().getResources().getDrawable(img);
            btnPoints.setEnabled(true);
            btnPoints.setSelected(true);
            btnPoints.setCompoundDrawablesWithIntrinsicBounds(drawableImage, null, null, null);
        }else{
            mbtnConfirm.setEnabled(false);
            btnPoints.setEnabled(false);
            btnPoints.setSelected(false);
            btnPoints.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
}
