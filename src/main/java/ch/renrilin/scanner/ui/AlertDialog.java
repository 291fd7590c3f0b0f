package ch.renrilin.scanner.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.renrilin.scanner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Simple alert dialog with a text and optionally one or two buttons. The content is composed of a <code>
 * Title</code>, an optional <code>Message</code> and an optional button <code>Positive</code> and/or
 * a button <code>Negative</code>
 * <p>
 * When items are set, the dialog shows a title and a list of the items instead.
 * <p>
 * Initialisation is done with a <code>Builder</code>.
 */

public class AlertDialog implements DialogWrapper, DialogInterface {

  /** The <code>Builder</code> used to set up and create an <code>AlertDialog</code> */
  public static class Builder {

    /** The activity to which the dialog belongs */
    private Activity activity;

    /** The title */
    private String title;

    /** The message */
    private String message;

    /** The id of the positive button text */
    private Integer positiveTextId = null;

    /** The id of the negative button text */
    private Integer negativeTextId = null;

    /** The listener for the positive button */
    private OnClickListener positiveListener = null;

    /** The listener for the negative button */
    private OnClickListener negativeListener = null;

    /** The items when the alert is actually a list */
    private String[] items;

    /** The listener when the alert is actually a list */
    private OnClickListener listener;

    /**
     * Constructor
     *
     * @param activity
     */

    public Builder(Activity activity) {
      this.activity = activity;
    }

    /**
     * Sets a localized message
     *
     * @param resourceId
     * @return reference to the <code>AlertDialog.Builder</code> for chaining
     */

    public Builder setMessage(int resourceId) {
      // The string is resolved right away through the activity, so a later locale change does not
      // affect an already built dialog.
      String message = activity.getString(resourceId);
      setMessage(message);
      return this;
    }

    /**
     * Sets the message
     *
     * @param message
     * @return reference to the <code>AlertDialog.Builder</code> for chaining
     */

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    /**
     * Sets the title
     *
     * @param title
     * @return reference to the <code>AlertDialog.Builder</code> for chaining
     */

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setTitle(int resourceId) {
      title = activity.getString(resourceId);
      return this;
    }

    /**
     * Any non-null array, even an empty one, turns the dialog into a list. In that case the row
     * click listener must not be null.
     */
    public Builder setItems(String[] items, OnClickListener listener) {
      this.items = items;
      this.listener = listener;
      return this;
    }

    /**
     * Sets the text and listener for the positive button
     *
     * @param positiveTextId
     * @param listener
     * @return reference to the <code>AlertDialog.Builder</code> for chaining
     */

    public Builder setPositiveButton(int positiveTextId, OnClickListener listener) {
      this.positiveTextId = positiveTextId;
      positiveListener = listener;
      return this;
    }

    /**
     * Sets the text and listener for the negative button
     *
     * @param negativeTextId
     * @param listener
     * @return reference to the <code>AlertDialog.Builder</code> for chaining
     */

    public Builder setNegativeButton(int negativeTextId, OnClickListener listener) {
      this.negativeTextId = negativeTextId;
      negativeListener = listener;
      return this;
    }

    /** Builds the alert dialog */

    public AlertDialog build() {
      return new AlertDialog(this);
    }

    /**
     * Same as build(): every call creates a new, separate dialog.
     */
    public AlertDialog create() {
      return build();
    }

    /**
     * The created dialog is not kept, so it can only be closed by its own buttons or by
     * cancelling.
     */
    public void show() {
      build().show();
    }
  }

  /** The internal dialog used to actually show the alert */
  private android.app.Dialog dialog = null;

  /**
   * Constructor
   *
   * @param builder
   */

  public AlertDialog(Builder builder) {
    // A non-null item array switches to list mode, where only the title, the items and the item
    // listener are used. The message and any buttons set on the builder are then ignored.
    if (builder.items == null) {
      initAlert(builder);
    } else {
      initList(builder.activity, builder.title, builder.items, builder.listener);
    }
  }

  /**
   * Constructs the alert when it's a message
   *
   * @param builder
   */

