/*
 * Models a desk as a code with an optional subcode, built from server JSON by fromJson. The static
 * helpers take a list of desks and pull out the distinct codes, then the distinct subcodes under
 * one chosen code, so a caller can offer a two-level choice. Equality and hashing use both fields,
 * so two desks match only when code and subcode both match.
 */
package ch.renrilin.scanner.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Desk {
    private String code;
    private String subcode;

    public Desk() {}

    public Desk(String code, String subcode) {
        this.code = code;
        this.subcode = subcode;
    }

    public String getCode() {
        return code;
    }

    public String getSubcode() {
        return subcode;
    }

    /**
     * Empty text and "null" in any letter case count as no subcode.
     */
    public boolean hasSubcode() {
        return subcode != null && subcode.length() > 0 && !subcode.equalsIgnoreCase("null");
    }

    /**
     * Returns the distinct usable codes in first-seen order, so desks (A,1), (A,2), (B,"") give
     * [A, B]. Null, empty and the exact lowercase text "null" are skipped.
     */
    public static String[] getCodes(List<Desk> desks) {
        List<String> codes = new ArrayList<String>();
        for(int i = 0; i < desks.size(); i++) {
            String code = desks.get(i).code;
            if (code != null && code.length() > 0 && !code.equals("null") && !codes.contains(code)) {
                codes.add(code);
            }
        }
        String[] codesTab = new String[codes.size()];
        for(int i = 0; i < codes.size(); i++) {
            codesTab[i] = codes.get(i);
        }
        return codesTab;
    }

    /**
     * Collects the distinct subcodes of desks whose code equals the given one, in list order, so
     * the desks above with code A give [1, 2]. A null code matches nothing.
     */
    public static String[] getSubcodes(List<Desk> desks, String code) {
        List<String> subcodes = new ArrayList<String>();
        for(int i = 0; i < desks.size(); i++) {
            if (desks.get(i).code != null && desks.get(i).code.equals(code)) {
                String subCode = desks.get(i).subcode;
                if (subCode != null && subCode.length() > 0 && !subCode.equals("null") && !subcodes.contains(subCode)) {
                    subcodes.add(subCode);
                }
            }
        }
        String[] subcodesTab = new String[subcodes.size()];
        for(int i = 0; i < subcodes.size(); i++) {
            subcodesTab[i] = subcodes.get(i);
        }
        return subcodesTab;
    }

    public static Desk fromJson(JSONObject json) throws JSONException {
        Desk desk = new Desk();
        // tid_code is required and throws JSONException when missing, while a missing tid_subcode
        // becomes an empty string.
        desk.code = json.getString("tid_code");
        desk.subcode = json.optString("tid_subcode");

        return desk;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((subcode == null) ? 0 : subcode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Desk other = (Desk) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        if (subcode == null) {
            if (other.subcode != null)
                return false;
        } else if (!subcode.equals(other.subcode))
            return false;
        return true;
    }
}
