package ch.renrilin.scanner.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part, not the app's: Robolectric's device has no ANDROID_ID, which a real device
 * always has and ScannerApplication.onCreate hashes. Named in robolectric.properties, so it is in
 * place before the Application starts; a value put in the settings still wins.
 */
@Implements(Settings.Secure.class)
public class HostDevice extends ShadowSettings.ShadowSecure {
    public static final String ANDROID_ID = "5c1e0d0a9b7f4e21";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}
