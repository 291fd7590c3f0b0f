/*
 * Builds and immediately shows a title-less dialog for one scanned ticket. The ticket code is the
 * title, a localized line gives the scan status, and optional lines show the campaign, the user
 * text and a custom scan text. The given color string sets the background and also decides the
 * text color: a dark color gives white text, a light one black, and a missing color uses the
 * activity background resource with white text. Closing with the OK button and closing by
 * cancelling each call onDismissListener before the dialog goes away. Afterwards, show and dismiss
 * act on this same dialog.
 */
package ch.renrilin.scanner.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.util.Util;

/**
 * Result dialog.
 * Dialog displayed after scanning (actually before acceptation), with action and description.
 */
public class ResultDialog implements DialogWrapper {
    /**
     * Single dialog created in the constructor; show and dismiss only forward to it.
     */
    private final Dialog dialog;

    /** Creates the scan result dialog.
     * It has a title, a message about the event where the scan happened, the result and a close button.
     * @param activity Activity for the dialog's context
     * @param ticket Ticket with all information to set in the dialog
     * @param color Color of the dialog's background
     * @param onDismissListener Listener that manages the dialog dismission
     */
    public ResultDialog(final Activity activity, Ticket ticket, String color, final OnDismissListener onDismissListener) {
        final String campaign = ticket.getCampaign();
        String title = ticket.getCode();
        final String userText = ticket.getUserText();
        final String customResultString = ticket.getScanText();
        String resultString;
        int status = ticket.getScanStatus();
        // Both start as white. The background is always replaced below, while the foreground stays
        // white when no color is given.
        int background = Color.WHITE;
        int foreground = Color.WHITE;
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ResultDialog.new: colorString="+color);
        // Null, empty, or the literal text "null" in any case all count as no color.
        if(null == color || 0 == color.length() || "null".equalsIgnoreCase(color)) {
            if(ScannerApplication.LOG)
                Log.d("SCANNER", "ResultDialog.new: default color");
            background = activity.getResources().getColor(R.color.activity_background);
        } else {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // construction stops before any dialog exists. Otherwise Util.isDarkColor picks white
            // text for a dark color and black text for a light one.
            background = Color.parseColor(color);
            if(Util.isDarkColor(color))
                foreground = Color.WHITE;
            else
                foreground = Color.BLACK;
        }
        
        // Maps scan status codes to messages. CONSUMED and ALREADY_CONSUMED share the consumed text, and any
        // unlisted code leaves the status line empty.
        switch(status) {
        case Ticket.SCANRESULT_OK:
            resultString = activity.getString(android.R.string.ok);
            break;
        case Ticket.SCANRESULT_WRONG_MANIFESTATION:
            resultString = activity.getString(R.string.scanresult_wrong_manifestation);
            break;
        case Ticket.SCANRESULT_CONSUMED:
            resultString = activity.getString(R.string.scanresult_consumed);
            break;
        case Ticket.SCANRESULT_TOTALLY_SPENT:
            resultString = activity.getString(R.string.scanresult_totally_spent);
            break;
        case Ticket.SCANRESULT_UNPAID:
            resultString = activity.getString(R.string.scanresult_unpaid);
            break;
        case Ticket.SCANRESULT_CANCELLED:
            resultString = activity.getString(R.string.scanresult_cancelled);
            break;
        case Ticket.SCANRESULT_ALREADY_CONSUMED:
            resultString = activity.getString(R.string.scanresult_consumed);
            break;
        case Ticket.SCANRESULT_EXPIRED:
            resultString = activity.getString(R.string.scanresult_expired);
            break;
        case Ticket.SCANRESULT_OUT_OF_STOCK:
            resultString = activity.getString(R.string.scanresult_outofstock);
            break;
        default:
            // The status view stays in the layout but shows nothing.
            resultString = "";
        }
        
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_result, null, false);
        ((TextView)v.findViewById(R.id.title)).setText(title);
        
        TextView resultView = (TextView)v.findViewById(R.id.status);
        resultView.setText(resultString);
        // The status line uses the same foreground as the other text lines, so all of them
        // contrast with the chosen background.
        resultView.setTextColor(foreground);
        
        TextView messageView = (TextView)v.findViewById(R.id.message);
        // Only null hides the campaign line; an empty string still leaves a visible, blank view.
        if(null == campaign) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(campaign);
            messageView.setTextColor(foreground);
        }
        
        TextView userTextView = (TextView)v.findViewById(R.id.user_text);
        // As with the campaign, only null hides this line.
        if(null == userText) {
            userTextView.setVisibility(View.GONE);
        } else {
            userTextView.setVisibility(View.VISIBLE);
            userTextView.setText(userText);
            userTextView.setTextColor(foreground);
        }
        
        TextView customResultView = (TextView)v.findViewById(R.id.result_text);
        // Unlike the two lines above, the custom scan text is hidden when empty as well as when
        // null.
        if (null == customResultString || 0 == customResultString.length()){
            customResultView.setVisibility(View.GONE);
        }
        else {
            customResultView.setVisibility(View.VISIBLE);
            customResultView.setText(customResultString);
            customResultView.setTextColor(foreground);
        }
        
        // The background goes on the root view, so the whole content area takes the ticket color.
        v.setBackgroundColor(background);
        
        v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, then the dialog closes. Calling dismiss does not fire
                // the cancel listener below, so the listener is not called twice.
                onDismissListener.onDismiss();
                dismiss();
            }
        });
        
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.setContentView(v);

        // should be the same as clicking ok
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog closes itself when cancelled, so only the listener call is needed
                // here.
                onDismissListener.onDismiss();
            }
        });
        
        // Callers receive a dialog that is already visible.
        dialog.show();
    }

    @Override
    public void show() {
        // Shows the same dialog again with the content set in the constructor.
        dialog.show();
    }
    
    @Override
    public void dismiss() {
        dialog.dismiss();
    }
    
    /**
     * Interface definition for a callback to be invoked when a dialog has been dismissed.
     */
    public interface OnDismissListener {
        public void onDismiss();
    }
}
