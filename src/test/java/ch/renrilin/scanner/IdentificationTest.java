/*
 * Tests the inside counts of an identification event at desk Door, subdesk A. Scans, and entries
 * made by other scanners, raise the counts after a refresh. A refresh that fails after the user
 * has moved to another tab leaves the user on that tab.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.host.Host;
import ch.renrilin.scanner.model.Desk;
import ch.renrilin.scanner.model.Error;

import org.junit.Test;

public class IdentificationTest extends AppTest {

    @Test
    public void theInsideCountsOfTheDeskAndSubdeskShowAndRefreshFetchesThemAgain() {
        session(CLUB, "Door", "A");
        ScanActivity scan = scanScreen(true);
        // One line per level: the subdesk first, then the desk.
        assertEquals("0 inside at A\n0 inside at Door", text(scan, R.id.identification_count));

        Host.scan(scan, "https://entrance.example/t/T2001");
        settle();
        assertEquals("1 inside at A\n1 inside at Door", text(scan, R.id.identification_count));

        // another scanner lets a second holder in at subdesk B
        ((ScannerApplication) app).getWebservice().verify("T2002", new Desk("Door", "B"), 2, new Webservice.WebserviceCallback() {
            public void onSuccess(Object result) {
            }

            public void onError(Error error, Object result) {
            }
        });
        settle();
        // Counts are fetched again only on refresh, so it is clicked after the entry has gone
        // through.
        scan.findViewById(R.id.identification_refresh).performClick();
        settle();

        assertEquals("1 inside at A\n2 inside at Door", text(scan, R.id.identification_count));
    }

    @Test
    public void aRefreshThatFailsAfterTheTabChangedLeavesThatTabAndTheScanTabShowsTheCountsOutOfSync() {
        session(CLUB, "Door", "A");
        // an event the API does not know, so each refresh fails
        ScanActivity scan = open(ScanActivity.class, new Intent(app, ScanActivity.class).putExtra("manifestation_id", 99)
                .putExtra("manifestation_name", "Club Entry").putExtra("manifestation_is_identification", true));

        // The refresh is still in flight when the tab changes; settle lets it fail afterwards.
        scan.findViewById(R.id.identification_refresh).performClick();
        tapTab(scan, 1);
        settle();
        // The history list still shows, so the failed answer did not pull the screen back to the
        // scan tab.
        assertNotNull(scan.findViewById(R.id.list));

        tapTab(scan, 0);
        settle();
        assertEquals("Counts out of sync", text(scan, R.id.identification_count));
    }
}
