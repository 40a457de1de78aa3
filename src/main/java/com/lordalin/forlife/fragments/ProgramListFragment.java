/*
 * Shows the user's programs in a RecyclerView and reloads them from ProgramService when the list
 * is pulled down. onAttach takes the host activity as the click listener, and onCreateView hands
 * that listener and a hidden empty-state panel to the adapter. initFragment lazily builds the
 * service and the loading dialog, and getMyPrograms calls it again, so a load can start at any
 * point after the view exists. One subscription field holds the running request: a new refresh or
 * onDestroyView cancels it. Its callbacks dismiss the loader, stop the refresh spinner, and either
 * feed the adapter or show an error dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.ProgramService;
import com.lordalin.forlife.endpoint.models.Program;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.ProgramGetAllResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.views.ProgramRecyclerViewAdapter;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProgramListFragment extends Fragment {

    private static final String TAG = ProgramListFragment.class.getName();
    /**
     * The spinner is switched off in both the completion and the error callback of getMyPrograms,
     * so it stops whichever way a load ends.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;
    private OnProgramListFragmentInteractionListener mListener;
    private ProgramRecyclerViewAdapter adapter;
    private AlertDialog progressDialog;
    private ProgramService programService;
    /**
     * Holds the getAll request that is running, or the last one started; it stays null until the
     * first refresh.
     */
    private Subscription myProgramsSubscription;

    public ProgramListFragment() {
    }

    public interface OnProgramListFragmentInteractionListener {
        void onProgramListFragmentInteraction(Program item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_list, container, false);

        View v = view.findViewById(R.id.list);
        // The empty-state panel starts hidden and gets its icon and quote text here, then is
        // passed to the adapter along with the list.
        View comingsoon_content = view.findViewById(R.id.coming_soon_content);
        ImageView coming_soon_icon = (ImageView) comingsoon_content.findViewById(R.id.icon_view);
        TextView coming_soon_quote = (TextView) comingsoon_content.findViewById(R.id.quote_body_text);
        comingsoon_content.setVisibility(View.GONE);
        coming_soon_icon.setVisibility(View.VISIBLE);
        coming_soon_quote.setText(getString(R.string.txt_my_programs_quote));

        // Set the adapter
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The adapter starts with an empty list and receives the listener set in onAttach,
            // which runs before onCreateView. Data arrives later through adapter.refresh.
            adapter = new ProgramRecyclerViewAdapter(getActivity(), new ArrayList<Program>(), mListener, comingsoon_content);
            recyclerView.setAdapter(adapter);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    getMyPrograms();
                }
            }
        );

        // Creating the dialog here means onDestroyView has one to dismiss even if no refresh ever
        // ran.
        initFragment();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (myProgramsSubscription != null) {
            myProgramsSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other host makes attachment
        // fail with a RuntimeException.
        if (context instanceof OnProgramListFragmentInteractionListener) {
            mListener = (OnProgramListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnProgramListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void initFragment() {

        // For a null field the instanceof test is false, so each helper is built once and repeated
        // calls keep the existing instances.
        if (!(programService instanceof ProgramService)) {
            programService = new ProgramService((MainApplication) getActivity().getApplication());
        }

        if (progressDialog == null) {
            progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        }
    }

    public void getMyPrograms () {

        initFragment();
        progressDialog.show();

        // Network work runs on io. Results come back on the main thread because the callbacks
        // touch the adapter and views. A request still running is dropped.
        if (myProgramsSubscription != null) {
            myProgramsSubscription.unsubscribe();
        }
        myProgramsSubscription = programService.getAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(new Subscriber<ProgramGetAllResponse>() {
                @Override public void onCompleted() {
                    progressDialog.dismiss();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                @Override public void onNext(ProgramGetAllResponse response) {
                    // A null response, or one without data, leaves the current list as it is.
                    if (response != null && response.getData() != null) {
                        adapter.refresh(response.getData());
                    }
                }

                @Override public void onError(Throwable e) {
                    progressDialog.dismiss();
                    mSwipeRefreshLayout.setRefreshing(false);

                    // A network failure shows the connection dialog. Otherwise the server's
                    // message from the parsed error body is shown when present, and the generic
                    // unknown-error dialog covers the rest.
                    RetrofitException error = (RetrofitException) e;
                    BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);
                    if (error.getKind() == RetrofitException.Kind.NETWORK) {
                        CustomAlertDialog.openDialogConnectionError(getActivity());
                    } else if (errorBody != null && errorBody.getMessage() != null) {
                        CustomAlertDialog.openNeutralDialog(getActivity(), errorBody.getMessage(), getString(R.string.txt_ok));
                    } else {
                        CustomAlertDialog.openDialogUnknownError(getActivity());
                    }
                }
            });
    }

}
