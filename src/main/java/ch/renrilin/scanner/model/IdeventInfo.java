/*
 * Carries entry, exit and inside counters for one desk and subdesk, read from JSON by fromJson and
 * changeable through setters.
 */
package ch.renrilin.scanner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IdeventInfo {
    private String desk;
    private String subDesk;
    private int entries;
    private int exits;
    /**
     * Number currently inside as sent by the server; it is stored as given, not computed from
     * entries minus exits.
     */
    private int inside;

    public IdeventInfo() {}

    public int getInside() {
        return inside;
    }

    public void setInside(int inside) {
        this.inside = inside;
    }

    public String getDesk() {
        return desk;
    }

    public void setDesk(String desk) {
        this.desk = desk;
    }

    public int getEntries() {
        return entries;
    }

    public void setEntries(int entries) {
        this.entries = entries;
    }

    public int getExits() {
        return exits;
    }

    public void setExits(int exits) {
        this.exits = exits;
    }

    public String getSubDesk() {
        return subDesk;
    }

    public void setSubDesk(String subDesk) {
        this.subDesk = subDesk;
    }

    /**
     * Every key is optional. Missing text fields become empty strings and missing counters become
     * 0, so a partial response still yields an object.
     */
    public static IdeventInfo fromJson(JSONObject json) throws JSONException {
        IdeventInfo ideventInfo = new IdeventInfo();
        ideventInfo.desk = json.optString("desk");
        ideventInfo.subDesk = json.optString("subdesk");
        ideventInfo.entries = json.optInt("entries");
        ideventInfo.exits = json.optInt("exits");
        ideventInfo.inside = json.optInt("inside");

        return ideventInfo;
    }

    @Override
    public String toString() {
        // Only desk, subdesk and the inside count are printed; entries and exits are left out.
        return "IdeventInfo{" +
                "desk='" + desk + "'" +
                "subDesk='" + subDesk + "'" +
                ", inside=" + inside +
                '}';
    }
}
