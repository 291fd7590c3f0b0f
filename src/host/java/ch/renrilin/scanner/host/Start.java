/*
 * Runs the app interactively. main starts the TicketApi from stubs/tickets.txt, points the
 * scanner.endpoint property at it, runs Session as a JUnit test, and exits 0 only if it passed.
 * Session opens the launcher activity, then reads one command a line and performs it through act.
 * After each command, settle waits for the app's requests, mirrors activity starts and finishes on
 * its own stack of controllers, and prints the screen. stack and intents are kept index for index,
 * so every push and pop touches both.
 */
package ch.renrilin.scanner.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.stubs.TicketApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its users do, on its host: the ticketing API stand-in from stubs/, the
 * scanner.endpoint setting pointed at it, then ScannerApplication and the launcher activity under
 * Robolectric. It prints the screen, then reads one action a line from standard input and prints
 * the screen after each:
 *
 *   type ID TEXT   put TEXT in the field with that id    tap ID|TEXT    click a view, a list row
 *   tab N          click tab N of the scan screen        scan TEXT      show a QR code to the camera
 *   seek ID N      move a seek bar to N                  back           press Back
 *   wait SECONDS   let time pass
 */
public class Start {

    public static void main(String[] args) throws Exception {
        TicketApi api = TicketApi.start(0, Paths.get("stubs/tickets.txt"));
        // The property is set before JUnitCore runs Session, because the application that reads it
        // is only created inside the Robolectric run.
        System.setProperty("scanner.endpoint", api.endpoint());
        System.out.println("Ticketing API stand-in: " + api.endpoint());
        // Running through JUnitCore gives Session Robolectric's runner and environment through its
        // @RunWith.
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        api.stop();
        // The exit code reports the session: 0 when it passed and 1 when it failed, after any
        // traces were printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run on Robolectric, the activities it starts kept as a stack. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * One controller per open activity of the app, bottom first; intents holds the intent that
         * started each one at the same index, which is used to deliver results.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final List<Intent> intents = new ArrayList<>();
        private Application application;
        /**
         * How many toasts were already printed, so each step reports only a newly shown one.
         */
        private int toasts;

        @Test
        public void run() throws Exception {
            application = RuntimeEnvironment.getApplication();
            // prepare comes before the launcher activity is built, so it finds the camera
            // registered and the permission granted.
            Host.prepare(application);
            open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            // The loop ends when the last activity has finished or standard input runs out; blank
            // lines and lines starting with # are skipped.
            while (!stack.isEmpty() && (line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line.trim());
                // A line splits into at most three words, and the last keeps its inner spaces:
                // type username gala night sets the field to gala night.
                act(line.trim().split("\\s+", 3));
                settle();
            }
        }

        private Activity top() {
            // The activity the user sees; callers rely on the stack not being empty.
            return stack.get(stack.size() - 1).get();
        }

        private void open(Intent intent) throws ClassNotFoundException {
            // The component's class name is loaded directly, so only explicit intents for the
            // app's own activities can be opened.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent));
            intents.add(intent);
            // setup takes the activity through create, start and resume; the settle call then
            // prints its first screen.
            stack.get(stack.size() - 1).setup();
            settle();
        }

        /** Waits for the app's requests, follows the activities it starts and finishes, prints the screen. */
        private void settle() throws ClassNotFoundException {
            // Requests are waited for first, so starts, finishes and the printed screen reflect
            // their answers.
            Host.settle(application);
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                // An activity of the app is pushed with the current one paused; open has already
                // settled and printed, so this call stops. Starts for other apps, such as a
                // browser link, are only reported.
                if (component != null && component.getPackageName().equals(application.getPackageName())) {
                    stack.get(stack.size() - 1).pause();
                    open(started.intent);
                    return;
                }
                System.out.println("-- started " + started.intent.getAction() + " " + started.intent.getDataString());
            }
            // Activities below the top that have finished, such as a login screen that started the
            // next screen, are destroyed and dropped. Walking downward keeps the indexes still to
            // visit valid.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                    intents.remove(i);
                }
            }
            // When the top finishes, it is popped and torn down. Its result code and data go to
            // the activity under it, matched by the intent that started it; that activity is then
            // resumed and settled in turn.
            if (top().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                Intent intent = intents.remove(intents.size() - 1);
                finished.pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("== the app has closed");
                    return;
                }
                shadowOf(top()).receiveResult(intent, shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                stack.get(stack.size() - 1).resume();
                settle();
                return;
            }
            // Only the newest toast's text is printed, even if several appeared in one step.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            System.out.print(Host.describe(top()));
        }

        private void act(String[] words) {
            String command = words[0];
            // Missing words become empty strings, so a bare command does not index past the array.
            String argument = words.length > 1 ? words[1] : "";
            String rest = words.length > 2 ? words[2] : "";
            if (command.equals("type")) {
                ((TextView) find(argument)).setText(rest);
            } else if (command.equals("tap")) {
                // The words were split at whitespace, so they are joined again with one space: tap
                // Log in looks for "Log in".
                tap(argument + (rest.isEmpty() ? "" : " " + rest));
            } else if (command.equals("tab")) {
                // The tab buttons sit two levels inside the buttons bar; N indexes that row, with
                // 0 for scan through 4 for help, as in AppTest.tapTab.
                ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) top().findViewById(R.id.buttons)).getChildAt(0)).getChildAt(0);
                buttons.getChildAt(Integer.parseInt(argument)).performClick();
            } else if (command.equals("scan")) {
                if (!Host.scan(top(), argument)) System.out.println("-- the camera is not scanning");
            } else if (command.equals("seek")) {
                ((SeekBar) find(argument)).setProgress(Integer.parseInt(rest));
            } else if (command.equals("back")) {
                Dialog dialog = Host.topDialog();
                if (dialog != null) {
                    // Back on a showing dialog cancels it, as the platform's Back does, instead of
                    // reaching the activity.
                    dialog.cancel();
                } else {
                    // The activity gets both halves of the key press, as a real key produces.
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            } else if (command.equals("wait")) {
                // Seconds may be fractional: wait 0.5 lets 500 ms pass.
                Host.pass(Math.round(Double.parseDouble(argument) * 1000));
            } else {
                System.out.println("-- unknown action " + command);
            }
        }

        /** The view with that id name, in the dialog on top first. */
        private View find(String idName) {
            // The id is looked up by name in the app's package. A showing dialog is searched
            // before the activity, so fields inside dialogs can be typed into.
            int id = application.getResources().getIdentifier(idName, "id", application.getPackageName());
            Dialog dialog = Host.topDialog();
            View view = dialog == null ? null : dialog.findViewById(id);
            return view != null ? view : top().findViewById(id);
        }

        private void tap(String target) {
            // A target of only lower-case letters and underscores is first tried as an id name.
            // Anything else, or a name matching no view, is searched as shown text.
            View view = target.matches("[a-z_]+") ? find(target) : null;
            if (view != null) view.performClick();
            Dialog dialog = Host.topDialog();
            // While a dialog shows, its text alone is searched, as a modal dialog covers the
            // screen behind it; the activity is searched only when no dialog shows.
            if (view == null && dialog != null) view = Host.tap(dialog.getWindow().getDecorView(), target);
            if (view == null && (dialog == null || !dialog.isShowing())) view = Host.tap(top().getWindow().getDecorView(), target);
            if (view == null) System.out.println("-- nothing to tap: " + target);
        }
    }
}
