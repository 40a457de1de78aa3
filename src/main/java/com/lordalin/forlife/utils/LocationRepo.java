/*
 * Persists the last accepted coordinates and two show-once flags in the private SharedPreferences
 * file location_repo. Coordinates are written as strings with Double.toString and parsed back, so
 * a missing or unparsable value reads as 0. Writes use apply, which updates the in-memory
 * preferences at once and the disk asynchronously.
 */
package com.lordalin.forlife.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class LocationRepo {

	private static final String LOCATION_REPO = "location_repo";
	private static final String KEY_LATITUDE = "key_latitude";
	private static final String KEY_LONGITUDE = "key_longitude";
	private static final String KEY_PERMISSION_REQUEST = "key_permission_request";
	private static final String KEY_SHOW_LAST_LOCATION = "key_show_last_location";

	private Context mContext;

	public LocationRepo(Context context) {
		this.mContext = context;
	}

	public void storeLocation(Location location) {

		SharedPreferences.Editor editor = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE).edit();

		try {

			editor.putString(KEY_LATITUDE, Double.toString(location.getLatitude()));
			editor.putString(KEY_LONGITUDE, Double.toString(location.getLongitude()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.apply();
	}

	public double getStoredLatitude() {

		SharedPreferences prefs = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE);
		double latitude = 0;
		try {
			// With nothing stored, the default "0" yields 0.0, so callers cannot tell a missing
			// value from a real fix at 0; parse errors are printed and also yield 0.
			latitude = Double.parseDouble(prefs.getString(KEY_LATITUDE, "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return latitude;
	}

	public double getStoredLongitude() {

		SharedPreferences prefs = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE);
		double longitude = 0;
		try {
			longitude = Double.parseDouble(prefs.getString(KEY_LONGITUDE, "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longitude;
	}

	/**
	 * Only the value 1 turns off shouldShowRequestPermission; any other value leaves it returning
	 * true.
	 */
	public void storePermissionRequest(int request) {

		SharedPreferences.Editor editor = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE).edit();

		try {
			editor.putInt(KEY_PERMISSION_REQUEST, request);

		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.apply();
	}

	public boolean shouldShowRequestPermission() {

		SharedPreferences prefs = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE);

		boolean showPermission = true;

		try {
			// The default 0 means no request stored yet, so the answer is true. If the key holds a
			// non-int, getInt throws ClassCastException, which is caught and also yields true.
			int request = prefs.getInt(KEY_PERMISSION_REQUEST, 0);
			if (request == 1) {
				showPermission = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return showPermission;
	}

	public void storeShowLastLocation(boolean showed) {

		SharedPreferences.Editor editor = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE).edit();

		try {
			editor.putBoolean(KEY_SHOW_LAST_LOCATION, showed);

		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.apply();
	}

	public boolean shouldShowLastLocationMsg() {

		SharedPreferences prefs = mContext.getSharedPreferences(LOCATION_REPO, Context.MODE_PRIVATE);

		boolean msg = true;
		try {
			// Returns the inverse of the stored flag, which defaults to false. After
			// storeShowLastLocation(true) this returns false, and storing false, as logoutUser in
			// SessionManager does, makes it true again.
			boolean result = prefs.getBoolean(KEY_SHOW_LAST_LOCATION, false);
			if (result) {
				msg = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}
}
