/*
 * Reads entry statistics for three categories (paid, invitations, free) plus a count of
 * potentials, and formats them as entered/total strings for display.
 */
package ch.renrilin.scanner.model;

import android.util.Log;

import ch.renrilin.scanner.ScannerApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
    private String date;
    private int paidTotal;
    private int paidEntrances;
    private int inviteTotal;
    private int inviteEntrances;
    private int freeTotal;
    private int freeEntrances;
    private int potentials;

    /**
     * Every key is read with a strict getter, so any missing category or count throws
     * JSONException and no partial Stats is returned.
     */
    public static Stats fromJson(JSONObject json) throws JSONException {
        if( ScannerApplication.LOG ) Log.d("IDMOBILE", "Stats.fromJson: json=" + json);
        Stats stats = new Stats();
        stats.date = json.getString("date");

        JSONObject statsJson = json.getJSONObject("stats");
        JSONObject paid = statsJson.getJSONObject("paid");
        stats.paidTotal = paid.getInt("total");
        stats.paidEntrances = paid.getInt("entrances");

        JSONObject invite = statsJson.getJSONObject("invite");
        stats.inviteTotal = invite.getInt("total");
        stats.inviteEntrances = invite.getInt("entrances");

        JSONObject free = statsJson.getJSONObject("free");
        stats.freeTotal = free.getInt("total");
        stats.freeEntrances = free.getInt("entrances");

        stats.potentials = statsJson.getInt("potentials");
        return stats;
    }

    /**
     * Entered count first, then the total, for example 1/4.
     */
    public String getFreeString() {
        return freeEntrances + "/" + freeTotal;
    }

    public String getInvitationsString() {
        return inviteEntrances + "/" + inviteTotal;
    }

    public String getPaidString() {
        return paidEntrances + "/" + paidTotal;
    }

    /**
     * Sums the three categories and appends potentials, so paid 5/10, invitations 2/3, free 1/4
     * and 7 potentials give "8/17 (+7)".
     */
    public String getTotalString() {
        int tot = freeTotal + inviteTotal + paidTotal;
        return (freeEntrances + inviteEntrances + paidEntrances) + "/" + tot + " (+" + potentials + ")";
    }
}
