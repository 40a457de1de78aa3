/*
 * Reads the stored user coordinates in onCreate, frames a square about 2000 m across around them
 * once the map is ready, and asks the store service for stores inside that square, adding a marker
 * for each. onCreateView shows the loading dialog when Play Services report SUCCESS and requests
 * the map. onMapReady then asks for location permission or enables the my-location layer, and
 * fires the first request. Later camera changes go through onCameraChange, which turns zoom into a
 * radius with getRadius, builds a square with toBounds and calls getNearbyStores. The changeZoom
 * flag, set when a request ends, gates these reloads, and one subscription field keeps a single
 * request running.
 */
package com.lordalin.forlife.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.StoreService;
import com.lordalin.forlife.endpoint.models.Store;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.NearbyStoresResponse;
import com.lordalin.forlife.utils.Constants;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.LocationRepo;
import com.lordalin.forlife.utils.RetrofitException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Map of stores inside a square around the stored user location. The square is reloaded as the
 * camera moves once the first load has ended.
 */
public class NearbyStoresFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener {

    /**
     * Half the side of the first square in metres: 1000 gives a square about 2000 m across.
     */
    private static int INIT_RADIUS = 1000;
    private LocationRepo locationRepo;
    private AlertDialog progressDialog;
    private GoogleMap mGoogleMap;
    /**
     * Read once in onCreate from locationRepo; nothing in this class updates it afterwards.
     */
    private LatLng mCurrentUserLocation;
    /**
     * Center of the last requested square; starts at the user location.
     */
    private LatLng mCurrentCenterLocation;
    /**
     * Zoom of the last camera-driven load; starts at 0.
     */
    private float mCurrentZoom;
    /**
     * False until the first request finishes or fails; see onCameraChange.
     */
    private boolean changeZoom;
    private StoreService storeService;
    private Subscription nearbyStoresSubscription;

    public NearbyStoresFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.storeService = new StoreService((MainApplication) getActivity().getApplication());
        this.locationRepo = new LocationRepo(getActivity());
        // The map is centred on the coordinates locationRepo last saved, read at creation time.
        this.mCurrentUserLocation = new LatLng(locationRepo.getStoredLatitude(),
                locationRepo.getStoredLongitude());
        this.progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_stores, container, false);


        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);


        int isPlayServicesAvailable = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity().getApplication());
        // The dialog opens only when Play Services are available; it is dismissed when the first
        // request ends.
        if (isPlayServicesAvailable == ConnectionResult.SUCCESS) {
            progressDialog.show();
        }

        // onMapReady is called back later; requests and markers need mGoogleMap, so nothing loads
        // before then.
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to the destroyed view; its loader closes with it.
        if (nearbyStoresSubscription != null) {
            nearbyStoresSubscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnCameraChangeListener(this);
        // Padding 0 fits the square to the map edges. This animation raises camera changes, which
        // onCameraChange ignores while changeZoom is still false.
        mGoogleMap
                .animateCamera(CameraUpdateFactory.newLatLngBounds(
                        toBounds(mCurrentUserLocation, INIT_RADIUS), 0));

        // Permission is requested (REQUEST_LOCATION) only on API 23+ when neither fine nor coarse
        // location is granted. In every other case the my-location layer is turned on.
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
            ActivityCompat.requestPermissions(getActivity(), perms, Constants.REQUEST_LOCATION);
        } else {
            mGoogleMap.setMyLocationEnabled(true);
        }
        // Sets the starting point for onCameraChange's comparison to the square requested just
        // below.
        mCurrentCenterLocation = mCurrentUserLocation;
        getNearbyStores(toBounds(mCurrentUserLocation, INIT_RADIUS));
    }

    public LatLngBounds toBounds(LatLng center, int radiusInMeters) {
        // The corners of a square with half-side r lie r·√2 from the center, at heading 225
        // (southwest) and heading 45 (northeast). For r = 1000, each corner is about 1414 m away,
        // giving a square roughly 2000 m on each side.
        double distanceFromCenterToCorner = radiusInMeters * Math.sqrt(2.0);
        LatLng southwestCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
        LatLng northeastCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

    public int getRadius(double zoom) {
        double initialRadius = 500;
        double radiusDoubled = 2;
        double zoomInitial = 16;
        double diffZoomExponent = zoomInitial - zoom;
        // radius = 500 · 2^(16 − zoom), so each zoom step outward doubles it. Zoom 16 gives 500,
        // 15 gives 1000, 14 gives 2000 and 17 gives 250. A fractional zoom such as 15.5 gives
        // about 707, and the int cast drops the fraction.
        double radius = initialRadius * Math.exp(Math.log(radiusDoubled) * diffZoomExponent);
        return (int) radius;
    }

    public void getNearbyStores(LatLngBounds bounds) {

        // A camera move drops the request still running; only the latest square answers.
        if (nearbyStoresSubscription != null) {
            nearbyStoresSubscription.unsubscribe();
        }
        // The service takes the square as southwest latitude and longitude, then northeast
        // latitude and longitude, in that argument order.
        nearbyStoresSubscription = storeService.getNearbyStores(bounds.southwest.latitude,
                bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<NearbyStoresResponse>() {
                    @Override
                    public void onNext(NearbyStoresResponse nearbyStoresResponse) {
                        if (nearbyStoresResponse != null && nearbyStoresResponse.getMessage() != null
                                && nearbyStoresResponse.getData() != null && nearbyStoresResponse.getData().size() > 0) {

                            // One marker per store, added alongside the markers already on the
                            // map; nothing here removes earlier markers.
                            for (Store store : nearbyStoresResponse.getData()) {
                                LatLng storeLocation = new LatLng(store.getLatitude(),
                                        store.getLongitude());

                                mGoogleMap.addMarker(new MarkerOptions().position(storeLocation)
                                        .title(store.getName()));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        // Camera moves load the stores again, even after a failed first load.
                        changeZoom = true;
                        // The error is taken to be a RetrofitException. A NETWORK kind opens the
                        // connection dialog; otherwise the server message is shown if the body
                        // parses, and the generic error if it does not.
                        RetrofitException exception = (RetrofitException) e;
                        BaseResponse baseResponse = exception.getErrorBodyAs(BaseResponse.class);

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
                        progressDialog.dismiss();
                        // After a successful load, camera moves start reloading.
                        changeZoom = true;
                    }
                });

    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // changeZoom stays false until a request ends, so camera moves from the initial
        // animateCamera do not start a second request before the first one finishes.
        if (changeZoom && (cameraPosition.zoom != mCurrentZoom ||
                cameraPosition.target != mCurrentCenterLocation)) {
            mCurrentZoom = cameraPosition.zoom;
            mCurrentCenterLocation = cameraPosition.target;
            // For example, moving to a new target at zoom 15 requests a square with a half-side of
            // 1000 m around it.
            getNearbyStores(toBounds(mCurrentCenterLocation, getRadius(mCurrentZoom)));
        }
    }
}
