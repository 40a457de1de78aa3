/*
 * Shows the user's name, formatted points and email from a profile request, and asks an embedded
 * program list to load its programs. onCreateView binds the labels, then initFragment lazily
 * creates the service and loading dialog. Next, getMyProfile shows the loader and subscribes on an
 * io thread, with results delivered on the main thread. onDestroyView unsubscribes the request and
 * closes the loader.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.models.User;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.UserProfileResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.Validators;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileFragment extends Fragment {
    private static final String TAG = ProfileFragment.class.getName();

    private TextView mNameLabel;
    private TextView mPointsLabel;
    private TextView mEmailLabel;

    private UserService userService;
    private Subscription profileSubscription;
    private AlertDialog progressDialog;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mNameLabel = (TextView) view.findViewById(R.id.name_label);
        mPointsLabel = (TextView) view.findViewById(R.id.points_label);
        mEmailLabel = (TextView) view.findViewById(R.id.email_label);

        initFragment();
        getMyProfile();
        // This finds the list only if the layout places it under this fragment's child fragment
        // manager; otherwise no programs are loaded.
        setProgramList();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (profileSubscription != null) {
            profileSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    /**
     * The instanceof test is false for null, so the service and dialog are each created only once
     * per fragment instance.
     */
    public void initFragment(){
        if(!(userService instanceof UserService))
            userService = new UserService((MainApplication)getActivity().getApplication());

        if(progressDialog == null)
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
    }

    public void setProgramList(){
        Fragment programListFragment = getChildFragmentManager().findFragmentById(R.id.program_list_fragment);
        if (programListFragment != null){
            ((ProgramListFragment) programListFragment).getMyPrograms();
        }
    }

    public void getMyProfile(){
        initFragment();
        progressDialog.show();
        profileSubscription = userService.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<UserProfileResponse>() {
                    @Override
                    public void onCompleted() {
                        // On success the loader closes here rather than in onNext, because
                        // completion follows the delivered profile.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();

                        // Errors are checked in order: a network failure shows the connection
                        // dialog, then a server message from the error body is shown, and anything
                        // else shows the unknown-error dialog.
                        RetrofitException retrofitError = (RetrofitException) e;
                        BaseResponse response = retrofitError.getErrorBodyAs(BaseResponse.class);

                        if(retrofitError.getKind() == RetrofitException.Kind.NETWORK){
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else if(response != null && response.getMessage() != null) {
                            CustomAlertDialog.openNeutralDialog(
                                    getActivity(),
                                    response.getMessage(),
                                    getString(R.string.txt_ok));
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }

                    @Override
                    public void onNext(UserProfileResponse response) {
                        // A null response or null data leaves the labels as they were.
                        if(response != null && response.getData() != null){
                            User user = response.getData();
                            mNameLabel.setText(user.getName());
                            // Points are converted to a double and formatted by
                            // Validators.numberFormat before display.
                            mPointsLabel.setText(Validators.numberFormat(user.getUserPoints().doubleValue()));
                            mEmailLabel.setText(user.getEmail());
                        }
                    }
                });
    }
}
