/*
 * Represents a manifestation that is read from and written back to JSON with the same three keys,
 * so toJSONObject followed by fromJson rebuilds an equal object. Identity rests on the numeric id
 * alone.
 */
package ch.renrilin.scanner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Manifestation {
    private int id;
    private String name;
    private boolean isIdentification = false;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isIdentification() {
        return isIdentification;
    }

    public static Manifestation fromJson(JSONObject json) throws JSONException {
        Manifestation m = new Manifestation();
        m.id = json.getInt("man_id");
        m.name = json.getString("man_name");
        // An absent is_identification leaves the flag false, while man_id and man_name are
        // required and throw JSONException when missing.
        m.isIdentification = json.optBoolean("is_identification", false);
        return m;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, matching equals, so manifestations with the same id but
        // different names count as one key in sets and maps.
        result = prime * result + id;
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
        Manifestation other = (Manifestation) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Manifestation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", isIdentification='" + isIdentification + '\'' +
                '}';
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("man_id", id);
        json.put("man_name", name);
        json.put("is_identification", isIdentification);
        return json;
    }
}
