/*
 * Drives the scan screen's tab bar: history, search, stats, help and the flashlight, plus
 * recreation on a tab and screens closed while a request is open. tab() starts a session on the
 * plain event with desk Bar, opens the scan screen and taps a tab, using the indexes
 * AppTest.tapTab lists. Search and stats results come from the local ticket API's data; history
 * rows are written straight into the database before the screen opens.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.activity.SettingsActivity;
import ch.renrilin.scanner.host.Host;
import ch.renrilin.scanner.model.Ticket;

import org.junit.Test;

public class TabsTest extends AppTest {

    private ScanActivity tab(int index) {
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);
        tapTab(scan, index);
        settle();
        return scan;
    }

    /**
     * Fills the search field and calls the search click handler directly with no view, then
     * settles so the list holds the API's answer.
     */
    private static ListView search(ScanActivity scan, String text) {
        ((EditText) scan.findViewById(R.id.search)).setText(text);
        scan.onClickOnSearch(null);
        Host.settle(scan.getApplication());
        return scan.findViewById(R.id.list);
    }

    /**
     * History rows are database cursors, while search rows are Ticket objects, hence two readers.
     */
    private static String historyCode(ListView list, int position) {
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex(DbOpenHelper.HIS_CODE));
    }

    private static String code(ListView list, int position) {
        return ((Ticket) list.getAdapter().getItem(position)).getCode();
    }

    @Test
    public void theHistoryTabListsTheRowsNewestFirst() {
        long now = System.currentTimeMillis();
        // T1001 is a minute older than T1009, so newest-first puts T1009 at row 0.
        History.insertScan(app, "T1001", now - 60000, null, "Standard", null, null);
        History.insertError(app, "T1009", now, "Ticket already used.", null, null);

        ScanActivity scan = tab(1);

        ListView list = scan.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("T1009", historyCode(list, 0));
        assertEquals("T1001", historyCode(list, 1));
    }

    @Test
    public void aScreenRecreatedOnTheHistoryTabOpensOnItAndTheScanTabScansAgain() {
        History.insertScan(app, "T1001", System.currentTimeMillis(), null, "Standard", null, null);

        // The screen is recreated while on the history tab; the new one is expected to reopen on
        // it and show the row.
        ScanActivity scan = recreate(tab(1));

        ListView list = scan.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Going back to the scan tab opens the camera again after recreation.
        tapTab(scan, 0);
        settle();
        assertTrue(scanning(scan));
    }

    @Test
    public void aScanScreenClosedWhileItsSearchOrItsStatsFailShowsNoError() {
        session(GALA, "Bar", null);
        // an event the API does not know, so both requests fail
        Intent unknownEvent = new Intent(app, ScanActivity.class).putExtra("manifestation_id", 99).putExtra("manifestation_name", "Gala Night");

        ScanActivity searching = open(ScanActivity.class, unknownEvent);
        tapTab(searching, 2);
        ((EditText) searching.findViewById(R.id.search)).setText("rossi");
        // The search request is sent and the screen destroyed before the failure arrives.
        closeBeforeTheAnswer(searching, () -> searching.onClickOnSearch(null));

        ScanActivity stats = open(ScanActivity.class, unknownEvent);
        // Opening the stats tab sends its request; this screen too is closed before the answer.
        closeBeforeTheAnswer(stats, () -> tapTab(stats, 3));

        assertNull(Host.topDialog());
    }

    @Test
    public void aPhoneNumberAndANameFindTheirTicketsAndNoMatchShowsNoResult() {
        ScanActivity scan = tab(2);

        // The spaced phone number matches T1001; the resend message below shows the same number
        // without spaces.
        ListView list = search(scan, "+41 79 123 45 67");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("T1001", code(list, 0));

        // A name finds two tickets, expected in code order.
        list = search(scan, "rossi");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("T1003", code(list, 0));
        assertEquals("T1004", code(list, 1));

        list = search(scan, "nobody");
        assertEquals(0, list.getAdapter().getCount());
        // No match leaves the list empty and shows the empty text.
        assertEquals("No result.", text(scan, R.id.empty));
    }

    @Test
    public void aSearchResultIsResentAndValidatedEachAfterItsConfirmation() {
        ScanActivity scan = tab(2);
        ListView list = search(scan, "T1001");

        // Tapping the row opens the action choice; each action then asks for confirmation before
        // anything is sent.
        list.performItemClick(null, 0, 0);
        tap(scan, "Resend the ticket");
        assertEquals("Are you sure?", dialogText(R.id.message));
        Host.topDialog().findViewById(R.id.button_positive).performClick();
        settle();
        assertEquals("The ticket was sent to +41791234567.", dialogText(R.id.message));
        // Closes the result message before the second action.
        Host.topDialog().findViewById(R.id.button_positive).performClick();

        list.performItemClick(null, 0, 0);
        tap(scan, "Validate the ticket");
        assertEquals("Are you sure?", dialogText(R.id.message));
        Host.topDialog().findViewById(R.id.button_positive).performClick();
        settle();

        // Validating goes through the same result panel as a scan and writes one history row.
        assertEquals("T1001", text(scan, R.id.code));
        assertEquals(1, History.getCount(scan));
    }

    @Test
    public void theStatsTabShowsTheCountsOfTheEvent() {
        ScanActivity scan = tab(3);

        // Values come from the API's stats for event 1, shown as counts against totals.
        assertEquals("1/9 (+7)", text(scan, R.id.total));
        assertEquals("1/7", text(scan, R.id.paid));
        assertEquals("0/1", text(scan, R.id.invitations));
        assertEquals("0/1", text(scan, R.id.free));
    }

    @Test
    public void theFlashlightTogglesItsIconCallDialsTheHelplineAndSettingsOpens() {
        ScanActivity scan = tab(0);
        ImageView flash = scan.findViewById(R.id.flash);

        // Each tap swaps the icon between flash_on and flash_off, read from the drawable's
        // resource id.
        flash.performClick();
        assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        tap(scan, "Settings");
        Intent settings = shadowOf(scan).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        tapTab(scan, 4);
        // The help tab's Call button starts a dial intent to the helpline number rather than
        // calling it.
        tap(scan, "Call the helpline");
        Intent call = shadowOf(scan).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0840000000", call.getDataString());
    }
}
