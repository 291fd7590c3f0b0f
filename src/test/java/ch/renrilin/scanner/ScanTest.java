/*
 * Runs the scan screen through whole scans: Host.scan hands it a decoded QR text, settle lets the
 * request to the local ticket API and the screen's work finish, and the tests read back the result
 * panel, the history database, toasts, popups and whether the camera is decoding. The outcome for
 * each ticket code depends on the API's data, not on anything set here. session() sets 0.3 s
 * success and error delays, which is why passing 600 ms is enough to clear a result.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.activity.SettingsActivity;
import ch.renrilin.scanner.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTest {

    /**
     * Newest history row first by his_time; the cursor is read without checking moveToFirst, so at
     * least one row must exist.
     */
    private static String lastError(ScanActivity scan) {
        Cursor cursor = new DbOpenHelper(scan).getReadableDatabase().query("history", null, null, null, null, null, "his_time desc");
        cursor.moveToFirst();
        String error = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_ERROR));
        cursor.close();
        return error;
    }

    @Test
    public void anAcceptedTicketShowsItsResultWritesHistoryAndScanningResumesAfterTheDelay() {
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);

        // The QR text is an entrance link whose last path part is the ticket code shown below.
        assertTrue(Host.scan(scan, "https://entrance.example/t/T1001"));
        settle();

        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_result).getVisibility());
        assertEquals("T1001", text(scan, R.id.code));
        assertEquals("Standard", text(scan, R.id.message));
        assertEquals(1, History.getCount(scan));
        assertTrue(text(scan, R.id.scanner_info).contains("Scanned: 1"));
        // The camera stays closed while the result shows.
        assertFalse(scanning(scan));

        // 600 ms is past the 0.3 s success delay, so the panel hides and decoding starts again.
        Host.pass(600);
        assertEquals(View.GONE, scan.findViewById(R.id.layout_result).getVisibility());
        assertTrue(scanning(scan));
    }

    @Test
    public void aQrCodeThatIsNotAnEntranceLinkIsIgnored() {
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);

        // A link on another host is not an entrance link, so no request goes out, no row is
        // written and decoding goes on.
        Host.scan(scan, "https://example.org/T1001");
        settle();

        assertEquals(View.GONE, scan.findViewById(R.id.layout_result).getVisibility());
        assertEquals(0, History.getCount(scan));
        assertTrue(scanning(scan));
    }

    @Test
    public void withNoDeskAScanOpensTheSettings() {
        session(GALA, null, null);
        ScanActivity scan = scanScreen(false);
        // Opening the screen without a desk already starts an activity; taking it here leaves only
        // the one the scan starts for the check below.
        assertNotNull(shadowOf(scan).getNextStartedActivity());

        Host.scan(scan, "https://entrance.example/t/T1001");

        assertEquals("Choose a desk first.", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, History.getCount(scan));
    }

    @Test
    public void anUsedTicketShowsItsErrorAndWritesAnErrorRow() {
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);

        Host.scan(scan, "https://entrance.example/t/T1009");
        settle();

        // The API's error text is shown in the result panel and stored as that row's error.
        assertEquals("Ticket already used.", text(scan, R.id.message));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_result).getVisibility());
        assertEquals("Ticket already used.", lastError(scan));
    }

    @Test
    public void aTicketWithAScanTextOpensTheResultPopupAndClosingItResumesScanning() {
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);

        Host.scan(scan, "https://entrance.example/t/T1005");
        settle();

        assertEquals("T1005", dialogText(R.id.title));
        assertEquals("Hand over the backstage wristband", dialogText(R.id.result_text));
        // Longer than the delay, yet the camera stays closed: the popup holds scanning until it is
        // closed with OK.
        Host.pass(600);
        assertFalse(scanning(scan));

        Host.topDialog().findViewById(R.id.button_ok).performClick();
        settle();

        assertNull(Host.topDialog());
        assertEquals(View.GONE, scan.findViewById(R.id.layout_result).getVisibility());
        assertTrue(scanning(scan));
    }
}
