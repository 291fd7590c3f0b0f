/*
 * Drives the app under Robolectric for both the interactive start and the tests. prepare gives the
 * device a back camera, the camera permission, background data and playable sounds, and must run
 * before any activity opens. settle and pass turn the main looper while real time passes, so the
 * Webservice's worker thread and the app's posted delays can finish. scan hands a decoded result
 * to the barcode view's handler, and tap finds a view by its shown text and clicks it. describe
 * renders the visible view tree as text, and tap also uses it to match list rows.
 */
package ch.renrilin.scanner.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.Webservice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, shared by the start and the tests: the device state a real
 * phone has and Robolectric's lacks, the camera's decoder, waiting for the app's requests, and a
 * text view of the screen.
 */
public final class Host {

    private Host() {
    }

    /**
     * A back camera, camera permission granted, background data on, a media player that takes the
     * app's sounds.
     */
    public static void prepare(Application application) {
        // Registers camera 0 as back-facing, since Robolectric's device otherwise reports no
        // camera.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, camera);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setBackgroundDataSetting(true);
        // Every media source reports a 300 ms duration and no preparation delay, so the app's
        // sound players find media info for whatever they load.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Runs the main looper until the app's Webservice has no request in flight (10 s at most). */
    public static void settle(Application application) {
        Webservice webservice = ((ScannerApplication) application).getWebservice();
        // The deadline is 10 s of wall-clock time; once it passes, the method returns quietly even
        // if a request is still running.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling before the check lets callbacks the worker posted run first, and any request
            // they start is then caught by the check.
            shadowOf(Looper.getMainLooper()).idle();
            // currentThread is read by reflection; null counts as no request in flight.
            if (field(webservice, Webservice.class, "currentThread") == null) return;
            // The worker is a real thread, so real time has to pass between checks.
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets wall-clock time pass with the main looper running, as the app's delays need. */
    public static void pass(long millis) {
        // Polls every 10 ms until the wall-clock deadline, idling the main looper each round so
        // work that has become due runs in order; pass(600) gives about 60 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // A last idle runs what became due at the deadline itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands a decoded QR code to the scanner view, the way the library's decoder does, while its
     * camera is open; returns whether it was decoded.
     */
    public static boolean scan(Activity activity, String text) {
        DecoratedBarcodeView scanner = (DecoratedBarcodeView) activity.findViewById(R.id.dbv_barcode);
        BarcodeView barcodeView = scanner == null ? null : scanner.getBarcodeView();
        // Returns false without posting when the screen has no scanner view or its camera is
        // closed.
        if (barcodeView == null || barcodeView.getCameraInstance() == null) return false;
        // resultHandler is private in BarcodeView; the message carries the success code and a
        // BarcodeResult, so the view's own success path runs as after a real decode.
        Handler handler = (Handler) field(barcodeView, BarcodeView.class, "resultHandler");
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // Idling delivers the message and runs what it triggers on the main thread; network
        // requests it starts still need settle.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Clicks the visible view or list row showing that text; returns it, or null. */
    public static View tap(View view, String text) {
        // Hidden or gone views are skipped with all their children, so only what the user can see
        // is clickable.
        if (view.getVisibility() != View.VISIBLE) return null;
        // AdapterView is checked before ViewGroup: rows are built from the adapter rather than
        // walked as children. A row matches when its description holds the text in quotes, meaning
        // a TextView in it shows that text with the same case.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (describe(row).contains("\"" + text + "\"")) {
                    // The freshly built row, its position and the adapter's item id go to the item
                    // click listener, as a touch on the row would.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return row;
                }
            }
        } else if (view instanceof ViewGroup) {
            // Children are searched in order, so the first match depth-first is clicked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tap(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            view.performClick();
            return view;
        }
        return null;
    }

    /** The dialog on top, or null. */
    public static Dialog topDialog() {
        // Dismissed dialogs stay in this list, so it is walked newest first and the first one
        // still showing is returned.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /** The activity's screen and the dialog on top of it, as indented text. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getClass().getSimpleName());
        sb.append(" \"").append(activity.getTitle()).append("\"\n");
        // The content frame holds the app's layout, so the window's own framework views are left
        // out.
        describe(activity.findViewById(android.R.id.content), "  ", sb);
        Dialog dialog = topDialog();
        if (dialog != null) {
            sb.append("  -- dialog\n");
            // Only the top dialog is printed, under its own marker and one level deeper than the
            // screen.
            describe(dialog.getWindow().getDecorView(), "    ", sb);
        }
        return sb.toString();
    }

    /** A view and what it shows, as indented text. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, "", sb);
        return sb.toString();
    }

    private static void describe(View view, String indent, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app package's resource range, are named: 0x7f0a0012
        // >>> 24 gives 0x7f. Framework ids and views without an id print no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line = view.getClass().getSimpleName() + " " + id + "\"" + text.getText() + "\"";
            // An empty field prints "" followed by its hint in parentheses.
            if (text.getText().length() == 0 && text.getHint() != null) line += " (" + text.getHint() + ")";
            if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " checked" : " unchecked";
        } else if (view instanceof ProgressBar) {
            // Progress bars and seek bars print progress over maximum, such as 3/10.
            line = view.getClass().getSimpleName() + " " + id + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        } else if (view instanceof ImageView || !id.isEmpty()) {
            line = view.getClass().getSimpleName() + " " + id.trim();
        }
        // Disabled views are marked, so a greyed-out button shows in the text.
        if (line != null) sb.append(indent).append(line).append(view.isEnabled() ? "" : " disabled").append('\n');
        // Rows are built from the adapter and numbered #0, #1 and so on, with their contents two
        // levels deeper.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                sb.append(indent).append("  #").append(i).append('\n');
                describe(adapter.getView(i, null, (ViewGroup) view), indent + "    ", sb);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The children of a view that printed nothing keep its indent, so plain layouts do
                // not deepen the tree.
                describe(((ViewGroup) view).getChildAt(i), indent + (line == null ? "" : "  "), sb);
            }
        }
    }

    /**
     * Reads a private field declared on the given class; a missing field or denied access becomes
     * an IllegalStateException, which fails the run.
     */
    private static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the loops that call this carry
            // on.
            Thread.currentThread().interrupt();
        }
    }
}
