/*
 * Builds, without showing it, an AlertDialog titled with the localized error string, carrying the
 * error's localized message and an OK button; show and dismiss pass straight to it.
 */
package ch.renrilin.scanner.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;

/** Dialog displaying an error message with an OK button */
public class ErrorDialog implements DialogWrapper {

  /** The alert */
  private final AlertDialog alert;

  /**
   * Constructor
   * 
   * @param activity
   * @param error
   */

  public ErrorDialog(Activity activity, ch.renrilin.scanner.model.Error error) {
    if (ScannerApplication.LOG) {
      Log.d("IDMOBILE", "ErrorDialog.new: error=" + error);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.error));
    builder.setMessage(error.getLocalizedMessage(activity));
    builder.setPositiveButton(
        android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The dialog passed in is the AlertDialog wrapper itself, and its button handler has
            // already dismissed it before calling this listener.
            dialog.dismiss();
          }
        });
    // create() only builds the alert, so nothing appears until show() is called.
    alert = builder.create();
  }

  /** {@inheritDoc} */
  public void dismiss() {
    alert.dismiss();
  }

  /** {@inheritDoc} */
  public void show() {
    alert.show();
  }
}
