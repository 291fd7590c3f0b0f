/*
 * Holds app-wide constants and two pieces of process-wide state: the LOG flag, which every debug
 * log statement in these classes checks, and a lazily built Webservice. onCreate sets LOG once at
 * startup from device checks, so code reading the flag gets the real value only after the
 * application has been created.
 */
package ch.renrilin.scanner;

import android.app.Application;
import android.util.Log;

import ch.renrilin.scanner.util.AppUtil;
import ch.renrilin.scanner.util.NetworkManager;

public class ScannerApplication extends Application {

	/**
	 * Not final because it is assigned in onCreate; it stays false until then.
	 */
	public static boolean LOG;
	public static final String TAG = "SCANNER";
	public static final float DEFAULT_DELAY_SUCCESS = 5;
	public static final float DEFAULT_DELAY_ERROR = 10;
	public static final int MIN_DELAY_SEC = 2;
	public static final int MAX_DELAY_SEC = 30;
	public static final int MIN_ERROR_DELAY_SEC = 5;
	public static final int LUMINANCE_TOGGLE_VALUE = 192;
	public static final String HELPLINE = "0840000000";
	/**
	 * 2*24*60*60*1000 = 172,800,000 ms, which fits in int arithmetic before widening to long.
	 */
	public static final long SESSION_VALIDITY = 2*24*60*60*1000; //2 days
	public static final long SLEEP_INTERVAL = 300;
	public static final long MIN_TIME_BETWEEN_COUNT = 30*1000; //30 seconds
	public static final long MIN_TIME_BETWEEN_SCANS = 2000; //2 seconds
	public static final String FACEBOOK_URL = "http://www.facebook.com/example/";
	public static final String WEBSITE_URL = "http://scanner.example";
	public static final String HELP_URL = WEBSITE_URL+"/commentcamarche.php";
	public static final String PRIVACY_URL = "http://vendor.example/legal";
	private Webservice webservice;

	public Webservice getWebservice() {
		// Built on the first call and then reused for the life of the process.
		if (webservice == null){
			webservice = new Webservice(NetworkManager.getInstance(), AppUtil.getVersionName(this), AppUtil.getAndroidDeviceIdFromAndroidId(this), getPackageName());
		}
		return webservice;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG = AppUtil.isIdmobileDevice(this) || AppUtil.isGoogleDevice(this);
		if (!LOG){
			String deviceId = AppUtil.getAndroidDeviceIdFromAndroidId(this);
			Log.i(TAG, "Not a log device, id="+deviceId);
		}
	}

}
