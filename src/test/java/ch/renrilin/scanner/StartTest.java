package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import ch.renrilin.scanner.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSavedSessionTheLauncherShowsTheLoginForm() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        assertNotNull(username);
        assertNotNull(password);
        assertEquals("Username", username.getHint().toString());
    }
}
