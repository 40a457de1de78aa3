/*
 * Shows offers near the user's stored location in a pull-to-refresh list. Loading starts from
 * onCreateView, from a swipe, and from setUserVisibleHint whenever the page becomes visible inside
 * a visible parent. All three paths go through getNearbyOffers, which lazily builds the service,
 * location store and loading dialog with initFragment and keeps one subscription field, so a new
 * load unsubscribes the previous request. Responses arrive on the main thread, fill the adapter
 * and switch between the list and an empty-state background and text. The hosting activity must
 * implement OffersFragment.OnOffersListFragmentInteractionListener; onAttach enforces this, and
 * the listener is passed to the adapter.
 */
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
import com.lordalin.forlife.endpoint.OfferService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetAllResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.LocationManager;
import com.lordalin.forlife.utils.LocationRepo;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.views.OfferRecyclerViewAdapter;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NearbyOffersListFragment extends Fragment {

    private static final String TAG = NearbyOffersListFragment.class.getSimpleName();
    /**
     * Set in onAttach, which runs before onCreateView passes it to the adapter; cleared in
     * onDetach.
     */
    private OffersFragment.OnOffersListFragmentInteractionListener mListener;
    /**
     * Created only when the inflated list view is a RecyclerView; the response callbacks call
     * refresh on it.
     */
    private OfferRecyclerViewAdapter adapter;
    private OfferService offerService;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The request in flight, or the last one made; replaced on every load and unsubscribed when
     * the view is destroyed.
     */
    private Subscription nearbyOffersSubscription;
    /**
     * Created once by initFragment and shared by all loads: shown at the start of each load,
     * dismissed on completion, on error or when the view is destroyed.
     */
    private AlertDialog progressDialog;
    private TextView noResultsText;
    public LocationRepo locationRepo;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NearbyOffersListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by onCreate, so initFragment can read it here; this also makes
        // progressDialog exist before onDestroyView dismisses it.
        initFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);

        if (view.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Starts empty; rows appear only after a response calls refresh.
            adapter = new OfferRecyclerViewAdapter(getActivity(), new ArrayList<>(), mListener);
            recyclerView.setAdapter(adapter);
        }

        noResultsText = (TextView) view.findViewById(R.id.no_results_text);
        noResultsText.setText(R.string.txt_no_nearby_offers);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The swipe gesture turns the spinner on by itself; the request's onCompleted and onError
        // turn it off.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getNearbyOffers();
                    }
                }
        );

        // First load for the new view. If setUserVisibleHint also starts a load, the later call
        // unsubscribes the earlier request.
        getNearbyOffers();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (nearbyOffersSubscription != null) {
            nearbyOffersSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface aborts the attach with a
        // RuntimeException.
        if (context instanceof OffersFragment.OnOffersListFragmentInteractionListener) {
            mListener = (OffersFragment.OnOffersListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOffersListFragmentInteractionListener");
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

        // Reloads each time this page becomes visible, but only while the parent fragment is
        // visible too, so a hidden parent does not start requests. Before the page is attached it
        // has no parent yet; onCreateView loads it then.
        if (isVisibleToUser && getParentFragment() != null && getParentFragment().getUserVisibleHint()) {
            getNearbyOffers();
        }
    }

    /**
     * Idempotent: each dependency is built only while still null, so this can run from onCreate
     * and again from every getNearbyOffers call. It needs an attached activity, since it calls
     * getActivity().
     */
    public void initFragment() {
        if (this.offerService == null) {
            this.offerService = new OfferService((MainApplication) getActivity().getApplication());
        }
        if (this.locationRepo == null) {
            this.locationRepo = new LocationRepo(getActivity());
        }
        if (this.progressDialog == null) {
            this.progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }
    }

    public void getNearbyOffers() {
        initFragment();

        // Displays message if necessary
        if (!LocationManager.isLocationEnable(getActivity())) {
            if (locationRepo.shouldShowLastLocationMsg()) {
                locationRepo.storeShowLastLocation(true);
                CustomAlertDialog.openNeutralDialog(getActivity(), getString(R.string.msg_last_know_location),
                        getString(R.string.txt_ok));
            }
        }

        progressDialog.show();
        // A request still running is dropped; only the latest one answers.
        if (nearbyOffersSubscription != null) {
            nearbyOffersSubscription.unsubscribe();
        }
        // Network work runs on the io scheduler and callbacks on the main thread, where the
        // adapter and views may be touched; unsubscribing also runs on io.
        nearbyOffersSubscription = offerService
                .getAll(locationRepo.getStoredLatitude(), locationRepo.getStoredLongitude())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<OfferGetAllResponse>() {
                    @Override
                    public void onNext(OfferGetAllResponse offerGetAllResponse) {
                        // There are three outcomes. A non-empty list replaces the rows and shows
                        // them. A response with a message and a data list of size 0 clears the
                        // rows and shows the empty state. A null response, message or data leaves
                        // the old rows in place and shows the empty state.
                        if (offerGetAllResponse != null && offerGetAllResponse.getMessage() != null && offerGetAllResponse.getData() != null && offerGetAllResponse.getData().size() > 0) {
                            adapter.refresh(offerGetAllResponse.getData());
                            setListVisibility(true);
                        } else {
                            if (offerGetAllResponse != null && offerGetAllResponse.getMessage() != null && offerGetAllResponse.getData() != null) {
                                adapter.refresh(offerGetAllResponse.getData());
                            }
                            setListVisibility(false);

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader and swipe spinner close here because RxJava does not call
                        // onCompleted after onError.
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Errors from offerService are taken to be RetrofitException, whose kind
                        // and error body choose the dialog below.
                        RetrofitException exception = (RetrofitException) e;
                        BaseResponse baseResponse = exception.getErrorBodyAs(BaseResponse.class);

                        // NETWORK errors get the connection dialog. Other kinds show the server
                        // message if the error body parses, and otherwise the generic error.
                        if (exception.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else {
                            if (baseResponse != null) {
                                CustomAlertDialog.openNeutralDialog(getActivity(), baseResponse.getMessage(),
                                        getString(R.string.txt_ok));
                            } else {
                                CustomAlertDialog.openDialogUnknownError(getActivity());
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Progress UI closes here rather than in onNext, after the response has
                        // been handled.
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Does nothing once the view is gone. INVISIBLE keeps the text's layout space while hiding it.
     */
    private void setListVisibility(boolean visibility) {
        if (getView() != null) {
            if (visibility) {
                getView().setBackground(null);
                noResultsText.setVisibility(View.INVISIBLE);
            } else {
                getView().setBackgroundResource(R.drawable.image_bg_empty_list);
                noResultsText.setVisibility(View.VISIBLE);
            }
        }
    }
}
