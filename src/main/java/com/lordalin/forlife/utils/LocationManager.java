/*
 * Tracks the device's location through the Google Play services fused location provider and keeps
 * the best reading seen so far. The constructor starts connecting, and onConnected runs init,
 * which calls setupLocation. setupLocation checks permissions and providers, then registers this
 * object for updates. Every reading, whether the last known one or a pushed update, goes through
 * updateLocation, which keeps it only if isBetterLocation accepts it and then persists it through
 * LocationRepo. permissionGranted reruns the setup, and disconnect removes the updates.
 */
package com.lordalin.forlife.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lordalin.forlife.R;

public class LocationManager implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * The system time-difference threshold for the retrieved location to be used
	 * (exclusive). Currently 120 seconds.
	 */
	private static final int TIME_DIFFERENCE_THRESHOLD = 2 * 60 * 1000;
	private static final String TAG = LocationManager.class.getName();

	private LocationRepo locationRepo;
	/**
	 * Set true as soon as connect() is called, before the connection is established, and false in
	 * disconnect, so it reflects a requested connection rather than a confirmed one.
	 */
	private boolean isConnected;

	private final Activity mContext;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Best reading accepted so far; null until updateLocation accepts its first reading.
	 */
	private Location location;

	public LocationManager(Activity context) {

		this.mContext = context;
		locationRepo = new LocationRepo(mContext);

		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Connecting is asynchronous; setup continues in onConnected once the client is ready.
		mGoogleApiClient.connect();
		isConnected = true;
	}

	/*
	* Initialize Google API
	* */
	private void init() {

		// When already connected, setup runs at once. Otherwise connecting triggers onConnected,
		// which calls back into this method and takes this branch.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			setupLocation();
		} else {
			if (mGoogleApiClient == null) {

				mGoogleApiClient = new GoogleApiClient.Builder(mContext)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.build();
			}

			mGoogleApiClient.connect();
			isConnected = true;
		}
	}

	/*
	* 1. Verify permissions
	* 2. Verify Android version (>=23)
	* 3. Verify device settings
	* */
	private void setupLocation() {

		try {

			// The request is made only when both permissions are missing on API 23 or later; if
			// either one is granted, setup goes on. For example, coarse granted and fine denied
			// skips the request.
			if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				//Android 6.0 multi permission request
				final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
				ActivityCompat.requestPermissions(mContext, permissions, Constants.REQUEST_LOCATION);

			} else {

				// isLocationEnable needs both GPS and network providers on, so having only one on
				// still shows this dialog. The dialog does not halt setup, and updates are
				// requested below either way.
				if(!isLocationEnable(mContext)) {
					CustomAlertDialog.openDialog(mContext, mContext.getString(R.string.err_location), R.string.txt_settings, R.string.txt_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The outcome arrives in the activity's result under
							// REQUEST_GPS_SETTINGS.
							mContext.startActivityForResult(intent, Constants.REQUEST_GPS_SETTINGS);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				}

				LocationRequest mLocationRequest = LocationRequest.create()
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
						.setInterval(10 * 1000) // 10 seconds, in milliseconds
						.setFastestInterval(1 * 1000); // 1 second, in milliseconds

				// The last known location is applied first, so getLocation can have a value before
				// the first pushed update; a null result is ignored by updateLocation.
				updateLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
				// Passing this as the listener routes each update to onLocationChanged until
				// disconnect removes it.
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}

		} catch (Exception e) {
			// Any exception here is only logged, so updates stay unregistered.
			Log.e(TAG, "Impossible to connect to LocationManager", e);
		}
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Returns true only when loc is non-null and isBetterLocation accepts it over the current fix;
	 * the accepted reading replaces the field and is persisted.
	 */
	public boolean updateLocation(Location loc) {
		boolean result = false;
		if (loc != null && isBetterLocation(getLocation(), loc)) {

			location = loc;
			locationRepo.storeLocation(loc);
			result = true;
		}

		return result;
	}

	public void disconnect() {
		if (mGoogleApiClient != null) {

			// Updates are removed while the client is still connected. Removal needs a connected
			// client. A client still connecting is disconnected too, so it never reaches onConnected.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
			mGoogleApiClient.disconnect();
		}
		isConnected = false;
	}

	/**
	 * Determine whether one Location reading is better than the current Location
	 * fix
	 *
	 * @param newLocation The new Location that you want to evaluate
	 */
	private boolean isBetterLocation(Location currentLocation, Location newLocation) {
		boolean result = false;
		// No fix yet, or a fix at exactly latitude 0 and longitude 0, counts as no fix, so any new
		// reading wins.
		if (currentLocation == null || (Double.compare(currentLocation.getLatitude(), 0) == 0 && Double.compare(currentLocation.getLongitude(), 0) == 0)) {
			result = true;
		} else {

			boolean locationIsNewer;
			boolean locationIsMoreAccurate;

			/*
			 * A newer and more accurate location is always used. Otherwise we
			 * will only use the newer location if it is within a certain time.
			 */
			locationIsNewer = newLocation.getTime() > currentLocation.getTime();
			// A lower accuracy value means a smaller error radius, so lower is more accurate.
			locationIsMoreAccurate = newLocation.getAccuracy() < currentLocation.getAccuracy();

			// Once a fix exists, a reading that is not newer is never accepted. Example: current
			// fix at time 5000 with accuracy 20, new reading at 4000 with accuracy 5, rejected
			// despite being more accurate.
			if ((locationIsMoreAccurate && locationIsNewer) || (!locationIsMoreAccurate && locationIsNewer && (newLocation.getTime() - currentLocation.getTime()) > -TIME_DIFFERENCE_THRESHOLD)) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isLocationEnable(Context context) {

		android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

		return isGPSEnabled && isNetworkEnabled;
	}

	/**
	 * init reruns setup, connecting first if the client is not connected.
	 */
	public void permissionGranted() {
		init();
	}

	public void permissionDenied() {

		// The explanation is shown once, because storing 1 makes shouldShowRequestPermission
		// false, so later denials show nothing.
		if (locationRepo.shouldShowRequestPermission()) {

			locationRepo.storePermissionRequest(1);
			CustomAlertDialog.openNeutralDialog(mContext, mContext.getString(R.string.msg_denying_location_permission), mContext.getString(R.string.txt_ok));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		init();
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Suspension and failure are only logged; no reconnect is attempted here.
		Log.e(TAG, "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.e(TAG, "onConnectionFailed");
	}

	public boolean isConnected() {
		return isConnected;
	}
}
