/*
 * Wraps the ticket list of a search response, parsing each element of the required tickets array
 * with Ticket.fromJson in array order.
 */
package ch.renrilin.scanner.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {
    private List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }

    public static SearchResult fromJson(JSONObject json) throws JSONException, ParseException {
        SearchResult ss = new SearchResult();
        JSONArray arr = json.getJSONArray("tickets");
        ss.tickets = new ArrayList<Ticket>();
        for(int i = 0; i < arr.length(); i++) {
            // A single malformed ticket throws and aborts the whole result.
            Ticket t = Ticket.fromJson(arr.getJSONObject(i));
            ss.tickets.add(t);
        }
        return ss;
    }

}
