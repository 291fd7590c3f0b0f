package ch.renrilin.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.host.Host;
import ch.renrilin.scanner.stubs.TicketApi;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app on its host, as the start runs it: the API stand-in (started once, its data reloaded
 * for each test) reached through the scanner.endpoint setting, and the host's device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String GALA = "{\"man_id\":1,\"man_name\":\"Gala Night\",\"is_identification\":false}";
    protected static final String CLUB = "{\"man_id\":2,\"man_name\":\"Club Entry\",\"is_identification\":true}";
    protected static TicketApi api;
    protected Application app;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        if (api == null) {
            api = TicketApi.start(0, Paths.get("stubs/tickets.txt"));
            System.setProperty("scanner.endpoint", api.endpoint());
        } else {
            api.load();
        }
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A session as login leaves it, with that desk, and short result delays. */
    protected void session(String manifestation, String device, String subcode) {
        prefs().edit().putString("manifestation", manifestation).putLong("last_action", System.currentTimeMillis())
                .putString("pref_device", device).putString("pref_device_subcode", subcode)
                .putFloat("pref_success_delay", 0.3f).putFloat("pref_error_delay", 0.3f).commit();
    }

    /** The scan screen of the plain event (or the identification one) as login starts it. */
    protected ScanActivity scanScreen(boolean identification) {
        Intent intent = new Intent(app, ScanActivity.class)
                .putExtra("manifestation_id", identification ? 2 : 1)
                .putExtra("manifestation_name", identification ? "Club Entry" : "Gala Night")
                .putExtra("manifestation_is_identification", identification);
        return open(ScanActivity.class, intent);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException("not opened here");
    }

    /** Recreates the screen, as a rotation does; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        ActivityController<? extends Activity> controller = controller(activity).recreate();
        settle();
        return (T) controller.get();
    }

    /** Takes the action on the screen, then closes the screen before the stand-in answers. */
    protected void closeBeforeTheAnswer(Activity activity, Runnable action) {
        ActivityController<? extends Activity> controller = controller(activity);
        synchronized (api) {
            action.run();
            controller.pause().stop().destroy();
        }
        opened.remove(controller);
        settle();
    }

    /** Leaves the screens, which stops the scan screen's camera and inside-count poller. */
    @After
    public void leave() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isFinishing()) controller.pause();
        }
    }

    /** Opens the activity the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> type) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected void settle() {
        Host.settle(app);
    }

    /** Taps the view showing that text, in the dialog on top if one shows. */
    protected void tap(Activity activity, String text) {
        View root = Host.topDialog() != null ? Host.topDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        org.junit.Assert.assertNotNull("nothing shows " + text, Host.tap(root, text));
        settle();
    }

    /** Taps a tab of the scan screen's bar: 0 scan, 1 history, 2 search, 3 stats, 4 help. */
    protected static void tapTab(ScanActivity scan, int index) {
        ViewGroup bar = (ViewGroup) scan.findViewById(R.id.buttons);
        ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildAt(index).performClick();
    }

    /** Whether the scan screen's camera is open and decoding. */
    protected static boolean scanning(ScanActivity scan) {
        return ((DecoratedBarcodeView) scan.findViewById(R.id.dbv_barcode)).getBarcodeView().getCameraInstance() != null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with that id in the dialog on top. */
    protected static String dialogText(int id) {
        return ((TextView) Host.topDialog().findViewById(id)).getText().toString();
    }
}
