package ch.renrilin.scanner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for static access to general methods.
 */
public class AppUtil {
    // -------- CONSTANTS --------
    public static final int     GOOGLE_STORE                        = 0;
    /**
     * Store ids read by getRateUrl, getDeveloperPageUrl, getAppIntent and getStoreName. Values
     * outside 0..3 take each method's default branch.
     */
    public static final int     AMAZON_STORE                        = 1;
    public static final int     SAMSUNG_STORE                       = 2;
    public static final int     XIAOMI_STORE                        = 3;
    
    public static final String  GOOGLE_STORE_KEYWORD                = "google";
    public static final String  AMAZON_STORE_KEYWORD                = "amazon";
    public static final String  SAMSUNG_STORE_KEYWORD               = "samsung";
    public static final String  XIAOMI_STORE_KEYWORD                = "amazon";
    
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must be used from one thread at
     * a time.
     */
    public static final SimpleDateFormat DATE_HOUR_FORMAT           = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Creates a unique device identifier for Android devices.
     * @param context Context
     * @return String upper-case md5 sum of the Android device identifier
     */
    public static String getAndroidDeviceIdFromAndroidId(final Context context) {
        // Upper-cased with Locale.US so the result compares equal to the upper-case entries of the
        // device id lists whatever the default locale is. setLocale changes that default.
        return MdUtil.md5(AppUtil.getAndroidId(context)).toUpperCase(Locale.US);
    }

    /** Returns the current application version code number.
     * @param context Context for package manager
     * @return String version code, "-" if no package info is available
     */
    public final static String getVersionCode(final Context context) {
        // Stays empty if the lookup throws. It becomes "-" only when the lookup returns null.
        String version = "";

        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = pi != null ? String.valueOf(pi.versionCode) : "-";

        } catch (PackageManager.NameNotFoundException e) {}

