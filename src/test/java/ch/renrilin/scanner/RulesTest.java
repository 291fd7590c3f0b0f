/*
 * Checks single rules of the app apart from the full scan flow: how Webservice encodes a request
 * body, how Ticket reads JSON with missing or placeholder values, the price and colour helpers,
 * desk lists, the app's own dialogs and button bar, intent lookup by MIME type, and NetworkManager
 * turning away a duplicate request. Widget tests host their dialog or bar on a bare Activity built
 * by Robolectric and read the dialog back through Host.topDialog. AppTest's setup still runs
 * before each test, so the app and host are prepared even where a test does not need them.
 */
package ch.renrilin.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.renrilin.scanner.host.Host;
import ch.renrilin.scanner.model.Desk;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.ui.AlertDialog;
import ch.renrilin.scanner.ui.AmountDialog;
import ch.renrilin.scanner.ui.ButtonBar;
import ch.renrilin.scanner.ui.FiltrableSpinnerDialog;
import ch.renrilin.scanner.util.AppUtil;
import ch.renrilin.scanner.util.NetworkManager;
import ch.renrilin.scanner.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTest {

    /**
     * Fails the test unless the body has the d= form prefix, then Base64-decodes the
     * two-character-shorter rest as UTF-8, so the assertions can read the pipe-separated plain
     * text.
     */
    private static String plain(String body) {
        assertTrue(body.startsWith("d="));
        return new String(Base64.getDecoder().decode(body.substring(2)), StandardCharsets.UTF_8);
    }

    @Test
    public void theRequestBodyIsBase64OfTheActionTheCallersKeysThenTheFixedOnes() {
        // The version, device id and package name given here are the values the fixed tail must
        // carry as v:, deviceid: and app:.
        Webservice webservice = new Webservice(NetworkManager.getInstance(), "1.4.2", "DEVICE", "ch.renrilin.scanner");

        // Same ticket and event with an empty subdesk and with "A", so the pair shows that
        // subDevice is only sent when there is one.
        String withoutSubdesk = plain(webservice.getVerifyParams("T1", new Desk("Bar", ""), 2));
        String withSubdesk = plain(webservice.getVerifyParams("T1", new Desk("Door", "A"), 2));

        // The action comes first, and each caller key is framed by pipes on both sides, which is
        // why the checks below look for "|key:value|".
        assertTrue(withoutSubdesk.startsWith("a:verify|"));
        assertTrue(withoutSubdesk.contains("|code:T1|") && withoutSubdesk.contains("|device:Bar|") && withoutSubdesk.contains("|manid:2|"));
        assertFalse(withoutSubdesk.contains("subDevice"));
        assertTrue(withSubdesk.contains("|subDevice:A|"));
        // matches needs the whole string, so this pins the fixed keys to the end and in this
        // order; time is any digits, id is 36 hex digits and dashes, lang any lower-case word.
        // Passing the decoded body as the message prints it when the match fails.
        assertTrue(withoutSubdesk, withoutSubdesk.matches(".*\\|apiv:7\\|v:1\\.4\\.2\\|os:android\\|time:\\d+\\|id:[0-9a-f-]{36}"
                + "\\|deviceid:DEVICE\\|lang:[a-z]+\\|app:ch\\.renrilin\\.scanner"));
    }

    @Test
    public void ticketFieldsFallBackWhenMissingNullOrEmpty() throws Exception {
        // The first pass mixes the three kinds of blank: a literal "null", upper-case "NULL", and
        // "". The name falls through en ("null") and de ("") to fr, the empty valid colour gives
        // way to scan_color, and the missing amounts and scan status give null and 0.
        JSONObject json = new JSONObject("{\"tic_code\":\"T1\",\"tic_email\":\"a@x\",\"tic_class\":2,\"tic_status\":4,"
                + "\"tic_created\":\"null\",\"cp_itemname_en\":\"null\",\"cp_itemname_de\":\"\",\"cp_itemname_fr\":\"Entrée\","
                + "\"cp_ticket_valid_color_code\":\"\",\"tic_usertext\":\"null\",\"scan_text\":\"NULL\",\"scan_color\":\"#112233\"}");
        Ticket ticket = Ticket.fromJson(json);
        assertEquals("Entrée", ticket.getCampaign());
        assertNull(ticket.getDate());
        assertNull(ticket.getUserText());
        assertNull(ticket.getScanText());
        assertEquals("#112233", ticket.getColor());
        assertNull(ticket.getNominalAmount());
        // Class 2 and status 4 are expected to read as VIP and invitation at once.
        assertTrue(ticket.isVip() && ticket.isInvitation());
        assertEquals(0, ticket.getScanStatus());

        // Second pass: with fr also "null" every name is blank, so the campaign is null; a "null"
        // scan_color now falls back to the valid colour, and amounts given as an int and a double
        // are both read as floats.
        json.put("cp_itemname_fr", "null").put("scan_color", "null").put("cp_ticket_valid_color_code", "#445566")
                .put("tiv_amount_initial", 50).put("tiv_amount_residual", 12.5);
        ticket = Ticket.fromJson(json);
        assertNull(ticket.getCampaign());
        assertEquals("#445566", ticket.getColor());
        assertEquals(50f, ticket.getNominalAmount(), 0f);
        assertEquals(12.5f, ticket.getResidualAmount(), 0f);
    }

    @Test
    public void pricesAreFormattedAndDarkColoursTold() {
        // A whole amount ends in ".-", any other amount shows two decimals, so 0.5 becomes "0.50"
        // rather than "0.5".
        assertEquals("12.-", Util.formatPrice(12f));
        assertEquals("12.05", Util.formatPrice(12.05f));
        assertEquals("0.50", Util.formatPrice(0.5f));
        assertTrue(Util.isDarkColor("#3F51B5"));
        assertFalse(Util.isDarkColor("#FFEB3B"));
    }

    @Test
    public void deskCodesAndSubcodesAreDistinctInOrderWithoutBlanks() {
        // The list holds a repeated Entrance/North pair, literal "null" code and subcode, an
        // Entrance with a "null" subcode, and a desk made by the no-argument constructor.
        List<Desk> desks = Arrays.asList(new Desk("Entrance", "North"), new Desk("Bar", ""), new Desk("Entrance", "South"),
                new Desk("Entrance", "North"), new Desk("null", "null"), new Desk("Entrance", "null"), new Desk());

        // Codes come out in first-seen order with the duplicates and blank desks gone; Bar, whose
        // only subcode is "", yields an empty array rather than one blank entry.
        assertArrayEquals(new String[] {"Entrance", "Bar"}, Desk.getCodes(desks));
        assertArrayEquals(new String[] {"North", "South"}, Desk.getSubcodes(desks, "Entrance"));
        assertArrayEquals(new String[0], Desk.getSubcodes(desks, "Bar"));
    }

    @Test
    public void aDialogsNegativeButtonTellsItsListenerItWasTheNegativeOne() {
        // A plain Activity is enough to host the app's AlertDialog; the list records the which
        // value each listener gets.
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Integer> tapped = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.areyousure);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> tapped.add(which));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> tapped.add(which));
        builder.create().show();

        // Clicks the dialog's own negative button view, so the test expects BUTTON_NEGATIVE to
        // reach the negative listener and the positive one to stay silent.
        Host.topDialog().findViewById(R.id.button_negative).performClick();

        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE), tapped);
    }

    @Test
    public void theActivitiesForAMimeTypeAreTheOnesThatTakeIt() throws Exception {
        // Registers one activity with a VIEW filter for image/png in Robolectric's package
        // manager, so the lookup has exactly one match to find.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ShowImage");
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addDataType("image/png");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, images);

        List<ResolveInfo> found = AppUtil.queryIntentActivities(app, Intent.ACTION_VIEW, new String[] {"image/png"});

        assertEquals(1, found.size());
        assertEquals("org.example.viewer.ShowImage", found.get(0).activityInfo.name);
    }

    @Test
    public void theAmountFieldRefusesMoreThanTheResidualAndMoreThanTwoDecimals() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Residual 20 of an initial 50 sets the ceiling the amount field checks against.
        Ticket ticket = Ticket.fromJson(new JSONObject("{\"tic_code\":\"T1\",\"tic_email\":\"\",\"tic_class\":1,\"tic_status\":1,"
                + "\"tiv_amount_initial\":50,\"tiv_amount_residual\":20}"));
        // The dialog is read from Host.topDialog straight after construction, so the constructor
        // is expected to show it.
        new AmountDialog(activity, ticket, amount -> { });
        EditText amount = Host.topDialog().findViewById(R.id.amount);

        // Appends one character at a time so each keystroke goes through the field's check:
        // "12.34" is accepted, the third decimal 5 is refused.
        for (char c : "12.345".toCharArray()) amount.append(String.valueOf(c));
        assertEquals("12.34", amount.getText().toString());
        amount.setText("");
        // "2" is accepted, but "25" exceeds the residual of 20 and is refused, leaving "2".
        for (char c : "25".toCharArray()) amount.append(String.valueOf(c));
        assertEquals("2", amount.getText().toString());
    }

    @Test
    public void theDeskDialogFiltersCaseInsensitivelyAndPicksFromTheFilteredRows() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> picked = new ArrayList<>();
        // The list is Entrance, Bar, Lobby; null takes the place of a preselected value.
        new FiltrableSpinnerDialog(activity, new String[] {"Entrance", "Bar", "Lobby"}, null, picked::add, () -> { });
        ListView list = Host.topDialog().findViewById(R.id.list);

        ((EditText) Host.topDialog().findViewById(R.id.search)).setText("B");
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 of the filtered rows is Lobby, while position 1 of the full list would be
        // Bar, so the expected pick proves the index is mapped through the filter.
        list.performItemClick(null, 1, 1);

        assertEquals(Arrays.asList("Lobby"), picked);
    }

    @Test
    public void theNetworkManagerRefusesASecondIdenticalRequestInFlight() throws Exception {
        // The server holds every answer until this latch opens, which keeps the first request in
        // flight for as long as the test needs.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Length 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        // A thread pool keeps a handler blocked on the latch from stalling the server for other
        // exchanges.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The first request runs on its own thread because it blocks until the latch opens.
            Thread first = new Thread(() -> {
                try {
                    NetworkManager.getInstance().getNetworkInputStream(url, "d=same", 5000);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            first.start();
            // Gives the first request time to be under way before the identical one is tried.
            Thread.sleep(300);
            try {
                // Same URL and same body as the one in flight, so NetworkManager is expected to
                // throw ConcurrentRequestException instead of sending it.
                NetworkManager.getInstance().getNetworkInputStream(url, "d=same", 5000);
                fail("a second identical request went out");
            } catch (NetworkManager.ConcurrentRequestException expected) {
            }
            release.countDown();
            first.join(5000);
            // After the first completes, the same request succeeds and returns the body, so the
            // guard only holds while an identical request is open.
            assertEquals("{}", new String(NetworkManager.getInstance().getNetworkInputStream(url, "d=same", 5000).readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void theButtonBarIgnoresClicksWhileDisabled() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Integer> clicked = new ArrayList<>();
        // Two buttons; the bar starts with button 0 active.
        ButtonBar bar = new ButtonBar(activity);
        bar.add(R.drawable.scan, R.drawable.scan, R.string.tabs_scan);
        bar.add(R.drawable.history, R.drawable.history, R.string.tabs_histo);
        bar.setOnClickListener((ButtonBar.OnClickListener) index -> clicked.add(index));
        // The bar's first child holds the buttons themselves.
        android.view.ViewGroup buttons = (android.view.ViewGroup) bar.getChildAt(0);

        bar.enableClick(false);
        // While clicks are disabled, tapping button 1 neither moves the active button nor reaches
        // the listener.
        buttons.getChildAt(1).performClick();
        assertEquals(0, bar.getActiveButton());
        assertTrue(clicked.isEmpty());

        bar.enableClick(true);
        // Once enabled, the same tap makes button 1 active and sends its index 1 to the listener.
        buttons.getChildAt(1).performClick();
        assertEquals(1, bar.getActiveButton());
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    public void theButtonBarsOwnLabelTakesTheTextSize() {
        ButtonBar bar = new ButtonBar(Robolectric.setupActivity(Activity.class));
        bar.add(R.drawable.scan, R.drawable.scan, R.string.tabs_scan);

        // The size is given in pixels, and getTextSize also returns pixels, so 30 is expected back
        // unchanged.
        bar.setTextSizePx(30);

        // The label sits in the bar's second child, apart from the buttons.
        TextView label = (TextView) ((android.view.ViewGroup) bar.getChildAt(1)).getChildAt(0);
        assertEquals("Scan", label.getText().toString());
        assertEquals(30f, label.getTextSize(), 0f);
    }
}
