/*
 * Tests the links on the login screen and the help screen. Register and privacy on the login
 * screen, and the two links on the help screen, each start a browsable view intent for their
 * address. Close finishes the help screen.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.renrilin.scanner.activity.HelpActivity;
import ch.renrilin.scanner.activity.LoginActivity;

import org.junit.Test;

public class LinksAndHelpTest extends AppTest {

    /**
     * A link must be ACTION_VIEW with the browsable category and a data string equal to the
     * address.
     */
    private static void assertBrowser(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void registerAndPrivacyOpenTheBrowserAndHelpOpensTheHelpScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));

        tap(login, "Register");
        assertBrowser("http://vendor.example/commentcamarche.php", shadowOf(login).getNextStartedActivity());
        tap(login, "Privacy");
        assertBrowser("http://app-vendor.example/legal", shadowOf(login).getNextStartedActivity());
        tap(login, "Help");
        // Help is an activity of the app, so follow opens it from the intent the login screen
        // started.
        HelpActivity help = follow(login, HelpActivity.class);

        tap(help, "Facebook");
        assertBrowser("http://www.facebook.com/vendor.example/", shadowOf(help).getNextStartedActivity());
        tap(help, "Website");
        assertBrowser("http://vendor.example", shadowOf(help).getNextStartedActivity());
        tap(help, "Close");
        // Close finishes the help screen instead of starting another one.
        assertTrue(help.isFinishing());
    }
}
