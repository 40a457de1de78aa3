/*
 * Integer codes that tie permission and activity results back to their requests.
 */
package com.lordalin.forlife.utils;

public class Constants {

	public static final int REQUEST_LOCATION = 8;
	public static final int REQUEST_GPS_SETTINGS = 13;
	public static final int TRANSFER_ACT = 18;

}
