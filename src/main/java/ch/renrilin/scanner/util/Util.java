package ch.renrilin.scanner.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import ch.renrilin.scanner.ScannerApplication;

/**
 * <b>Util</b> class with useful methods.
 * 
 */
public class Util {

	// ********************
	// * public functions *
	// ********************

	/**
	 * Format the given price
	 * 
	 * @param price
	 *            the price to format
	 * @return the integer part followed by "." and either "-" or the two-digit cents
	 */
	public static String formatPrice(float price) {
		// Whole prices end in "-", e.g. 12.0 gives "12.-"; others get two-digit cents, e.g. 12.05
		// gives "12.05". Rounding to cents first makes 12.996 give "13.-".
		price = Math.round(price * 100) / 100f;
		StringBuilder buffer = new StringBuilder("" + (int) (Math.floor(price)))
				.append(".");

		if (Math.floor(price) == price) {
			buffer.append("-");
		} else {
			// there are decimals
			buffer.append(
					String.format("%1$2s", Math.round(100 * (price - Math.floor(price))))
							.replace(' ', '0'));
		}

		return buffer.toString();
	}

	/**
	 * Check if the given color (hex formatted) is a dark color
	 * 
	 * @param colorHex
	 *            hex string : "#3F51B5"
	 * @return true if the perceived luminance is below ScannerApplication.LUMINANCE_TOGGLE_VALUE
	 */
	public static boolean isDarkColor(String colorHex) {
		// Throws IllegalArgumentException for unparseable strings. Example: "#3F51B5" has
		// luminance 0.2126*63 + 0.7152*81 + 0.0722*181 ≈ 84.4, so it counts as dark.
		int colour = Color.parseColor(colorHex);
		int red = Color.red(colour);
		int green = Color.green(colour);
		int blue = Color.blue(colour);
		// perceived luminance of the colour
		final float luminance = 0.2126f * red + 0.7152f * green
		        + 0.0722f * blue;

		if (ScannerApplication.LOG) Log.d("IDMOBILE", new StringBuilder("Util.isDarkColor: colorString=").append(colorHex).append(" color=").append(colour).append(" luminance=").append(luminance).append(", returns ").append((luminance < ScannerApplication.LUMINANCE_TOGGLE_VALUE)).toString());
		return luminance < ScannerApplication.LUMINANCE_TOGGLE_VALUE;
	}
	
	/**
	 * check the connexion of the device
	 * 
	 * @return true if connected, false if not
	 */
	public static boolean isConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				// could not check Connectivity
				return false;
			}
	
			// get the network info
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Disabled background data counts as not connected even with an active network.
			if (ni == null || !cm.getBackgroundDataSetting()) {
				return false;
			}
	
			// Only Wi-Fi and mobile networks can count as connected; other types fall through to
			// false.
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return ni.isConnected();
	
			case ConnectivityManager.TYPE_MOBILE:
				return ni.isConnected();
			}
		} catch (Exception ex) {
			return true;
		}
		return false;
	}


}