  private void initAlert(Builder builder) {
    LayoutInflater inflater =
        (LayoutInflater) builder.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog, null, false);

    TextView titleView = (TextView) view.findViewById(R.id.title);
    titleView.setText(builder.title);

    TextView messageView = (TextView) view.findViewById(R.id.message);
    // A null message hides the view so it takes no space. An empty string still shows an empty
    // row.
    if (builder.message == null) {
      messageView.setVisibility(View.GONE);
    } else {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(builder.message);
    }

    Button buttonPositive = (Button) view.findViewById(R.id.button_positive);
    // The text id is an Integer so that null can mean "no button". Without a text id the button is
    // hidden even if a listener was set.
    if (builder.positiveTextId == null) {
      buttonPositive.setVisibility(View.GONE);
    } else {
      buttonPositive.setVisibility(View.VISIBLE);
      buttonPositive.setText(builder.positiveTextId);
      // Without a listener the button only closes the dialog.
      if (builder.positiveListener == null) {
        buttonPositive.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View view) {
                dismiss();
              }
            });
      } else {
        final OnClickListener finalPositiveListener = builder.positiveListener;
        buttonPositive.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog without it being covered.
                dismiss();
                // The listener receives this wrapper, not the inner Android dialog.
                finalPositiveListener.onClick(AlertDialog.this, BUTTON_POSITIVE);
              }
            });
      }
    }

    Button buttonNegative = (Button) view.findViewById(R.id.button_negative);
    if (builder.negativeTextId == null) {
      buttonNegative.setVisibility(View.GONE);
    } else {
      buttonNegative.setVisibility(View.VISIBLE);
      buttonNegative.setText(builder.negativeTextId);
      if (builder.negativeListener == null) {
        buttonNegative.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View view) {
                dismiss();
              }
            });
      } else {
        final OnClickListener finalNegativeListener = builder.negativeListener;
        buttonNegative.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View view) {
                // The dialog is dismissed first here too, so the listener runs on a closed dialog.
                dismiss();
                finalNegativeListener.onClick(AlertDialog.this, BUTTON_NEGATIVE);
              }
            });
      }
    }

    dialog = new Dialog(builder.activity);
    // Window features must be requested before setContentView, or Android throws. The layout draws
    // its own title.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    dialog.setOnCancelListener(
        new OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.cancel();
          }
        });
  }

  /**
   * Initialises the alert when it actually contains an exlusive list
   *
   * @param activity
   * @param title
   * @param items
   * @param listener
   */

  public void initList(Activity activity, String title, String[] items, OnClickListener listener) {
    LayoutInflater inflater =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_list, null, false);

    TextView titleView = (TextView) view.findViewById(R.id.title);
    titleView.setText(title);

    ListView listView = (ListView) view.findViewById(R.id.list);
    List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    // An empty array gives an empty list that shows only the title.
    for (int i = 0; i < items.length; i++) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("text", items[i]);
      list.add(map);
    }
    String[] from = new String[] {"text"};
    int[] to = new int[] {R.id.text};
    // Each map's "text" value is bound to R.id.text in every row of dialog_list_item.
    ListAdapter adapter = new SimpleAdapter(activity, list, R.layout.dialog_list_item, from, to);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This reads the dialog field when the row is clicked, so assigning it further below
            // is fine. The listener gets the inner Android dialog and the row index, and runs
            // before the dismiss.
            listener.onClick(dialog, position);
            dialog.dismiss();
          }
        });

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    dialog.setOnCancelListener(
        new OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.cancel();
          }
        });
  }

  @Override
  public void cancel() {
    // This only dismisses: it does not fire the cancel listener, which Android calls only on a
    // real cancel.
    dismiss();
  }

  public void dismiss() {
    // Both init paths assign the dialog. The check keeps calls harmless if it is still unset.
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /** Display the alert dialog if not already displayed */
  public void show() {
    if (dialog != null) {
      // Calling show() on an already visible dialog does nothing.
      if (!dialog.isShowing()) {
        dialog.show();
      }
    }
  }
}
