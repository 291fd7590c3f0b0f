/*
 * Feeds the tickets of one SearchResult into a list, one item_search row per ticket, showing the
 * code, holder name, emails, phone, date and VIP and invitation markers. The count, items and
 * views each read result.getTickets() on every call, so the adapter reflects whatever list that
 * object currently returns.
 */
package ch.renrilin.scanner;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.renrilin.scanner.model.SearchResult;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchAdapter extends BaseAdapter {
	
	private SearchResult result;

	public SearchAdapter(SearchResult result) {
		this.result = result;
	}

	@Override
	public int getCount() {
		return result.getTickets().size();
	}

	@Override
	public Object getItem(int position) {
		return result.getTickets().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not stay with a ticket if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup list) {
		// Recycled views are reused as they are; every field is overwritten below, so no data from
		// a previous row remains.
		if (view == null){
			LayoutInflater inflater = LayoutInflater.from(list.getContext());
			view = inflater.inflate(R.layout.item_search, list, false);
		}
		Ticket ticket = result.getTickets().get(position);
		((TextView)view.findViewById(R.id.code)).setText(ticket.getCode());
		// Each ticket must have a non-null user, because its name is read without a check.
		User user = ticket.getUser();
		((TextView)view.findViewById(R.id.name)).setText(user.getName());
		
		String ticketEmail = ticket.getEmail();
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "SearchAdapter.getView: ticketEmail="+ticketEmail);
		String userEmail = user.getEmail();
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "SearchAdapter.getView: userEmail="+userEmail);
		String emails = "";
		// The literal string "null" is treated as absent, the same as an empty or missing value.
		if (ticketEmail != null && ticketEmail.length() > 0 && !ticketEmail.equals("null")) emails = ticketEmail;
		// The user email is appended on its own line only when it differs from the ticket email;
		// for example, ticket "a@x" and user "b@x" give "a@x\nb@x", while equal values appear
		// once.
		if (userEmail != null && userEmail.length() > 0 && !userEmail.equals("null") && !userEmail.equals(ticketEmail)) {
			if (emails.length() > 0) emails += "\n";
			emails += userEmail;
		}
		((TextView)view.findViewById(R.id.email)).setText(emails);
		((TextView)view.findViewById(R.id.phone)).setText(user.getPhone());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String date = "";
		Date ticketDate = ticket.getDate();
		if (ticketDate != null) {
			date = dateFormat.format(ticketDate);
		}
		((TextView)view.findViewById(R.id.date)).setText(date);
		// INVISIBLE rather than GONE keeps the marker's space in the layout, so rows line up
		// whether or not the marker is shown.
		if (ticket.isVip()) view.findViewById(R.id.vip).setVisibility(View.VISIBLE);
		else view.findViewById(R.id.vip).setVisibility(View.INVISIBLE);
		if (ticket.isInvitation()) view.findViewById(R.id.invitation).setVisibility(View.VISIBLE);
		else view.findViewById(R.id.invitation).setVisibility(View.INVISIBLE);
		return view;
	}

}