        return version;
    }

    /** Returns the current application version name.
     * @param context Context for package manager
     * @return String versionName
     */
    public final static String getVersionName(final Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Empty when the app's own package cannot be found.
        return "";
    }

    /** Returns an intent that opens a given URL in a browser window.
     * @param url String URL to open
     */
    public static Intent getUrlIntent(final String url) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        // NEW_TASK lets a non-Activity context start this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    public static Intent getAppIntent(int device, String applicationId) {
        String uri = AppUtil.getRateUrl(device) + applicationId;
        if(device == SAMSUNG_STORE) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(uri));
            return intent;
        } else {
            return AppUtil.getUrlIntent(uri);
        }
    }

    public static String getRateUrl(int device) {
        String uri = null;
        switch(device) {
        case GOOGLE_STORE:
            uri = "market://details?id=";
            break;
        case AMAZON_STORE:
            uri = "amzn://apps/android?p=";
            break;
        case SAMSUNG_STORE:
            uri = "http://www.samsungapps.com/appquery/appDetail.as?appId=";
            break;
        case XIAOMI_STORE:
            uri = "xiaomi://details?id=";
            break;
        // Unknown ids are logged and fall back to an https store page, so this method never
        // returns null.
        default:
            Log.e("SCANNER", "AppUtil.getRateUrl: unknown store "+device);
            uri = "https://play.google.com/store/apps/details?id=";
            break;
        }
        return uri;
    }

    public static String getDeveloperPageUrl(int device) {
        String uri = null;
        switch(device) {
        case GOOGLE_STORE:
            uri = "https://play.google.com/store/apps/developer?id=Example+Developer";
            break;
        case AMAZON_STORE:
            uri = "http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=Example%20Developer&node=2350149011";
            break;
        case SAMSUNG_STORE:
            uri = "samsungapps://SellerDetail/SELLER_ID";
            break;
        // Unlike getRateUrl, an unknown id returns null, which callers must check.
        default:
            Log.e("SCANNER", "AppUtil.getDevelopperPageUrl: unknown store "+device);
            uri = null;
            break;
        }
        return uri;
    }

    /** Tells if the application has the specified permission.
     * @param context Context to check the permission own
     * @return boolean TRUE if the permission is granted, FALSE otherwise
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Sets both the process-wide default Locale and this context's resource configuration.
     * Formatting and string lookup therefore follow the new language.
     */
    public static void setLocale(Context context, String language) {
        Configuration newConfig = new Configuration(context.getResources().getConfiguration());
        Locale locale = new Locale(language); 
        Locale.setDefault(locale);
        newConfig.locale = locale;
        context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Reads ro.serialno through the hidden SystemProperties class by reflection. Any failure is
     * logged and null is returned.
     */
    public static String getSerial() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (final Exception ignored) {
            Log.e("SCANNER", "AppUtil.getSerial: ClassNotFoundException reading serial", ignored);
        }
        return serial;
    }
    
    /**
     * Exact, case-sensitive match. A null deviceId gives false, while a null list throws.
     */
    private static boolean isDeviceInList(final String deviceId, final String[] list) {
        for(int i = 0 ; i < list.length ; i++) {
            if(list[i].equals(deviceId)) {
                return true;
            }
        }
        return false;
    }
    
    /** Tells if the current device is a Google operated device.
     * @return boolean True if the current device is a Google recognized device, False otherwise
     */
    public static boolean isGoogleDevice(final Context context) {
        // The device is compared in its upper-case md5 form, so list entries must be in that same
        // form.
        return isDeviceInList(AppUtil.getAndroidDeviceIdFromAndroidId(context), getGoogleDeviceIds());
    }
    
    /**
     * Returns a new array on each call, so a caller's edits never reach later calls.
     */
    public static String[] getGoogleDeviceIds() {
        return new String[] {
            "01589F48FC55B5F270A5D46686FC8067",
            "09ECCD248DC5ED35716C6E7C625D7CB1",
            "3817C770B9A99B59A3A8573A3DBC401C",
            "3B3E27B0A95FB87AAEBF1CA17B8DFA8A",
            "4736AD26B114A526750D31EA10F83364",
            "5DD3903C1003DD046ABBD3ABF43DCBEA",
            "703FA46011009F3B61353EBF11F70228",
            "936650174516857CDDFFA9C3AFB0D0FD",
            "A683A4C62F18C69B0347FD6BB7EB64C6",
            "BB360575824B37A6FC19F97D37DD0E88",
        };
    }
    
    public static String[] getTestDeviceIds() {
        return new String[] {
            "87E5039A9FE6C817D7EC798F1172DE9D",
            "AB413EC15D3B5D34A14B6E10A986FEE3",
            "A10216D93B033C23A41E3D5792771860",
            "D2EC12370316B2F954443651B74435A9",
            "B302AC492381CFAEC1D8C1255A96CB5D",
            "F04EF20272BB2893D4B058E36276AEE5",
            "1049B17A6D8F60E73E2429D970538D2E",
            "C7AC1D8555E417346332FBA44DFD8280",
            "6E741685E004C73FF57C7BEB3684D88F",
            "EC576E2D598330CA6D8971AED2C36489",
            "A3B88BE8B5B1463A73CBE2B76E964588",
            "33F735C34DEE39721F43934045DB26AE",
            "71EBA24F83BB1C233B5DE10982B6543C",
            "AB7C4BE5CD6772E33636FA6ECEBBA988",
            "6935ADEBE4786C22A8D8BF8B1E3AFA5E",
            "204EB57C5160DE6887ADFC40A76E610C",
            "0C99F8A3BE8F4B34DBA339AD0BED9F36",
            "3C80A0361A93D4B8185521E992034A27",
            "40CEB117BFF6BA1F926594EE59169106",
        };
    }
    
    /**
     * Tells if the current device is a test device.
     * @return  true if the current device identifier is in the test device list, false otherwise.
     */
    public static boolean isIdmobileDevice(final Context context) {
        return isDeviceInList(AppUtil.getAndroidDeviceIdFromAndroidId(context), getTestDeviceIds());
    }

    /** Runs passed Runnable on the main UI thread
     * @param runnable Runnable to run on the UI thread
     */
    public static void runOnUiThread(final Runnable runnable) {
        // AsyncTask delivers onProgressUpdate on the main thread, so calling publishProgress from
        // the background moves the runnable there. It runs after this method returns and shares
        // the AsyncTask executor.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                publishProgress();
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                runnable.run();
            }
        }.execute();
    }

    /** Tells if the specified application is installed
     * @param context Context to use
     * @param packageName Name of the package to check
     * @return boolean true if the application is installed
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A missing package gives false instead of an exception.
        boolean installed = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if(info != null)
                installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Return activities that can handle a plain text intent with the given action,
     * queried once for each entry of {@code mimeTypes}, as a list of {@link ResolveInfo}.
     *
     * @param context The {@link Context} to get {@link PackageManager} .
     * @param action The action to create {@link Intent} .
     * @param mimeTypes The {@code MIME type}s of the file .
     * @return Activities list to handle intents .
     * @see ResolveInfo
     */
    public static List<ResolveInfo> queryIntentActivities(final Context context, final String action,
            final String[] mimeTypes) {
        final List<ResolveInfo> infos = new ArrayList<ResolveInfo>();

        // Results from each pass are appended without removing duplicates.
        for (int i = 0; i < mimeTypes.length; i++) {
            List<ResolveInfo> list = context
                    .getPackageManager()
                    .queryIntentActivities(
                            new Intent(action).setType(mimeTypes[i]), 0);

            if (!list.isEmpty()) {
                for (ResolveInfo resolveInfo : list) {
                    infos.add(resolveInfo);
                }
            }
        }

        return infos;
    }
    
    /** Displays a sharing dialog for the specified list of activities.
     * @param activity Source activity, for the sharing dialog context
     * @param activityNameList List of activity class names to offer
     * @param dialogTitle Title of the sharing dialog
     * @param shareText Text to share with OS
     * @param requestCode Delegating activity's callback request code
     */
    public static void shareWithActivities(final Activity activity, final List<String> activityNameList, final String dialogTitle, final String shareText, int requestCode) {
        final List<Intent> targetedShares = new  ArrayList<Intent>();
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
        if (!resInfos.isEmpty()){
            for (ResolveInfo resInfo : resInfos){
                // Matches on the activity class name alone, whatever package it belongs to.
                if (activityNameList.contains(resInfo.activityInfo.name)){
                    Intent share = new  Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    share.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                    targetedShares.add(share);
                }
            }
            if(targetedShares.size() > 0) {
                // The first target becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS. When nothing matches, no activity is started.
                Intent chooserIntent = Intent.createChooser(targetedShares.remove(0), dialogTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShares.toArray(new Parcelable[] {}));
                activity.startActivityForResult(chooserIntent, requestCode);
            }
        }  
    }

    /** Retrieves and returns the minimum SDK version for the app, at runtime.
     * @param context Context to get assets
     * @return int Minimum SDK version from the manifest file, 0 if not found
     */
    public static final int getMinSdkVersion(Context context){
        int minSdkVersion = 0;
        XmlResourceParser parser = null;
        try {
            // Reads the compiled manifest through the asset manager and returns the first
            // minSdkVersion found on a uses-sdk tag. A non-numeric value throws
            // NumberFormatException, which is not caught here.
            parser = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT){
                if ((eventType == XmlResourceParser.START_TAG) && ("uses-sdk".equals(parser.getName()))) {
                    for (int ii = 0; ii < parser.getAttributeCount(); ii++){
                        if (parser.getAttributeName(ii).equals("minSdkVersion")){
                            return Integer.parseInt((parser.getAttributeValue(ii)));
                        }
                    }
                }
                eventType = parser.nextToken();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) parser.close();
        }

        return minSdkVersion;
    }
    
    public static Intent getAppIntent(int device, String applicationId, String utmSource) {
        String uri = AppUtil.getRateUrl(device) + applicationId + "&utm_source=" + utmSource;
        if(device == AppUtil.SAMSUNG_STORE) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(uri));
            return intent;
        } else {
            return AppUtil.getUrlIntent(uri);
        }
    }
    
    /**
     * Ids outside the four store constants give "undefined".
     */
    public static String getStoreName(int device) {
        String store = "undefined";
        switch(device) {
        case AppUtil.GOOGLE_STORE:
            store = AppUtil.GOOGLE_STORE_KEYWORD;
            break;
        case AppUtil.AMAZON_STORE:
            store = AppUtil.AMAZON_STORE_KEYWORD;
            break;
        case AppUtil.SAMSUNG_STORE:
            store = AppUtil.SAMSUNG_STORE_KEYWORD;
            break;
        case AppUtil.XIAOMI_STORE:
            store = AppUtil.XIAOMI_STORE_KEYWORD;
            break;
        }
        return store;
    }

}
