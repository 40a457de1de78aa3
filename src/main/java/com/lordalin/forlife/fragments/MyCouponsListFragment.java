package com.lordalin.forlife.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.CouponService;
import com.lordalin.forlife.endpoint.models.Coupon;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.CouponGetAllResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.LocationRepo;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.views.CouponRecyclerViewAdapter;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A fragment representing the list of the user's coupons.
 */
public class MyCouponsListFragment extends Fragment {

    /**
     * Argument key for the flag that is passed to the adapter as mIconBool.
     */
    private static final String ARG_ICON = "icon_bool";
    private static final String TAG = MyCouponsListFragment.class.getSimpleName();
    public SwipeRefreshLayout mSwipeRefreshLayout;
    private Subscription myCouponsSubscription;
    private Boolean mIconBool;
    private OnCouponsListFragmentInteractionListener mListener;
    private TextView noResultsText;
    private CouponRecyclerViewAdapter adapter;
    private CouponService couponService;
    public LocationRepo locationRepo;
    private AlertDialog progressDialog;

    /**
     * The flag goes into the arguments so it survives when the fragment manager recreates the
     * fragment through the empty constructor.
     */
    public static MyCouponsListFragment newInstance(Boolean iconBool) {
        MyCouponsListFragment fragment = new MyCouponsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ICON, iconBool);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyCouponsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fragment created without arguments, for example through the empty constructor,
        // defaults the flag to true.
        if (getArguments() == null) {
            mIconBool = true;
        } else {
            mIconBool = getArguments().getBoolean(ARG_ICON);
        }

        // Reuses the offer list layout; the empty-state text is replaced below.
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);
        // Set the adapter
        if (view.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // mListener was set in onAttach, which runs before onCreateView.
            adapter = new CouponRecyclerViewAdapter(getActivity(), new ArrayList<Coupon>(), mListener, mIconBool);
            recyclerView.setAdapter(adapter);
        }
        noResultsText = (TextView) view.findViewById(R.id.no_results_text);
        noResultsText.setText(R.string.txt_no_coupons);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyCoupons();
            }
        });
        getMyCoupons();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (myCouponsSubscription != null) {
            myCouponsSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails immediately.
        if (context instanceof OnCouponsListFragmentInteractionListener) {
            mListener = (OnCouponsListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCouponsListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when both this page and its parent are visible. The pager marks its first
        // page visible before attaching it, when it has no parent yet; onCreateView loads it then.
        if (isVisibleToUser && getParentFragment() != null && getParentFragment().getUserVisibleHint()) {
            getMyCoupons();
        }
    }

    /**
     * Each object is created only once, so repeated calls reuse the same service and dialog. It
     * needs an attached activity.
     */
    public void initFragment() {
        if (couponService == null) {
            couponService = new CouponService((MainApplication) getActivity().getApplication());
        }
        if (progressDialog == null) {
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }
    }

    public void getMyCoupons() {
        initFragment();
        progressDialog.show();
        // Callbacks run on the main thread because they update views. Each call drops the request
        // still running and replaces the stored subscription.
        if (myCouponsSubscription != null) {
            myCouponsSubscription.unsubscribe();
        }
        myCouponsSubscription = couponService.getAll(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<CouponGetAllResponse>() {
                    @Override
                    public void onNext(CouponGetAllResponse response) {
                        // getCoupons() must be non-null whenever data is present. An empty result
                        // still refreshes the adapter, so previously shown coupons do not stay in
                        // the list behind the empty-state background.
                        if (response != null
                                && response.getData() != null
                                && !(response.getData().getCoupons().isEmpty())) {
                            adapter.refresh(response.getData().getCoupons());
                            setListVisibility(true);
                        } else {
                            if (response != null && response.getData() != null) {
                                adapter.refresh(response.getData().getCoupons());
                            }
                            setListVisibility(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure inside onNext arrives here too, and counts as an unexpected
                        // error.
                        RetrofitException error = RetrofitException.from(e, null);
                        BaseResponse apiError = error.getErrorBodyAs(BaseResponse.class);
                        if (error.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else if (apiError != null && apiError.getMessage() != null) {
                            CustomAlertDialog.openNeutralDialog(getActivity(), apiError.getMessage(), getString(R.string.txt_ok));
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                        // onError ends the stream and onCompleted is not called after it, so the
                        // dialog and the refresh spinner must be stopped here as well.
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void setListVisibility(boolean isListVisible) {
        // getView() is null once the view is destroyed, and a response can still arrive after
        // that.
        if (getView() != null) {
            if (isListVisible) {
                getView().setBackground(null);
                noResultsText.setVisibility(View.INVISIBLE);
            } else {
                getView().setBackgroundResource(R.drawable.image_bg_empty_list);
                noResultsText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnCouponsListFragmentInteractionListener {
        void onCouponsItemClickListener(Coupon item);
    }
}
