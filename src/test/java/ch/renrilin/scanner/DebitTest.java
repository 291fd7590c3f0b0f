/*
 * Tests debiting at a Bar desk of the plain event. Scanning ticket T1006 opens a dialog with its
 * code, nominal and residual value, which either debits an entered amount or is cancelled.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import ch.renrilin.scanner.activity.ScanActivity;
import ch.renrilin.scanner.host.Host;

import org.junit.Test;

public class DebitTest extends AppTest {

    private ScanActivity scanMustDebitTicket() {
        // There is no subdesk. session sets 0.3 s result delays, which Host.pass(600) below
        // outlasts.
        session(GALA, "Bar", null);
        ScanActivity scan = scanScreen(false);
        Host.scan(scan, "https://entrance.example/t/T1006");
        settle();
        assertEquals("T1006", dialogText(R.id.code));
        assertEquals("50.-", dialogText(R.id.nominal));
        assertEquals("50.-", dialogText(R.id.residual));
        return scan;
    }

    @Test
    public void anAmountWithinTheResidualIsDebitedAndTheNewBalanceShown() {
        ScanActivity scan = scanMustDebitTicket();

        ((EditText) Host.topDialog().findViewById(R.id.amount)).setText("12.5");
        tap(scan, "Send");

        // The residual of 50 minus the 12.5 typed gives 37.50.
        assertEquals("Balance: CHF 37.50/50.-", text(scan, R.id.balance));
        assertEquals("CHF 12.50 debited", text(scan, R.id.debited));
        // The history now holds two entries: the scan and the debit.
        assertEquals(2, History.getCount(scan));
    }

    @Test
    public void cancelResumesScanningWithoutADebit() {
        ScanActivity scan = scanMustDebitTicket();

        tap(scan, "Cancel");
        Host.pass(600);

        assertNull(Host.topDialog());
        // Only the scan is recorded, because nothing was debited.
        assertEquals(1, History.getCount(scan));
        assertTrue(scanning(scan));
    }
}
