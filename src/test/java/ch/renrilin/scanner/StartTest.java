/*
 * Starts the app as the launcher does, through the package manager's launch intent, and checks
 * where it goes: with no stored session the login form shows, and with a recent session and a desk
 * the login screen finishes at once and starts the scan screen. The event name on that intent
 * comes from the stored manifestation JSON.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ch.renrilin.scanner.activity.LoginActivity;
import ch.renrilin.scanner.activity.ScanActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    private LoginActivity launch() {
        // The launch intent is resolved from the manifest, so the assertion checks that the login
        // screen is the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return open(LoginActivity.class, launcher);
    }

    @Test
    public void withNoSavedSessionTheLauncherShowsTheLoginForm() {
        LoginActivity login = launch();

        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        assertNotNull(username);
        assertNotNull(password);
        assertEquals("Username", username.getHint().toString());
    }

    @Test
    public void aSavedRecentSessionWithADeskGoesStraightToScanning() {
        // session() stores the event with the current time as last action and desk Bar, which is
        // what the login screen needs to skip the form.
        session(GALA, "Bar", null);

        LoginActivity login = launch();

        assertTrue(login.isFinishing());
        Intent scan = shadowOf(login).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("Gala Night", scan.getStringExtra("manifestation_name"));
    }
}
