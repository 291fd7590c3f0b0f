/*
 * Shows a title-less dialog that lists desk names under a search box. Typing narrows the list to
 * names that contain the typed text, ignoring case. Tapping a row reports that name and closes the
 * dialog. The constructor builds and shows the dialog at once, so show and dismiss only show it
 * again or close it. The field filtered always holds the same items, in the same order, as the
 * list the current adapter displays, and the click handler relies on this to turn a tapped
 * position back into a name.
 */
package ch.renrilin.scanner.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filtrable spinner dialog, where you can enter a search term to get a filtered list.
 */
public class FiltrableSpinnerDialog implements DialogWrapper {
    private final Dialog dialog;
    /**
     * Full, unfiltered set of names. Each search filters this array again rather than the previous
     * result, so deleting characters widens the list back out.
     */
    private String[] desks;
    /**
     * Names shown in the list right now, in display order; a tapped position is an index into this
     * list.
     */
    private List<String> filtered;

    /** Create the specific dialog for a spinner.
     * @param activity Activity for the dialog's context
     * @param desks Array of all desks
     * @param current Current desk, will be bold
     * @param onDeskSetListener Listener that handles the change
     * @param onDismissListener Listener that handles the dismiss signal
     */
    public FiltrableSpinnerDialog(final Activity activity, final String[] desks,
            final String current, final OnDeskSetListener onDeskSetListener,
            final OnDismissListener onDismissListener) {
        this.desks = desks;
        // Starts as the whole array, so a tap before any typing maps position n to desks[n],
        // matching the first adapter built below.
        this.filtered = Arrays.asList(desks);
        
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_filtrable_spinner, null, false);
        
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        
        // Back press or a touch outside the dialog cancels it. Only this path calls
        // onDismissListener; a row tap reports through onDeskSetListener and closes with dismiss,
        // which does not fire this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDismissListener.onDismiss();
            }
        });
        
        final ListView list = (ListView) v.findViewById(R.id.list);
        // The empty view appears in place of the list when a search matches no name.
        list.setEmptyView(v.findViewById(R.id.empty));
        list.setAdapter(new DeskAdapter(activity, Arrays.asList(desks), current));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "FiltrableSpinnerDialog.onItemClick: position="
                            +position+" id="+id);
                // onDeskSetListener may be null; the dialog still closes after a tap.
                if(onDeskSetListener != null) {
                    if(ScannerApplication.LOG)
                        Log.d("SCANNER", "FiltrableSpinnerDialog.onItemClick: desks["
                                +position+"]="+filtered.get(position));
                    // Position counts rows of the list shown right now, so it must index filtered
                    // and not desks. For example, after typing "b" over ["A1","B2","b3"], position
                    // 1 is "b3".
                    onDeskSetListener.onDeskSet(filtered.get(position));
                }
                dialog.dismiss();
            }
        });
        dialog.show();

        EditText search = (EditText) v.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every keystroke replaces the adapter with a new one over the fresh filtered
                // list, keeping the list and filtered in step for the click handler.
                list.setAdapter(new DeskAdapter(activity, getFilteredItems(text.toString()), current));
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
    }
    
    private List<String> getFilteredItems(String constraint) {
        // Null or empty text restores the full list instead of filtering.
        if(constraint != null && constraint.length() != 0) {
            filtered = new ArrayList<String>();
            for(int i = 0 ; i < desks.length ; i++) {
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "FiltrableSpinnerDialog.getFilteredItems: constraint="
                            +constraint+" i="+i+" desks[i]="+desks[i]);
                // Substring match on lower-cased text, so "ab" matches "Lab 3"; matches keep their
                // order from desks.
                if(desks[i].toLowerCase().contains(constraint.toLowerCase())) {
                    filtered.add(desks[i]);
                }
            }
            return filtered;
        } else {
            filtered = Arrays.asList(desks);
            return filtered;
        }
    }
    
    @Override
    public void dismiss() {
        dialog.dismiss();
    }
    
    @Override
    public void show() {
        dialog.show();
    }
    
    /**
     * Row adapter that renders each name in the item_spinner layout's text view and styles the row
     * equal to current differently from the others.
     */
    private static class DeskAdapter extends ArrayAdapter<String> {
        private String current;

        public DeskAdapter(Context context, List<String> objects, String current) {
            super(context, R.layout.item_spinner, R.id.text, objects);
            this.current = current;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) super.getView(position, convertView, parent);
            // Both branches set typeface and color because a recycled convertView may still carry
            // the other style from an earlier row.
            if(getItem(position).equals(current)) {
                text.setTypeface(null, Typeface.BOLD);
                text.setTextColor(Color.BLACK);
            } else {
                text.setTypeface(null, Typeface.NORMAL);
                text.setTextColor(getContext().getResources().getColor(R.color.gray));
            }
            return text;
        }
    }
    
    /**
     * Interface definition for a callback to be invoked when a desk must be set.
     */
    public interface OnDeskSetListener {
        /** Called when a desk must be set. */
        public void onDeskSet(String desk);
    }
    
    /**
     * Interface definition for a callback to be invoked when a dialog must be dismissed.
     */
    public interface OnDismissListener {
        public void onDismiss();
    }
}
