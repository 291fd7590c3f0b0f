/*
 * Holds an error code and message sent by the webservice and turns the code into translated text
 * for display. fromJson fills both fields, and getLocalizedMessage prefers an app string resource
 * over the server message.
 */
package ch.renrilin.scanner.model;

import android.content.Context;
import android.util.Log;

import ch.renrilin.scanner.ScannerApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
    // error code from webservice for "ticket must be debited"
    public final static int ERROR_MUST_DEBIT = 19;

    // error code from webservice for "ticket already consumed"
    public static final int ERROR_ALREADY_CONSUMED = 32;

    // error code from webservice for "ticket expired"
    public static final int ERROR_EXPIRED = 33;

    // error code from webservice for "ticket out of stock"
    public static final int ERROR_OUTOFSTOCK = 34;


    private int code;
    private String message;

    public Error() {
    }

    public Error(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Looks up a string resource named after the code, so code 32 looks for api_errors_32.
     * getIdentifier returns 0 when no such resource exists, and the server message is then
     * returned unchanged.
     */
    public String getLocalizedMessage(Context context) {
        String name = "api_errors_" + code;
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if( ScannerApplication.LOG ) Log.d("IDMOBILE", "Error.getLocalizedMessage: message=" + message + " name=" + name + " resId=" + resId);
        if( resId == 0 ) {
            return message;
        } else {
            return context.getString(resId);
        }
    }

    public static Error fromJson(JSONObject json) throws JSONException {
        Error err = new Error();
        // Both keys are required, and a missing one throws JSONException.
        err.code = json.getInt("code");
        err.message = json.getString("message");
        return err;
    }

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
