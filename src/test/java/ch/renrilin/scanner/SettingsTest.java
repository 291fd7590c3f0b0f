/*
 * Covers the settings screen: picking a desk and sub-desk from the desks the API returns for the
 * event, the rules that keep the screen open until a desk is set, logout, the error-sound switch,
 * the delay seek bars, and the screen's behaviour when the desks cannot load. Event id 99 is one
 * the API does not know, so its desk request fails. Choices are read back from the default shared
 * preferences, where the scan screen and login look for them.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.activity.SettingsActivity;
import ch.renrilin.scanner.host.Host;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SettingsTest extends AppTest {

    /**
     * The screen loads the desks of the event id passed as manifestation_id.
     */
    private SettingsActivity settings(int manifestationId) {
        return open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("manifestation_id", manifestationId));
    }

    @Test
    public void aDeskAndASubdeskPickedInTheDialogAreSaved() {
        SettingsActivity settings = settings(1);
        assertEquals("None", text(settings, R.id.spinner_code));

        // Clicking the desk spinner opens the filterable list dialog; tap then picks the row by
        // its text in that dialog.
        settings.findViewById(R.id.spinner_code).performClick();
        tap(settings, "Entrance");
        settings.findViewById(R.id.spinner_subcode).performClick();
        tap(settings, "North");
        // Save finishes with RESULT_OK so the opener knows the desk changed.
        tap(settings, "Save");

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Entrance", prefs().getString("pref_device", null));
        assertEquals("North", prefs().getString("pref_device_subcode", null));
    }

    /**
     * Entrance has sub-desks in the API data, so a desk alone is refused just as no desk is;
     * nothing reaches the preferences until both rules pass.
     */
    @Test
    public void saveRefusesAMissingDeskAndADeskWithoutItsSubdesk() {
        SettingsActivity settings = settings(1);

        tap(settings, "Save");
        assertEquals("Choose a desk first.", dialogText(R.id.message));
        Host.topDialog().dismiss();

        settings.findViewById(R.id.spinner_code).performClick();
        tap(settings, "Entrance");
        tap(settings, "Save");
        assertEquals("Choose a sub-desk of Entrance.", dialogText(R.id.message));

        assertFalse(settings.isFinishing());
        assertNull(prefs().getString("pref_device", null));
    }

    @Test
    public void cancelAndBackRefuseToLeaveWithoutADesk() {
        SettingsActivity settings = settings(1);

        tap(settings, "Cancel");
        assertEquals("Choose a desk first.", dialogText(R.id.message));
        Host.topDialog().dismiss();
        // true means the back key was consumed, so the screen stays.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Choose a desk first.", dialogText(R.id.message));

        assertFalse(settings.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndTheHistory() {
        session(GALA, "Bar", null);
        // A history row written first shows that logout empties the history as well as the
        // session.
        History.insertScan(app, "T1001", System.currentTimeMillis(), null, "Standard", null, null);
        SettingsActivity settings = settings(1);

        tap(settings, "Log out");

        assertTrue(settings.isFinishing());
        assertNull(prefs().getString("manifestation", null));
        assertNull(prefs().getString("pref_device", null));
        // Read with -1 as the default so a cleared value of 0 can be told apart from a missing
        // key.
        assertEquals(0, prefs().getLong("last_action", -1));
        assertEquals(0, History.getCount(app));
    }

    @Test
    public void theErrorSoundTurnedOffInTheSettingsIsNotPlayed() {
        // Each MediaPlayer created counts as one sound played.
        AtomicInteger sounds = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);
        tap(scan, "Settings");
        Intent request = shadowOf(scan).getNextStartedActivity();
        SettingsActivity settings = open(SettingsActivity.class, request);
        ((CheckBox) settings.findViewById(R.id.checkbox_audio_error)).setChecked(false);
        tap(settings, "Save");
        // Hands the settings result to the scan screen, as onActivityResult would get it, so the
        // new choice takes effect there.
        shadowOf(scan).receiveResult(request, shadowOf(settings).getResultCode(), null);

        Host.scan(scan, "https://entrance.example/t/T1001");
        settle();
        // The accepted ticket plays the success sound.
        assertEquals(1, sounds.get());
        // Waits out the result so the second scan is taken.
        Host.pass(2100);
        Host.scan(scan, "https://entrance.example/t/T1009");
        settle();

        assertEquals("Ticket already used.", text(scan, R.id.message));
        // The used ticket shows its error but creates no second player.
        assertEquals(1, sounds.get());
    }

    @Test
    public void theDelayBarsOpenWhereTheStoredDelaysAre() {
        // 30 s for both delays is expected at the far end of each bar.
        prefs().edit().putFloat("pref_success_delay", 30f).putFloat("pref_error_delay", 30f).commit();

        SettingsActivity settings = settings(1);

        assertEquals("30.0 s", text(settings, R.id.value_success));
        assertEquals(100, ((SeekBar) settings.findViewById(R.id.seekbar_success)).getProgress());
        assertEquals(100, ((SeekBar) settings.findViewById(R.id.seekbar_error)).getProgress());
    }

    /**
     * Event 99 makes the desk request fail; holding api while the screen is built and destroyed
     * keeps the failure from arriving while it is open.
     */
    @Test
    public void settingsClosedWhileTheDesksLoadShowNoErrorWhenTheyFail() {
        // the stand-in answers only once the screen is gone
        synchronized (api) {
            Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("manifestation_id", 99))
                    .setup().pause().stop().destroy();
        }
        // Lets the failed answer arrive; with the screen gone it must not show an error dialog.
        settle();

        assertNull(Host.topDialog());
    }

    @Test
    public void aDeskTypedWhenTheDesksDidNotLoadIsSaved() {
        // The failed load shows the API's message; dismissing it leaves the typed-desk field
        // usable.
        SettingsActivity settings = settings(99);
        assertEquals("Unknown event", dialogText(R.id.message));
        Host.topDialog().dismiss();

        ((EditText) settings.findViewById(R.id.device)).setText("Kiosk");
        tap(settings, "Save");

        assertTrue(settings.isFinishing());
        assertEquals("Kiosk", prefs().getString("pref_device", null));
    }
}
