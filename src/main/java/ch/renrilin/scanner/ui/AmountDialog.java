package ch.renrilin.scanner.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.util.Util;

/**
 * Dialog allowing user to enter an amount to invalidate a ticket
 * <p/>
 * This dialog checks the entered amount to avoid entering a bad one. It only
 * allows amount using 2 decimals and smaller than the residual amount of a
 * multi use ticket
 */

public class AmountDialog implements DialogWrapper {

  /** Callback interface */
  public interface OnAmountListener {
    public void onAmount(float amount);
  }

  /** Watcher attached to the edit text to control its input */
  private static class AmountWatcher implements TextWatcher {

    /** The residual amount the edit text must not exceed */
    private final float amount;

    /** Set to true to ignore the text changes made by the watcher */
    private boolean ignore = false;

    /** The previous valid amount entered BEFORE the current one */
    private String previousValue = "";

    /**
     * Constructor
     *
     * @param amount the maximum value allowed in the edit text
     */
    public AmountWatcher(float amount) {
      this.amount = amount;
    }

    /** {@inheritDoc} */
    public void afterTextChanged(Editable editable) {
      if (!ignore) {
        boolean bad_number_of_decimals = false;
        float f = 0;

        // check max value
        if (editable.length() > 0) {
          // Only the digits after the first '.' are counted, and at most 2 are allowed. For
          // example, "1.234" gives 5 - 1 - 1 = 3 and is rejected, while "1.23" gives 2 and is
          // kept.
          if (editable.toString().indexOf(".") >= 0
              && editable.length() - editable.toString().indexOf(".") - 1 > 2) {
            bad_number_of_decimals = true;
          }
          // If the text does not parse, f stays 0, so the text passes the maximum check and is
          // kept.
          try {
            f = Float.parseFloat(editable.toString());
          } catch (NumberFormatException e) {
            if (ScannerApplication.LOG) {
              Log.e("IDMOBILE", "AmountDialog.afterTextChanged: e=" + e, e);
            }
          }
        }

        // if bad value then replace by previous
        if (bad_number_of_decimals | f > amount) {
          // replace() runs this watcher again. The flag stops that nested call from checking the
          // restored text a second time.
          ignore = true;
          editable.replace(0, editable.length(), previousValue);
          ignore = false;
        } else {
          // previousValue starts empty, so an invalid first entry clears the field.
          previousValue = editable.toString();
        }
      }
    }

    /** {@inheritDoc} */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // nothing to do
    }

    /** {@inheritDoc} */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // nothing to do
    }

  }

  /** The edit dialog */
  private final Dialog dialog;
  
  /** The EditText that holds the amount */
  private final EditText editText;
  
  private final AmountWatcher watcher;

  /**
   * Constructor
   *
   * @param activity
   * @param ticket
   * @param listener
   */

  public AmountDialog(Activity activity, Ticket ticket, final OnAmountListener listener) {
    // get ticket details
    String campaignName = ticket.getCampaign();
    String ticketCode = ticket.getCode();
    String userText = ticket.getUserText();
    float nominalAmount = ticket.getNominalAmount();
    float residualAmount = ticket.getResidualAmount();

    // inflate the view
    LayoutInflater inflater =
      (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_amount, null, false);

    // set code
    TextView code = (TextView) view.findViewById(R.id.code);
    code.setText(ticketCode);

    // set possible message or hide tex view if none
    TextView message = (TextView) view.findViewById(R.id.message);
    if (campaignName == null) {
      message.setVisibility(View.GONE);
    } else {
      message.setVisibility(View.VISIBLE);
      message.setText(campaignName);
    }

    // set possible user text or hide text view if none
    TextView userTextView = (TextView) view.findViewById(R.id.user_text);
    if(userText == null) {
        userTextView.setVisibility(View.GONE);
    } else {
    	userTextView.setVisibility(View.VISIBLE);
        userTextView.setText(userText);
    }
    
    // set the nominal amount
    TextView nominal = (TextView) view.findViewById(R.id.nominal);
    nominal.setText(Util.formatPrice(nominalAmount));

    // set the residual amount
    TextView residual = (TextView) view.findViewById(R.id.residual);
    residual.setText(Util.formatPrice(residualAmount));

    // set the button to cancel
    view.findViewById(R.id.button_cancel).setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View view) {
          // An amount of 0 means "cancelled". parseAndSend never reports 0, so the listener can
          // tell the two apart.
          listener.onAmount(0);
          AmountDialog.this.dismiss();
        }
      }
    );

    // set the button "Send"
    view.findViewById(R.id.button_send).setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View view) {
          parseAndSend(listener);
        }
      }
    );

    // set the text view for the amount
    editText = (EditText) view.findViewById(R.id.amount);
    editText.setHint(Util.formatPrice(residualAmount) + " max");
    // The residual amount is the highest value the field accepts.
    watcher = new AmountWatcher(residualAmount);
    editText.addTextChangedListener(watcher);
    editText.setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Returning true consumes the action only when an amount was sent. Otherwise the
            // keyboard keeps its default handling.
            return parseAndSend(listener);
          }
          else {
            return false;
          }
        }
      }
    );

    // build the dialog
    dialog = new Dialog(activity);
    // The window feature must be requested before setContentView. The dialog is also shown from
    // this constructor, right after it is built.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    dialog.setOnCancelListener(
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
          // Back or outside-touch cancels report 0, like the cancel button. dismiss() does not
          // trigger this callback, so each close reports only once.
          listener.onAmount(0);
        }
      }
    );

    // show the dialog
    dialog.show();
  }

  /** Show the dialog */

  public void show() {
    dialog.show();
  }

  public void dismiss() {
	  // The watcher is detached so no text changes are checked after the dialog closes.
	  editText.removeTextChangedListener(watcher);
	  dialog.dismiss();
  }
  
  /** Parse the text view value and send it to listener is success */
  private boolean parseAndSend(OnAmountListener listener) {
    float value = 0;
    if (editText.getText().length() > 0) {
      try {
        value = Float.parseFloat(editText.getText().toString());
      } catch (NumberFormatException e) {
        if (ScannerApplication.LOG) {
          Log.e("IDMOBILE", "AmountDialog.onClick: e=" + e, e);
        }
      }
    }
    // Empty, unparseable, zero or negative input is ignored, and the dialog stays open.
    if (value > 0) {
      listener.onAmount(value);
      dismiss();
      return true;
    }
    else
      return false;
  }
}
