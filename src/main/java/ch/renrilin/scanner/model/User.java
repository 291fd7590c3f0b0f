/*
 * Holds the contact data of a ticket holder. fromJson reads optional usr_ keys, so missing ones
 * become empty strings.
 */
package ch.renrilin.scanner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String firstname;
    private String lastname;
    private String email;
    private String phone;

    public static User fromJson(JSONObject json) throws JSONException {
        User user = new User();
        user.firstname = json.optString("usr_first_name");
        user.lastname = json.optString("usr_name");
        user.phone = json.optString("usr_mobile");
        user.email = json.optString("usr_email");
        return user;
    }

    public String getName() {
        // Joins first and last name with a space, so names A and B give "A B", and with both
        // missing the result is a single space.
        return firstname + " " + lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

}
