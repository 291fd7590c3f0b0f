/*
 * Tests the login screen against the TicketApi's accounts. The cases are good credentials, a wrong
 * password, a screen closed before the answer arrives, a blank username, and a login to an event
 * other than the stored one.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ch.renrilin.scanner.activity.LoginActivity;
import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.host.Host;

import org.junit.Test;

public class LoginTest extends AppTest {

    /**
     * tap settles, so the login request has been answered when this returns.
     */
    private LoginActivity logIn(String user, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login, "Log in");
        return login;
    }

    @Test
    public void goodCredentialsReachTheScanScreenWithTheEventsName() throws Exception {
        LoginActivity login = logIn("gala", "gala-pass");

        // The login screen finishes itself once it has started the scan screen.
        assertTrue(login.isFinishing());
        ScanActivity scan = follow(login, ScanActivity.class);
        assertTrue(text(scan, R.id.scanner_info).startsWith("Event: Gala Night\n"));
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() {
        LoginActivity login = logIn("gala", "wrong");

        assertFalse(login.isFinishing());
        assertEquals("Wrong username or password", dialogText(R.id.message));
    }

    @Test
    public void aLoginScreenClosedWhileAWrongPasswordIsCheckedShowsNoError() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText("gala");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");

        // Host.tap is used here because AppTest.tap would settle and wait for the answer while the
        // screen is still open. closeBeforeTheAnswer destroys the screen while holding the
        // TicketApi's lock.
        closeBeforeTheAnswer(login, () -> Host.tap(login.getWindow().getDecorView(), "Log in"));

        assertNull(Host.topDialog());
    }

    @Test
    public void aBlankUsernameDoesNothing() {
        // A username of spaces only counts as blank, so there is no error dialog and no next
        // screen.
        LoginActivity login = logIn("   ", "gala-pass");

        assertNull(Host.topDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLoginToAnotherEventClearsTheHistoryAndTheSavedDesk() {
        // A stored session of the identification event, with its desk and one history row, as an
        // earlier login would leave it.
        prefs().edit().putString("manifestation", CLUB).putString("pref_device", "Door").putString("pref_device_subcode", "A").commit();
        History.insertScan(app, "T2001", System.currentTimeMillis(), null, "Member", null, null);

        logIn("gala", "gala-pass");

        // Logging in to the gala event empties the history and clears both desk preferences.
        assertEquals(0, History.getCount(app));
        assertNull(prefs().getString("pref_device", null));
        assertNull(prefs().getString("pref_device_subcode", null));
        assertTrue(prefs().getString("manifestation", "").contains("Gala Night"));
    }
}
