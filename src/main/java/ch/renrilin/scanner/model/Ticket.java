/*
 * Describes a scanned or searched ticket parsed from one flat server JSON object by fromJson,
 * which also builds the ticket's User from that same object. Keys prefixed tic_, cp_ and tiv_ fill
 * the ticket data, while scan_ keys carry the outcome of a scan. scanStatus is compared against
 * the SCANRESULT constants, and a scan color, when sent, replaces the campaign color returned by
 * getColor. Empty text and the literal "null" are turned into Java null for most optional text
 * fields.
 */
package ch.renrilin.scanner.model;

import android.util.Log;

import ch.renrilin.scanner.ScannerApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    // the scan was successful
    public static final int SCANRESULT_OK = 1;
    // ticket is for another manifestation
    public static final int SCANRESULT_WRONG_MANIFESTATION = 2;
    // ticket is already consumed
    public static final int SCANRESULT_CONSUMED = 3;
    // ticket is already consumed (totally spent)
    public static final int SCANRESULT_TOTALLY_SPENT = 4;
    // ticket must be debited
    public static final int SCANRESULT_MUST_DEBIT = 5;
    // ticket cannot be debited
    public static final int SCANRESULT_CANT_DEBIT = 6;
    // ticket is not paid
    public static final int SCANRESULT_UNPAID = 7;
    // ticket is cancelled
    public static final int SCANRESULT_CANCELLED = 8;
    // bad request (for instance missing manifestation on scan params)
    public static final int SCANRESULT_BAD_REQUEST = 9;
    // internal server error
    public static final int SCANRESULT_INTERNAL_ERROR = 10;
    // basically, the server didn't answer before the client timed out 
    public static final int SCANRESULT_TIMEOUT = 11;
    // ticket has already been consumed
    public static final int SCANRESULT_ALREADY_CONSUMED = 12;
    // ticket expired
    public static final int SCANRESULT_EXPIRED = 13;
    // ticket out of stock
    public static final int SCANRESULT_OUT_OF_STOCK = 14;

    // campaign item name, in the device language when available
    private String campaign;
    // real ticket number
    private String code;
    // ticket creation date
    private Date date;
    // user's email
    private String email;
    // vip status
    private boolean isVip;
    // invitation status
    private boolean isInvitation;
    // ticket can be debited
    private boolean isDebitable;
    // user data
    private User user;
    // ticket color
    private String color;
    // user text attached to the ticket
    private String userText;
    // the nominal amount of the ticket
    private Float nominalAmount;
    // the residual amount is the remaining credits on the ticket
    private Float residualAmount;

    /**
     * Raw scan_status value, or 0 when the response had none, which matches no SCANRESULT
     * constant.
     */
    private int scanStatus;
    private String scanColorCode;
    private String scanText;

    public String getColor() {
        // A color sent with the scan takes precedence; otherwise the campaign color is returned,
        // which may be null.
        return scanColorCode == null ? color : scanColorCode;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getCode() {
        return code;
    }

    public String getUserText() {
        return userText;
    }

    public String getEmail() {
        return email;
    }

    public Date getDate() {
        return date;
    }

    public boolean isVip() {
        return isVip;
    }

    public boolean isInvitation() {
        return isInvitation;
    }

    public User getUser() {
        return user;
    }

    public Float getNominalAmount() {
        return nominalAmount;
    }

    public Float getResidualAmount() {
        return residualAmount;
    }

    public String getScanText() {
        return scanText;
    }

    public int getScanStatus() {
        return scanStatus;
    }

    public boolean isDebitable() {
        return isDebitable;
    }

    public static Ticket fromJson(JSONObject json) throws JSONException, ParseException {
        // The pattern is parsed with Locale.US so parsing does not vary with the device locale; a
        // creation date in another layout throws ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        Ticket ticket = new Ticket();
        ticket.code = json.getString("tic_code");
        
        // The date is optional and stays null when tic_created is missing, empty or "null".
        String created = json.optString("tic_created");
        if (created != null && created.length() > 0 && !created.equals("null")) {
            ticket.date = dateFormat.parse(created);
        }
        // tic_email, tic_class and tic_status are required. A tic_class of exactly 2 sets the VIP
        // flag, and a tic_status of exactly 4 sets the invitation flag.
        ticket.email = json.getString("tic_email");
        ticket.isVip = json.getInt("tic_class") == 2;
        ticket.isInvitation = json.getInt("tic_status") == 4;
        // User fields are read from this same ticket object, not from a nested one.
        ticket.user = User.fromJson(json);

        ticket.color = json.optString("cp_ticket_valid_color_code");
        if( ticket.color.length() == 0 || ticket.color.equals("null") ) {
            ticket.color = null;
        }
        if( ScannerApplication.LOG ) Log.d("IDMOBILE", "Ticket.fromJson: ticket.color=" + ticket.color);
        
        // The device language code is cut to two letters to build the key, so French gives
        // cp_itemname_fr.
        String lang = Locale.getDefault().getLanguage();
        lang = lang.substring(0, 2);
        if( ScannerApplication.LOG ) Log.d("IDMOBILE", "Ticket.fromJson: lang=" + lang);
        ticket.campaign = json.optString("cp_itemname_" + lang);
        // Falls back through the English, German, French and Italian names, stopping at the first
        // that is neither empty nor "null"; a French device tries fr, en, de, fr, it in that
        // order.
        if( ticket.campaign == null || ticket.campaign.length() == 0 || ticket.campaign.equals("null") ) {
            ticket.campaign = json.optString("cp_itemname_en");
        }
        if( ticket.campaign == null || ticket.campaign.length() == 0 || ticket.campaign.equals("null") ) {
            ticket.campaign = json.optString("cp_itemname_de");
        }
        if( ticket.campaign == null || ticket.campaign.length() == 0 || ticket.campaign.equals("null") ) {
            ticket.campaign = json.optString("cp_itemname_fr");
        }
        if( ticket.campaign == null || ticket.campaign.length() == 0 || ticket.campaign.equals("null") ) {
            ticket.campaign = json.optString("cp_itemname_it");
        }
        if( ScannerApplication.LOG ) Log.d("IDMOBILE", "Ticket.fromJson: ticket.campaign=" + ticket.campaign);
        // If every language is blank, the campaign ends as null rather than empty.
        if( ( ticket.campaign != null && ticket.campaign.length() == 0 ) || ticket.campaign.equals("null") ) {
            ticket.campaign = null;
        }
        ticket.userText = json.optString("tic_usertext");
        if( "".equals(ticket.userText) || "null".equals(ticket.userText) ) {
            ticket.userText = null;
        }
        // Amounts stay null when the key is absent, so callers can tell a missing amount from a
        // zero one.
        ticket.nominalAmount = json.has("tiv_amount_initial") ? (float) json.optDouble("tiv_amount_initial") : null;
        ticket.residualAmount = json.has("tiv_amount_residual") ? (float) json.optDouble("tiv_amount_residual") : null;
        // Debiting is allowed only when is_debitable is present and true.
        ticket.isDebitable = json.optBoolean("is_debitable", false);

        // Unlike the color fields, an empty scan_text stays an empty string; only "null", in any
        // letter case, is cleared.
        ticket.scanText = json.optString("scan_text");
        if( "null".equalsIgnoreCase(ticket.scanText) ) {
            ticket.scanText = null;
        }
        ticket.scanColorCode = json.optString("scan_color");
        if( ticket.scanColorCode.length() == 0 || ticket.scanColorCode.equals("null") ) {
            ticket.scanColorCode = null;
        }

        ticket.scanStatus = json.optInt("scan_status", 0);
        return ticket;
    }
}
