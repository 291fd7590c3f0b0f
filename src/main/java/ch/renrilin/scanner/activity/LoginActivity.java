/*
 * Decides at start whether to go straight to ScanActivity or show a login form, then authenticates
 * through the application's shared Webservice. onCreate restores the device code, last action time
 * and saved manifestation from default shared preferences; with all three present and the last
 * action less than 48 hours old it hands off at once, otherwise setup builds the form. A
 * successful login stores the returned manifestation, clearing history and device codes when it
 * differs from the restored one. Both paths end in startScanActivityAndFinish, which refreshes the
 * last action time. The progress field is shared by the click handler, the login callbacks and
 * onDestroy.
 */
package ch.renrilin.scanner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renrilin.scanner.History;
import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.Webservice;
import ch.renrilin.scanner.model.Manifestation;
import ch.renrilin.scanner.ui.ErrorDialog;
import ch.renrilin.scanner.util.AppUtil;
import ch.renrilin.scanner.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final int REQUEST_SETTINGS = 0;

    private SharedPreferences preferences;
    /**
     * Set when a login request starts and cleared by whichever comes first of a callback or
     * onDestroy; onError reads null as a sign the activity is already gone.
     */
    private ProgressDialog progress;
    /**
     * Stays null when nothing was saved or the saved JSON failed to parse, which both blocks
     * auto-login and makes any login result count as a changed manifestation.
     */
    private Manifestation manifestation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupérer les préferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // ----> Restaurer le device code
        String deviceCode = preferences.getString("pref_device", null);

        // Restaurer la date de derniere action
        long lastAction = preferences.getLong("last_action", 0);

        // Restaurer la manifestation
        String manifestationJSON = preferences.getString("manifestation", null);

        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onCreate: device=" + deviceCode + " lastAction=" + lastAction + " manifestationString=" + manifestationJSON);

        if (manifestationJSON != null) {
            try {
                manifestation = Manifestation.fromJson(new JSONObject(manifestationJSON));
            } catch (JSONException ex) {
                if (ScannerApplication.LOG) Log.e("IDMOBILE", "LoginActivity.onCreate: JSONException ", ex);
            }
        }

        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onCreate: manifestation=" + manifestation);

        // 48 * 3600 * 1000 is 172,800,000 ms, which fits in an int before being added to the long.
        // With no saved time lastAction is 0, so 0 + 172,800,000 is far below the current time and
        // the form is shown.
        if (deviceCode != null && manifestation != null && lastAction + 48 * 3600 * 1000 >= System.currentTimeMillis()) {
            // On a toutes les informations nécéssaires a la connexion automatique => Connexion automatique vers le scan
            startScanActivityAndFinish(manifestation);
        } else {
            // Affichage de l'activité avec les champs utilisateur/password
            setup();
        }
    }

    /**
     * Builds the form only on the path where auto-login was refused, so the layout is never
     * inflated when the activity hands off straight away.
     */
    private void setup() {
        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.setup");

        setContentView(R.layout.activity_login);

        // Charger l'image du logo
        try {
            // A missing or unreadable asset is ignored and the ImageView keeps whatever the layout
            // gave it.
            InputStream inputStream = getAssets().open("logo.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ImageView imageView = (ImageView)findViewById(R.id.logo);
            imageView.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
        }

        // Charger l'image du logo idmobile
        try {
            InputStream inputStream = getAssets().open("idmobile.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ImageView imageView = (ImageView)findViewById(R.id.idmobile);
            imageView.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
        }

        ((EditText)findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Send key on the password field submits like the authenticate button;
                // returning true consumes the key event.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Passing null is fine because onClickOnAuthenticate never reads its view
                    // argument.
                    onClickOnAuthenticate(null);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onDestroy: progress=" + progress);

        // ----> Cacher le HUD
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        super.onDestroy();
    }

    public void onClickOnRegister(View view) {
        startActivity(AppUtil.getUrlIntent("http://vendor.example/commentcamarche.php"));
    }

    public void onClickOnAuthenticate(View view) {
        // ----> Controles
        final String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();
        // An empty or all-space username returns silently with no dialog; the password is not
        // checked and may be empty.
        if (username.length() <= 0) return;

        // ----> Controler la connectivité
        boolean isConnected = Util.isConnected(this);
        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onClickOnAuthenticate: isConnected=" + isConnected);
        if (!isConnected) {
            // The -1 code is built locally, since no request was sent.
            new ErrorDialog(this, new ch.renrilin.scanner.model.Error(-1, getString(R.string.not_connected))).show();
            return;
        }

        // ----> Afficher le HUD
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.hud_authenticating));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        // Unlike the username, the password is sent untrimmed, so leading or trailing spaces are
        // part of it.
        final String password = ((EditText)findViewById(R.id.password)).getText().toString();

        // ----> Login au webservice
        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onClickOnAuthenticate: user=" + username);
        ScannerApplication app = (ScannerApplication)getApplication();
        Webservice webservice = app.getWebservice();
        webservice.login(username, password, new Webservice.WebserviceCallback() {
            @Override
            public void onSuccess(Object object) {
                if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onSuccess: result=" + object);

                // ----> Libérer le HUD
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }

                // The cast relies on login delivering a Manifestation on success.
                Manifestation result = (Manifestation)object;

                // ----> Effacer l'historique si la manifestation a changée
                if (!result.equals(manifestation)) {
                    if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onSuccess: manifestation changed, deleting history");
                    History.deleteAll(LoginActivity.this);

                    // Effacer aussi le deviceCode et le subcode
                    preferences.edit().putString("pref_device", null).commit();
                    preferences.edit().putString("pref_device_subcode", null).commit();
                }

                // Sauvegarde de la manifestation dans les préferences
                try {
                    // Saved here so the next onCreate can restore it; if serialising fails, the
                    // previously stored manifestation is kept.
                    JSONObject manifestationJSONObject = result.toJSONObject();
                    preferences.edit().putString("manifestation", manifestationJSONObject.toString()).commit();
                } catch (JSONException ex) {
                    if (ScannerApplication.LOG) Log.e("IDMOBILE", "LoginActivity.onSuccess: JSONException", ex);
                }

                // ----> Lancer l'activité de scan
                startScanActivityAndFinish(result);
            }

            @Override
            public void onError(ch.renrilin.scanner.model.Error error, Object data) {
                if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.onError: error=" + error);

                // ----> Libérer le HUD
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                } else {
                    // onDestroy has dropped progress: a screen closed or rotated away shows
                    // nothing more.
                    return;
                }

                // ----> Afficher l'erreur
                new ErrorDialog(LoginActivity.this, error).show();
            }
        });
    }


    /**
     * Writes the current time first, so every hand-off, automatic or after login, restarts the
     * 48-hour auto-login window. Only the id, name and identification flag travel to ScanActivity,
     * as intent extras.
     */
    private void startScanActivityAndFinish(Manifestation manifestation) {
        if (ScannerApplication.LOG) Log.d("IDMOBILE", "LoginActivity.startScanActivityAndFinish: manifestation=" + manifestation);

        // ----> Sauvegarder la date de la dernière action
        preferences.edit().putLong("last_action", System.currentTimeMillis()).commit();

        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("manifestation_id", manifestation.getId());
        intent.putExtra("manifestation_name", manifestation.getName());
        intent.putExtra("manifestation_is_identification", manifestation.isIdentification());
        startActivity(intent);

        // Finishing removes the login screen from the back stack, so leaving the scan screen does
        // not return here.
        finish();
    }

    public void onClickOnPrivacy(View view) {
        startActivity(AppUtil.getUrlIntent("http://app-vendor.example/legal"));
    }

    public void onClickOnHelp(View view) {
        startActivity(new Intent(this, HelpActivity.class));
    }
}
