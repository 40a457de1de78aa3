package com.lordalin.forlife.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class Validators {

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		@SuppressWarnings("UnnecessaryLocalVariable")
		float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 *
	 * @param px      A value in px (pixels) unit. Which we need to convert into db
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	public static boolean validEmail(String target) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// The whole string must match, and target must not be null.
		return pattern.matcher(target).matches();
	}

	public static boolean validPassword(String password) {
		// Accepts lengths 8 to 128 inclusive; the content itself is not checked.
		return password.length() > 7 && password.length() < 129;
	}

	public static boolean passConfirm(String pass1, String pass2) {
		// An exact, case-sensitive comparison; pass1 must not be null.
		return pass1.equals(pass2);
	}

	public static String cutToTwoLines(String title) {
		String result = title;
		if (title.length() > 80) {
			// Titles over 80 characters keep the first 79 plus "...", so 100 characters become 82.
			// Exactly 80 is left unchanged.
			result = result.substring(0, 79) + "...";
		}
		return result;
	}

	public static String numberFormat(int number) {

		// Only the language "en" gets US separators; every other language uses German grouping.
		// For example, 1234567 becomes "1,234,567" versus "1.234.567".
		String symbol = Locale.getDefault().getLanguage();
		String formattedNumber;

		switch (symbol) {

			case "en":
				NumberFormat englishFormat = NumberFormat.getNumberInstance(Locale.US);
				englishFormat.setGroupingUsed(true);
				((DecimalFormat) englishFormat).setGroupingSize(3);
				formattedNumber = englishFormat.format(number);
				break;

			default:
				NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMAN);
				format.setGroupingUsed(true);
				((DecimalFormat) format).setGroupingSize(3);
				formattedNumber = format.format(number);
				break;
		}
		return formattedNumber;
	}

	/**
	 * Returns a new watcher on each call, because each one holds its own snapshot and cannot be
	 * shared between fields.
	 */
	public static TextWatcher phoneFilter() {
		return new HistoryTextWatcher();
	}

	/**
	 * A number instance keeps at most three fraction digits. For example, 1234.5678 becomes
	 * "1,234.568" under "en".
	 */
	public static String numberFormat(double number) {

		String symbol = Locale.getDefault().getLanguage();
		String formattedNumber;

		switch (symbol) {

			case "en":
				NumberFormat englishFormat = NumberFormat.getNumberInstance(Locale.US);
				englishFormat.setGroupingUsed(true);
				((DecimalFormat) englishFormat).setGroupingSize(3);
				formattedNumber = englishFormat.format(number);
				break;

			default:
				NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMAN);
				format.setGroupingUsed(true);
				((DecimalFormat) format).setGroupingSize(3);
				formattedNumber = format.format(number);
				break;
		}
		return formattedNumber;
	}

	public static boolean isValidPhoneNumber(String target) {

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		// Numbers without a leading + are judged against the region of the device's default
		// locale.
		return phoneUtil.isPossibleNumber(target, Locale.getDefault().getCountry());
	}

	// Rejects input that starts with '0' by restoring the previous text
	private static class HistoryTextWatcher implements TextWatcher {

		private SpannableString spannable;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// A snapshot is taken before every edit, so the revert target is always the text just
			// before this change.
			spannable = new SpannableString(s);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String oldValue = spannable.toString();
			String enteredValue = s.toString();
			// Reverts the whole field to its pre-edit text, so a paste starting with '0' is
			// dropped entirely, not just its first digit.
			if ((enteredValue.length() > 0) && (enteredValue.charAt(0) == '0')) {
				s.replace(0, s.length(), oldValue);
			}
		}
	}
}
