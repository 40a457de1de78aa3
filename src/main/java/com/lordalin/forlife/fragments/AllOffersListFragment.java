/*
 * Shows a pull-to-refresh list of offers fetched through OfferService, with a loading dialog while
 * a request runs. onCreate builds the service and the dialog, and onCreateView sets up an empty
 * adapter and starts the first load. Later loads come from a swipe, or from the page becoming
 * visible inside a visible parent. getAllOffers keeps one request at a time; its callbacks fill
 * the adapter, switch between the list and an empty-state background, and turn failures into
 * dialogs. The host activity must implement the offers listener, which onAttach checks and the
 * adapter receives.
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
import com.lordalin.forlife.endpoint.models.Offer;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetAllResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.views.OfferRecyclerViewAdapter;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AllOffersListFragment extends Fragment {

    private static final String TAG = AllOffersListFragment.class.getName();
    /**
     * Assigned in onCreateView and read by the request callbacks, which turn off its spinner once
     * a load finishes or fails.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until the first load, which is why onDestroyView and getAllOffers check it before
     * cancelling.
     */
    private Subscription allOffersSubscription;
    private OfferService offerService;
    /**
     * Taken from the host context in onAttach, handed to the adapter built in onCreateView, and
     * cleared in onDetach.
     */
    private OffersFragment.OnOffersListFragmentInteractionListener mListener;
    /**
     * Created only if R.id.list is a RecyclerView; onNext refreshes it with each server list.
     */
    private OfferRecyclerViewAdapter adapter;
    /**
     * Built once by initFragment and reused for every load. getAllOffers shows it, and
     * onCompleted, onError or onDestroyView dismisses it.
     */
    private AlertDialog progressDialog;
    private TextView noResultsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already available here because onAttach runs before onCreate.
        initFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);

        // Set the adapter
        if (view.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Starts with an empty list so the screen can show before the first response arrives;
            // later results arrive through adapter.refresh.
            adapter = new OfferRecyclerViewAdapter(getActivity(), new ArrayList<Offer>(), mListener);
            recyclerView.setAdapter(adapter);
        }

        noResultsText = (TextView) view.findViewById(R.id.no_results_text);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A pull-to-refresh reruns the full load, so any request still in flight is cancelled
        // first.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllOffers();
            }
        });
        // First load for this view; it opens the loading dialog straight away.
        getAllOffers();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (allOffersSubscription != null) {
            allOffersSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is rejected at attach time with a
        // RuntimeException, so mListener is never left unset while the fragment is attached.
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
        // Clears the host reference set in onAttach.
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when both this page and its parent are visible. The pager marks its first
        // page visible before attaching it, when it has no parent yet; onCreateView loads it then.
        if (isVisibleToUser && getParentFragment() != null && getParentFragment().getUserVisibleHint()) {
            getAllOffers();
        }
    }

    /**
     * Init the offer service and the progress dialog used by the requests.
     */
    public void initFragment() {
        // Each part is built only while still null, so the calls from onCreate and from every
        // getAllOffers create the service and the dialog once.
        if (offerService == null) {
            // The cast requires the application object to be a MainApplication; any other type
            // throws ClassCastException.
            offerService = new OfferService((MainApplication) getActivity().getApplication());
        }
        if (progressDialog == null) {
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }
    }

    public void getAllOffers() {
        initFragment();
        // Within a request, onNext never hides the dialog; only onCompleted or onError does.
        progressDialog.show();
        // The request runs on the io scheduler and the callbacks run on the main thread because
        // they touch views. Each call drops the request still running and replaces the stored
        // subscription.
        if (allOffersSubscription != null) {
            allOffersSubscription.unsubscribe();
        }
        // unsubscribeOn sends the cancel work to the io scheduler, so a cancel issued from the
        // main thread does not run it there.
        allOffersSubscription = offerService.getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<OfferGetAllResponse>() {
                    @Override
                    public void onNext(OfferGetAllResponse response) {
                        // The list shows only when message and data are both present and data has
                        // at least one item; for example, three offers refresh the adapter and
                        // hide the empty text.
                        if (response != null
                                && response.getMessage() != null
                                && response.getData() != null
                                && response.getData().size() > 0) {
                            adapter.refresh(response.getData());
                            setListVisibility(true);
                        } else {
                            // An empty list refreshes the adapter so old offers are cleared. A
                            // response missing its message or data skips the refresh, so the
                            // adapter keeps its previous items while the empty state is switched
                            // on.
                            if (response != null
                                    && response.getMessage() != null
                                    && response.getData() != null) {
                                adapter.refresh(response.getData());
                            }
                            setListVisibility(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog and spinner are cleared before any error dialog opens.
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // A failure inside onNext arrives here too, and counts as an unexpected
                        // error.
                        RetrofitException error = RetrofitException.from(e, null);
                        BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                        // The branches are checked in order: a network failure always gets the
                        // connection dialog, even if a body was parsed. Otherwise a parsed body's
                        // message is shown, and with no body the generic error dialog opens.
                        if (error.getKind() == RetrofitException.Kind.NETWORK) {
                            CustomAlertDialog.openDialogConnectionError(getActivity());
                        } else if (errorBody != null) {
                            CustomAlertDialog.openNeutralDialog(
                                    getActivity(),
                                    errorBody.getMessage(),
                                    getString(R.string.txt_ok));
                        } else {
                            CustomAlertDialog.openDialogUnknownError(getActivity());
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext for a normal response, so the dialog and
                        // spinner clear only after the list has been updated.
                        progressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void setListVisibility(boolean isListVisible) {
        // getView() is null before onCreateView returns and after the view is destroyed; the call
        // then changes nothing.
        if (getView() != null) {
            if (isListVisible) {
                // INVISIBLE, unlike GONE, keeps the text's space in the layout, so the list does
                // not shift when the state toggles.
                getView().setBackground(null);
                noResultsText.setVisibility(View.INVISIBLE);
            } else {
                // The empty-state image is set on the fragment's root view, behind the list and
                // the text.
                getView().setBackgroundResource(R.drawable.image_bg_empty_list);
                noResultsText.setVisibility(View.VISIBLE);
            }
        }
    }
}
