/*
 * Runs the ticket-checking screen, where a five-tab button bar swaps the content area between a
 * continuous QR camera scanner, the local scan history, a ticket search, sales statistics and a
 * help page. A decoded QR code is cut down to its code part and sent to the web service with this
 * device's desk. The result is stored in the local history and shown as a colored panel or popup,
 * and scanning resumes after a timed progress bar or when the popup closes. Tickets that must be
 * debited go through an amount dialog and a second debit request, and identification events add a
 * background poller that keeps the per-desk inside counts current while the screen is resumed. The
 * fields progress and dialog hold the visible spinner and dialog so onDestroy can dismiss them,
 * and several error callbacks stop early once progress has been cleared.
 */
package ch.renrilin.scanner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.renrilin.scanner.DbOpenHelper;
import ch.renrilin.scanner.History;
import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.SearchAdapter;
import ch.renrilin.scanner.Webservice;
import ch.renrilin.scanner.model.Desk;
import ch.renrilin.scanner.model.Error;
import ch.renrilin.scanner.model.IdeventInfo;
import ch.renrilin.scanner.model.SearchResult;
import ch.renrilin.scanner.model.Stats;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.ui.AlertDialog;
import ch.renrilin.scanner.ui.AmountDialog;
import ch.renrilin.scanner.ui.ButtonBar;
import ch.renrilin.scanner.ui.DialogWrapper;
import ch.renrilin.scanner.ui.ErrorDialog;
import ch.renrilin.scanner.ui.ResultDialog;
import ch.renrilin.scanner.util.Util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScanActivity extends Activity
{
    /**
     * Index of the shown tab: 0 scan, 1 history, 2 search, 3 stats, 4 help, matching the order of
     * the buttonBar.add calls in onCreate. It is saved across recreation and checked by callbacks
     * that touch views existing only on the scan tab.
     */
    private int buttonbarIndex = 0;

    /**
     * The user's flashlight choice, saved across recreation; pauseScanner switches the torch off
     * without clearing this flag, so resumeScanner can switch it back on.
     */
    private boolean torchOn = false;

    /**
     * One player at a time; playSound stops and releases the previous one before creating the
     * next, and onDestroy releases the last and sets this to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Desk name and sub-desk, reread from preferences in onCreate, onResume and after the settings
     * screen returns; they form the Desk sent with verify, debit and idevent requests.
     */
    private String device;
    private String deviceSubcode;
    /**
     * Taken from the launch intent (id defaults to 0) or from saved state; the id goes with every
     * web service request and the name appears in the scan info panel.
     */
    private String manifestationName;
    private int manifestationId;

    /**
     * Wall-clock time of the last accepted barcode, used for the MIN_TIME_BETWEEN_SCANS throttle.
     */
    private long lastScanTime = 0;

    /**
     * Both default to true and are reread when settings returns RESULT_OK.
     */
    private boolean playOnError;
    private boolean playOnSuccess;

    private SharedPreferences preferences;
    /**
     * Spinner of the request in flight; each callback dismisses it and sets it to null, and
     * onDestroy does the same, which is how late error callbacks detect a closed screen.
     */
    private ProgressDialog progress;

    private DecoratedBarcodeView dbvScanner;

    /**
     * Used both for the settings activity and for the camera permission request; the two are told
     * apart by which callback receives the code.
     */
    private static final int REQUEST_DEVICE = 0;

    /**
     * True for events that count people inside; it enables the identification panel in
     * refreshScanInfo and the periodic poller in onResume.
     */
    private boolean manifestationIsIdentification = false;
    private long infoTimeMs = 0;
    /**
     * Both use -1 for unknown: insideCount is this desk's own count, totalInsideCount the sum over
     * all desks, and a total of -1 makes refreshScanInfo show out-of-sync and fetch again.
     */
    private int insideCount = -1;
    private int totalInsideCount = -1;
    private ButtonBar buttonBar = null;
    /**
     * The 30 second poller that should keep running; set to null to stop it. A poller whose
     * thread is no longer this one ends.
     */
    private volatile Thread refreshInsideThread = null;
    /**
     * Set while an idevent request is running so getAndRefreshIdentificationInfo never starts a
     * second one; both callbacks clear it.
     */
    private boolean isRefreshingIdentification = false;
    /**
     * Most recent dialog opened here, dismissed by onDestroy; each new dialog overwrites the
     * reference.
     */
    private DialogWrapper dialog;

    /**
     * Restores the manifestation and tab, loads desk and sound preferences, asks for camera
     * permission if it is missing, builds the tab bar and shows the remembered tab, filling the
     * info panel and starting the camera when that tab is the scanner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fresh start reads the manifestation from the launch intent, while a recreated screen
        // restores it together with the tab and torch state that onSaveInstanceState wrote.
        if(savedInstanceState == null)
        {
            Intent intent = getIntent();
            manifestationId = intent.getIntExtra("manifestation_id", 0);
            manifestationName = intent.getStringExtra("manifestation_name");
            manifestationIsIdentification = intent.getBooleanExtra("manifestation_is_identification", false);
        }
        else
        {
            buttonbarIndex =  savedInstanceState.getInt("buttonbar_index");
            manifestationId = savedInstanceState.getInt("manifestation_id");
            manifestationName = savedInstanceState.getString("manifestation_name");
            manifestationIsIdentification = savedInstanceState.getBoolean("manifestation_is_identification");
            torchOn = savedInstanceState.getBoolean("torch_on");
        }

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onCreate: manifestationId=" + manifestationId + " manifestationName=" +
                    manifestationName + " device=" + device + " manifestationIsIdentification=" +
                    manifestationIsIdentification);

        setContentView(R.layout.activity_scan);

        preferences = PreferenceManager.getDefaultSharedPreferences(ScanActivity.this);

        device = preferences.getString("pref_device", null);
        deviceSubcode = preferences.getString("pref_device_subcode", null);
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onCreate: device=" + device + " deviceSubcode=" + deviceSubcode);

        playOnSuccess = preferences.getBoolean("pref_play_success", true);
        playOnError = preferences.getBoolean("pref_play_error", true);

        // The rest of onCreate continues while the permission prompt is open; the answer arrives
        // in onRequestPermissionsResult, which either finishes the screen or resumes the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            // onRequestPermissionsResult compares this request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_DEVICE);
        }

        // Buttons are added in this order, so their indexes 0 to 4 are exactly the tab indexes
        // handled by the switch in setupLayout.
        buttonBar = new ButtonBar(this);
        buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonBar.add(R.drawable.scan, R.drawable.scan, R.string.tabs_scan);
        buttonBar.add(R.drawable.history, R.drawable.history, R.string.tabs_histo);
        buttonBar.add(R.drawable.search, R.drawable.search, R.string.tabs_sales);
        buttonBar.add(R.drawable.stats, R.drawable.stats, R.string.tabs_stats);
        buttonBar.add(R.drawable.help, R.drawable.help, R.string.tabs_help);
        buttonBar.setOnClickListener(new ButtonBar.OnClickListener()
        {
            @Override
            public boolean onClick(int index)
            {
                // setupLayout(0) inflates a new camera view but leaves it paused, so switching
                // back to the scan tab also refreshes counts and resumes the camera here.
                setupLayout(index);

                if(index == 0)
                {
                    getAndRefreshIdentificationInfo();
                    resumeScanner();
                }
                return true;
            }
        });
        buttonBar.setTextColor(Color.BLACK);
        buttonBar.setTextSizePx(getResources().getDimensionPixelSize(R.dimen.buttonbar_text));
        buttonBar.setImageSize(getResources().getDimensionPixelSize(R.dimen.buttonbar_image_width));
        buttonBar.setOffItemsAlpha(0.4f);

        ViewGroup layoutButtons = (ViewGroup)findViewById(R.id.buttons);
        layoutButtons.addView(buttonBar);

        // buttonBar must exist before this call because setupLayout ends with
        // buttonBar.setActiveButton.
        setupLayout(buttonbarIndex);

        // Only the scan tab has the info panel and camera; other restored tabs start their own
        // loads inside setupLayout.
        if(buttonbarIndex == 0)
        {
            refreshScanInfo();
            resumeScanner();
        }
    }

    /**
     * Opens settings for this manifestation under REQUEST_DEVICE, so onActivityResult rereads the
     * desk preferences when the user comes back.
     */
    private void startSettingsActivity()
    {
        Intent intent = new Intent(ScanActivity.this, SettingsActivity.class);
        intent.putExtra("manifestation_id", manifestationId);
        startActivityForResult(intent, REQUEST_DEVICE);
    }

    /**
     * After settings returns, the desk names are reread in every case; RESULT_OK also rereads the
     * sound flags and resets counts, while a cancel that leaves no usable device closes this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onActivityResult: requestCode=" + requestCode +
                    " manifestationIsIdentification=" + manifestationIsIdentification);

        if(requestCode == REQUEST_DEVICE)
        {
            device = preferences.getString("pref_device", null);
            deviceSubcode = preferences.getString("pref_device_subcode", null);
            if (ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.onActivityResult: device=" + device + " deviceSubcode=" + deviceSubcode);

            if (resultCode == Activity.RESULT_OK)
            {
                if (ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.onActivityResult: preferences=" + preferences);

                playOnSuccess = preferences.getBoolean("pref_play_success", true);
                playOnError = preferences.getBoolean("pref_play_error", true);

                // Resetting both counts to -1 makes refreshScanInfo show out-of-sync and request
                // fresh numbers for the possibly changed desk instead of showing the old desk's
                // counts.
                totalInsideCount = -1;
                insideCount = -1;
                refreshScanInfo();
            }
            else
            {
                if (ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.onActivityResult: device=" + device);

                // An empty device or the literal string "null" count as unset, the same test
                // onResume uses before sending the user to settings.
                if(device == null || device.length() == 0 || device.equals("null"))
                    finish();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists every row of the local history table, newest first through the his_time desc order;
     * the empty view appears when the table holds no rows.
     */
    private void setupHistory()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.setupHistory");

        ListView listView = (ListView)findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));

        SQLiteDatabase database = new DbOpenHelper(ScanActivity.this).getReadableDatabase();
        Cursor cursor = database.query("history", null, null, null, null, null, "his_time desc");

        History.HistoryAdapter adapter = new History.HistoryAdapter(ScanActivity.this, cursor);
        listView.setAdapter(adapter);
    }

    /**
     * Runs a ticket search from the search box; the view argument is not read, which lets
     * setupSearch call this with null from the keyboard action.
     */
    public void onClickOnSearch(View view)
    {
        // All whitespace is removed, not only the ends, so "079 123 45 67" becomes "0791234567"
        // before the length and digit checks.
        String text = ((EditText)findViewById(R.id.search)).getText().toString().trim().replaceAll("\\s+","");

        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onClickOnSearch: text=" + text);

        // An empty query sends no request and leaves the screen unchanged.
        if (text != null && text.length() > 0)
        {
            // Tabs stay locked until a callback unlocks them, so the list and empty view this
            // search fills are still in the layout when the answer arrives.
            buttonBar.enableClick(false);

            progress = new ProgressDialog(ScanActivity.this);
            progress.setMessage(getString(R.string.hud_searching));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();

            // long numeric input is searched as a phone number
            int type = 2;
            // Example: "0791234567" has 10 characters and matches the digit pattern, so type 1;
            // "+41791234567" also gives 1, while "ABC1234567" or the 9-digit "079123456" keeps
            // type 2.
            if(text.length() > 9)
            {
                if(text.matches("\\+?[0-9]+"))
                {
                    type = 1;
                }
            }
            if(ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.onClickOnSearch: type=" + type);
            ScannerApplication scannerApplication = (ScannerApplication)getApplication();
            scannerApplication.getWebservice().search(text, type, manifestationId, new Webservice.WebserviceCallback()
            {
                @Override
                public void onSuccess(Object response)
                {
                    buttonBar.enableClick(true);

                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }

                    // The item listener below reads tickets from this same result by position, so
                    // it relies on the adapter showing them in list order.
                    final SearchResult searchResult = (SearchResult) response;

                    final ListView listView = (ListView) findViewById(R.id.list);
                    final TextView emptyView = (TextView) findViewById(R.id.empty);
                    listView.setEmptyView(emptyView);
                    final SearchAdapter searchAdapter = new SearchAdapter(searchResult);
                    listView.setAdapter(searchAdapter);
                    // With no tickets the empty view shows the no_result text in place of its
                    // layout text.
                    if(searchResult.getTickets().size() == 0)
                    {
                        emptyView.setText(R.string.no_result);
                    }
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            Ticket ticket = searchResult.getTickets().get(position);
                            showActionsDialog(ticket);
                        }
                    });
                    hideKeyboard(findViewById(R.id.search));
                }

                @Override
                public void onError(Error error, Object object)
                {
                    buttonBar.enableClick(true);

                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }
                    else
                    {
                        // onDestroy has dropped progress: a screen closed or rotated away shows
                        // nothing more.
                        return;
                    }

                    // The error text goes into the empty view and the adapter is cleared, so
                    // earlier results disappear and the error is shown both in the list area and
                    // in a dialog.
                    final ListView listView = (ListView) findViewById(R.id.list);
                    final TextView emptyView = (TextView) findViewById(R.id.empty);
                    emptyView.setText(error.getLocalizedMessage(ScanActivity.this));
                    listView.setEmptyView(emptyView);
                    listView.setAdapter(null);

                    dialog = new ErrorDialog(ScanActivity.this, error);
                    dialog.show();
                    hideKeyboard(findViewById(R.id.search));
                }
            });
        }
    }

    /**
     * Offers the two actions for a searched ticket; which 0 is resend and 1 is validate, matching
     * the order of the items array, and each leads to a confirmation dialog first.
     */
    private void showActionsDialog(final Ticket ticket)
    {
        if (ScannerApplication.LOG)
            Log.i("SCANNER", "ScanActivity.showActionsDialog: ticket.getCode()=" + ticket.getCode());

        String[] items = new String[]
        {
            getString(R.string.sales_actionview_resend),
            getString(R.string.sales_actionview_validate),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        builder.setTitle(R.string.sales_actionview_title);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case 0:
                        showResendConfirmDialog(ticket);
                        break;

                    case 1:
                        showValidateConfirmDialog(ticket.getCode());
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Confirms before validating a code picked in search; yes runs the same validateCode path as a
     * camera scan, and no only closes the dialog through its null listener.
     */
    private void showValidateConfirmDialog(final String code)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        builder.setTitle(R.string.sales_actionview_validate);
        builder.setMessage(R.string.areyousure);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                validateCode(code);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirms before resending; yes starts resendTicket, no just closes the dialog.
     */
    private void showResendConfirmDialog(final Ticket ticket)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        builder.setTitle(R.string.sales_actionview_resend);
        builder.setMessage(R.string.areyousure);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                resendTicket(ticket);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the web service to resend the ticket's code to the phone of its user, then shows a
     * success message naming that phone or an error dialog.
     */
    private void resendTicket(final Ticket ticket)
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.resendTicket: ticket=" + ticket);

        buttonBar.enableClick(false);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.hud_sending));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        // The phone is read before the request so the success message names the exact number the
        // request used.
        final String phone = ticket.getUser().getPhone();
        ScannerApplication scannerApplication = (ScannerApplication)getApplication();
        scannerApplication.getWebservice().resend(ticket.getCode(), manifestationId, phone, new Webservice.WebserviceCallback()
        {
            @Override
            public void onSuccess(Object response)
            {
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.resend.onSuccess");

                buttonBar.enableClick(true);

                if (progress != null)
                {
                    progress.dismiss();
                    progress = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
                builder.setMessage(getString(R.string.sales_resend_success_message, phone));
                builder.setTitle(R.string.sales_resend_success_title);
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onError(Error error, Object object)
            {
                if(ScannerApplication.LOG)
                    Log.e("SCANNER", "ScanActivity.resend.onError: error=" + error);

                buttonBar.enableClick(true);

                if (progress != null)
                {
                    progress.dismiss();
                    progress = null;
                }
                else
                {
                    // onDestroy has dropped progress: a screen closed or rotated away shows
                    // nothing more.
                    return;
                }

                dialog = new ErrorDialog(ScanActivity.this, error);
                dialog.show();
            }
        });
    }

    /**
     * Clears the view's focus and hides the soft keyboard of its window; callers pass the search
     * field after a search finishes.
     */
    private void hideKeyboard(View view)
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.hideKeyboard: v=" + view);

        view.clearFocus();
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads statistics for the manifestation when the stats tab opens; tabs are locked while it
     * loads, so the four text views filled on success are still present when it returns.
     */
    private void setupStats()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.setupStats");

        buttonBar.enableClick(false);

        progress = new ProgressDialog(ScanActivity.this);
        progress.setMessage(getString(R.string.hud_refreshing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        ScannerApplication scannerApplication = (ScannerApplication)getApplication();
        scannerApplication.getWebservice().stats(manifestationId, new Webservice.WebserviceCallback()
        {
            @Override
            public void onSuccess(Object response)
            {
                buttonBar.enableClick(true);

                if (progress != null)
                {
                    progress.dismiss();
                    progress = null;
                }

                // The response is cast to Stats, and its four preformatted strings go straight
                // into their views.
                Stats stats = (Stats)response;

                ((TextView)findViewById(R.id.total)).setText(stats.getTotalString());
                ((TextView)findViewById(R.id.paid)).setText(stats.getPaidString());
                ((TextView)findViewById(R.id.invitations)).setText(stats.getInvitationsString());
                ((TextView)findViewById(R.id.free)).setText(stats.getFreeString());
            }

            @Override
            public void onError(Error error, Object object)
            {
                buttonBar.enableClick(true);

                if (progress != null)
                {
                    progress.dismiss();
                    progress = null;
                }
                else
                {
                    // onDestroy has dropped progress: a screen closed or rotated away shows
                    // nothing more.
                    return;
                }

                dialog = new ErrorDialog(ScanActivity.this, error);
                dialog.show();
            }
        });
    }

    /**
     * Binds the camera view of the freshly inflated scan layout, limits decoding to QR formats
     * through an IntentIntegrator-built intent and registers a continuous callback; starting the
     * camera is left to resumeScanner.
     */
    private void setupScanner()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.setupScanner");

        dbvScanner = (DecoratedBarcodeView)findViewById(R.id.dbv_barcode);

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.setupScanner: initializing using integrator");

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        Intent scanIntent = integrator.createScanIntent();
        dbvScanner.initializeFromIntent(scanIntent);

        // Continuous decoding reports a code again on every frame while the view runs, so the time
        // throttle and the pauseScanner call in validateCode keep one code from being verified
        // repeatedly.
        dbvScanner.decodeContinuous(new BarcodeCallback()
        {
            @Override
            public void barcodeResult(BarcodeResult result)
            {
                if (ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.barcodeResult: result=" + result + " lastScanTime=" +
                            lastScanTime + " getBarcodeFormat()=" + result.getBarcodeFormat());

                // ignore scans that follow the previous one too closely
                if (System.currentTimeMillis() > lastScanTime + ScannerApplication.MIN_TIME_BETWEEN_SCANS)
                {
                    // The time is stored before the format and URL checks, so a rejected code also
                    // starts the wait; with a throttle of 2000 ms, a scan at 10000 ms lets the
                    // next one through only after 12000 ms.
                    lastScanTime = System.currentTimeMillis();

                    if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE)
                    {
                        // Every verify request carries the desk, so scanning without one shows a
                        // notice and opens settings instead.
                        if (device == null || device.length() == 0)
                        {
                            Toast.makeText(ScanActivity.this, R.string.errors_device_not_set, Toast.LENGTH_LONG).show();
                            startSettingsActivity();
                        }
                        else
                        {
                            // getCode returns null for content outside the expected URL form, and
                            // validateCode then does nothing, so such codes are skipped without
                            // any message.
                            final String code = getCode(result.getText());
                            validateCode(code);
                        }
                    }
                    else
                    {
                        if (ScannerApplication.LOG)
                            Log.w("SCANNER", "ScanActivity.barecodeResult: not a QR code, text=" + result.getText());
                    }
                }
                else
                {
                    if (ScannerApplication.LOG)
                        Log.e("SCANNER", "ScanActivity.barcodeResult: not enough time elapsed");
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints)
            {

            }
        });

        // The decorated view's status text is hidden so only the camera image shows.
        dbvScanner.getStatusView().setVisibility(View.GONE);
    }

    /**
     * Stops and releases any previous player, then creates and starts a new one for the success or
     * error sound; MediaPlayer.create returns a player already prepared, so start can follow at
     * once.
     */
    private void playSound(boolean success)
    {
        int resId = success ? R.raw.success : R.raw.error;

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.playSound: success=" + success + " resId=" + resId +
                    " mediaPlayer=" + mediaPlayer);

        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(ScanActivity.this, resId);
        mediaPlayer.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // last_action defaults to 0, so a device that never stored it counts as expired and goes
        // back to login.
        long lastAction = preferences.getLong("last_action", 0);
        device = preferences.getString("pref_device", null);
        deviceSubcode = preferences.getString("pref_device_subcode", null);
        String manifestationString = preferences.getString("manifestation", null);

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onResume: device=" + device + " deviceSubcode=" + deviceSubcode +
                    " lastAction=" + lastAction + " manifestationString=" + manifestationString);

        // The checks run in order: no manifestation or an expired session returns to login and
        // finishes, no device opens settings, and only a valid state restarts the camera and, for
        // identification events, the poller.
        if (manifestationString == null || manifestationString.length() == 0)
        {
            if (ScannerApplication.LOG)
                Log.i("SCANNER", "ScanActivity.onResume: invalid manifestation");
            startLoginActivityAndFinish();
        }
        // the session expires 48 hours after the last action
        else if(lastAction + 172800000L < System.currentTimeMillis())
        {
            if(ScannerApplication.LOG)
                Log.i("SCANNER", "ScanActivity.onResume: invalid session");
            startLoginActivityAndFinish();
        }
        else if (device == null || device.length() == 0 || device.equals("null"))
        {
            if (ScannerApplication.LOG)
                Log.i("SCANNER", "ScanActivity.onResume: invalid device");
            startSettingsActivity();
        }
        else
        {
            resumeScanner();
            if(manifestationIsIdentification)
            {
                if (ScannerApplication.LOG)
                    Log.i("SCANNER", "ScanActivity.onResume: resuming refreshing cause manifestationIsIdentification");

                resumeRefreshing();
            }
        }
    }

    /**
     * Stops the poller and the camera whenever the screen leaves the foreground; onResume restarts
     * them after its checks pass.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        pauseRefreshing();
        pauseScanner();
    }

    /**
     * Frees the player and dismisses the spinner and dialog; setting progress to null is what
     * makes later error callbacks return before touching views of a closed screen.
     */
    @Override
    protected void onDestroy()
    {
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.onDestroy: progress=" + progress);

        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (progress != null)
        {
            progress.dismiss();
            progress = null;
        }

        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    /**
     * Login replaces this screen, and finish removes it so back does not return to an expired
     * session.
     */
    private void startLoginActivityAndFinish()
    {
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.startLoginActivityAndFinish");

        Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps only content matching the fixed http or https entrance URL pattern and returns what
     * follows its last slash; a URL ending in "/ABC123" gives "ABC123", anything else gives null.
     */
    private String getCode(String content)
    {
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.validateScan: content=" + content);

        if(content.matches("https?://entrance.example/.+"))
        {
            // The content is already of the expected format, parse it and use the code part
            return content.substring(content.lastIndexOf("/") + 1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Verifies one code for this desk and manifestation; success writes a history row and shows
     * the ticket, while errors lead to the amount dialog for tickets that must be debited or to
     * insertAndShowErrorOrResult for the rest.
     */
    private void validateCode(final String code)
    {
        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.validateScan: code=" + code);

        // A null code, as from an unmatched QR, does nothing and leaves the scanner running.
        if(code != null)
        {
            // The camera is paused and tabs locked before the request, so no second scan or tab
            // switch can interleave with this verification.
            pauseScanner();
            buttonBar.enableClick(false);

            progress = new ProgressDialog(ScanActivity.this);
            progress.setMessage(getString(R.string.hud_verifying));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();

            ScannerApplication scannerApplication = (ScannerApplication)getApplication();
            scannerApplication.getWebservice().verify(code, new Desk(device, deviceSubcode), manifestationId,
                    new Webservice.WebserviceCallback()
            {
                @Override
                public void onSuccess(Object response)
                {
                    Ticket ticket = (Ticket)response;
                    if(ScannerApplication.LOG)
                        Log.d("SCANNER", "ScanActivity.onSuccess: ticket=" + ticket + " playOnSuccess="
                                + playOnSuccess);

                    if(playOnSuccess)
                        playSound(true);

                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }

                    String scanText = ticket.getScanText();
                    String colorStr = ticket.getColor();
                    if (ScannerApplication.LOG)
                        Log.d("SCANNER", "ScanActivity.onSuccess: scanText=" + scanText + " color=" + colorStr);
                    // The history row is written before refreshScanInfo, so the scanned count it
                    // reads already includes this ticket.
                    History.insertScan(ScanActivity.this, code, System.currentTimeMillis(), colorStr, ticket.getCampaign(), null, scanText);
                    refreshScanInfo();

                    // A ticket without scan text gets the full panel and a timed resume: a
                    // pref_success_delay of 1.5 becomes Math.round(1500.0) = 1500 ms. With scan
                    // text, the popup decides when scanning continues.
                    if(scanText == null || scanText.length() == 0)
                    {
                        int delay = Math.round(preferences.getFloat("pref_success_delay", ScannerApplication.DEFAULT_DELAY_SUCCESS) * 1000);
                        // A debited amount of 0 keeps the debited line hidden in showResult.
                        showResult(ticket, 0);
                        resumeDelayed(delay);
                    }
                    else
                    {
                        showResult(scanText, colorStr);
                        showResultPopup(ticket, scanText, colorStr);
                    }
                }

                @Override
                public void onError(Error error, Object object)
                {
                    if (ScannerApplication.LOG)
                        Log.d("SCANNER", "ScanActivity.verify.onError: error=" + error + " playOnError=" + playOnError);

                    // the ticket needs an amount to be debited
                    if(error.getCode() == Error.ERROR_MUST_DEBIT && object != null)
                    {
                        // For this error the web service attaches the ticket itself, which the
                        // amount dialog needs to offer a debit.
                        final Ticket ticket = (Ticket)object;
                        if (playOnError)
                            playSound(false);

                        if (progress != null)
                        {
                            progress.dismiss();
                            progress = null;
                        }

                        // The failed verify is recorded as an error row; a successful debit
                        // afterwards adds its own separate scan row.
                        History.insertError(ScanActivity.this, code, System.currentTimeMillis(), error.getLocalizedMessage(ScanActivity.this), null, null);
                        refreshScanInfo();

                        showError(error);

                        showAmountDialog(ticket);
                    }
                    else
                    {
                        if (playOnError)
                            playSound(false);

                        if (progress != null)
                        {
                            progress.dismiss();
                            progress = null;
                        }

                        insertAndShowErrorOrResult(code, error, object);
                    }
                }
            });
        }
    }

    /**
     * Lets the operator enter an amount for a ticket that must be debited; 0 skips the debit and
     * only schedules the timed resume, any other amount calls debit for this desk and
     * manifestation.
     */
    private void showAmountDialog(final Ticket ticket)
    {
        dialog = new AmountDialog(this, ticket, new AmountDialog.OnAmountListener()
        {
            @Override
            public void onAmount(final float amount)
            {
                // No request is made for 0; the camera comes back after the success delay while
                // the error panel stays until then.
                if(amount == 0)
                {
                    int delay = Math.round(preferences.getFloat("pref_success_delay", ScannerApplication.DEFAULT_DELAY_SUCCESS) * 1000);
                    resumeDelayed(delay);
                }
                else
                {
                    buttonBar.enableClick(false);

                    progress = new ProgressDialog(ScanActivity.this);
                    progress.setMessage(getString(R.string.hud_debiting));
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setIndeterminate(true);
                    progress.show();

                    ScannerApplication scannerApplication = (ScannerApplication)getApplication();
                    scannerApplication.getWebservice().debit(ticket.getCode(), new Desk(device, deviceSubcode), manifestationId, amount,
                            new Webservice.WebserviceCallback()
                    {
                        @Override
                        public void onSuccess(Object response)
                        {
                            // The returned ticket carries the updated amounts, so showResult shows
                            // its balance and the debited line for the entered amount.
                            Ticket newTicket = (Ticket)response;
                            if(ScannerApplication.LOG)
                                Log.d("SCANNER", "ScanActivity.onSuccess: ticket=" + newTicket + " playOnSuccess="
                                        + playOnSuccess);

                            if(playOnSuccess)
                                playSound(true);

                            if (progress != null)
                            {
                                progress.dismiss();
                                progress = null;
                            }

                            // The row stores the debited amount, which the earlier verify error
                            // row does not have.
                            History.insertScan(ScanActivity.this, newTicket.getCode(), System.currentTimeMillis(),
                                    newTicket.getColor(), newTicket.getCampaign(), amount, null);
                            refreshScanInfo();

                            int delay = Math.round(preferences.getFloat("pref_success_delay", ScannerApplication.DEFAULT_DELAY_SUCCESS) * 1000);
                            showResult(newTicket, amount);
                            resumeDelayed(delay);
                        }

                        @Override
                        public void onError(Error error, Object errorTicket)
                        {
                            if(playOnError)
                                playSound(false);

                            if(progress != null)
                            {
                                progress.dismiss();
                                progress = null;
                            }

                            // The error is recorded under the original ticket's code, while any
                            // ticket attached to this error supplies scan text and color.
                            insertAndShowErrorOrResult(ticket.getCode(), error, errorTicket);
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    /**
     * Records a failed verify or debit in history, with scan text and color when the error carries
     * a ticket, then either shows the error panel with a timed resume or shows the scan text with
     * a popup that waits for dismissal.
     */
    private void insertAndShowErrorOrResult(String code, Error error, Object object)
    {
        String scanText = null, colorStr = null;
        Ticket errorTicket = null;
        if (object == null)
        {
            if (ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.insertAndShowErrorOrResult: no extras");

            History.insertError(ScanActivity.this, code, System.currentTimeMillis(),
                    error.getLocalizedMessage(ScanActivity.this), null, null);
        }
        else
        {
            errorTicket = (Ticket)object;
            scanText = errorTicket.getScanText();
            colorStr = errorTicket.getColor();
            if (ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.insertAndShowErrorOrResult: error has extras, scanText="+scanText +
                        " color=" + colorStr);

            History.insertError(ScanActivity.this, code, System.currentTimeMillis(),
                    error.getLocalizedMessage(ScanActivity.this), null, scanText, colorStr);
        }

        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.insertAndShowErrorOrResult: scanText=" + scanText + " color=" + colorStr);
        // Example: a pref_error_delay of 3.0 gives a 3000 ms wait with the panel in the ticket
        // color, or orange when the error carried no ticket.
        if (scanText == null)
        {
            refreshScanInfo();

            int delay = Math.round(preferences.getFloat("pref_error_delay", ScannerApplication.DEFAULT_DELAY_ERROR) * 1000);
            showError(error, colorStr);
            resumeDelayed(delay);
        }
        else
        {
            showError(scanText, colorStr);
            showResultPopup(errorTicket, scanText, colorStr);
        }
    }

    /**
     * Waits time milliseconds on a background thread, posting a progress update to the UI thread
     * about every 30 ms, then unlocks tabs and, if the scan tab is still shown, brings back the
     * camera and hides the result panel.
     */
    private void resumeDelayed(int time)
    {
        if (ScannerApplication.LOG)
            Log.i("SCANNER", "ScanActivity.resumeDelayed: time=" + time);

        final long start = System.currentTimeMillis();

        if(ScannerApplication.LOG)
            Log.i("SCANNER", "ScanActivity.resumeDelayed: start=" + start);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The loop is bounded by wall-clock time, so an interrupted sleep only causes an
                // extra update; a 2000 ms wait posts about 2000 / 30 = 66 of them, and a wait of 0
                // posts none.
                while (System.currentTimeMillis() < start + time)
                {
                    try
                    {
                        Thread.sleep(30);
                    } catch (InterruptedException e)
                    {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            refreshProgress(start, time);
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (ScannerApplication.LOG)
                            Log.i("SCANNER", "ScanActivity.resumeDelayed: buttonbarIndex=" + buttonbarIndex);

                        buttonBar.enableClick(true);

                        // If the user changed tabs during the wait, the scan views are gone and
                        // only the tab lock is lifted.
                        if(buttonbarIndex == 0)
                        {
                            dbvScanner.setVisibility(View.VISIBLE);
                            resumeScanner();
                            findViewById(R.id.layout_result).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the ticket in a ResultDialog; dismissing it brings back the camera and hides the
     * panel, which is how scanning resumes after results that carry scan text.
     */
    private void showResultPopup(Ticket ticket, String scanText, String color)
    {
        dialog = new ResultDialog(this, ticket, color, new ResultDialog.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                dbvScanner.setVisibility(View.VISIBLE);
                resumeScanner();
                findViewById(R.id.layout_result).setVisibility(View.GONE);
            }
        });
        dialog.show();
    }

    /**
     * Without a color the panel falls back to the orange style.
     */
    private void showError(Error error)
    {
        showError(error, null);
    }

    /**
     * Turns the error into its localized message and forwards the optional ticket color.
     */
    private void showError(Error error, String colorStr)
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.showError: error=" + error);

        showError(error.getLocalizedMessage(ScanActivity.this), colorStr);
    }

    /**
     * Fills the shared result panel with a plain message: ticket-only views are hidden, and
     * background, text color, mark icon and progress drawable follow colorStr, with white on
     * orange when it is null.
     */
    private void showError(String message, String colorStr)
    {
        if(ScannerApplication.LOG)
            Log.v("SCANNER", "ScanActivity.showError: text=" + message + " color=" + colorStr);

        TextView textView = (TextView)findViewById(R.id.message);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);

        ViewGroup layoutResult = (ViewGroup)findViewById(R.id.layout_result);
        layoutResult.setVisibility(View.VISIBLE);

        ImageView markView = (ImageView)findViewById(R.id.mark);

        findViewById(R.id.vip).setVisibility(View.GONE);
        findViewById(R.id.code).setVisibility(View.GONE);
        findViewById(R.id.user_text).setVisibility(View.GONE);
        findViewById(R.id.balance).setVisibility(View.GONE);
        findViewById(R.id.debited).setVisibility(View.GONE);

        int drawableId;
        int progressId;
        if (colorStr == null)
        {
            textView.setTextColor(Color.WHITE);
            layoutResult.setBackgroundColor(getResources().getColor(R.color.scan_orange));
            markView.setImageResource(R.drawable.error);
            progressId = R.drawable.scanner_progress;
        }
        else
        {
            int textColor;
            // Dark backgrounds get white text, icon and bar, light ones black, so the message
            // stays readable on any ticket color.
            if(Util.isDarkColor(colorStr))
            {
                textColor = Color.WHITE;
                drawableId = R.drawable.error_white;
                progressId = R.drawable.scanner_progress;
            }
            else
            {
                textColor = Color.BLACK;
                drawableId = R.drawable.error_black;
                progressId = R.drawable.scanner_progress_black;
            }
            textView.setTextColor(textColor);
            // Color.parseColor accepts forms such as "#RRGGBB" or a known color name and throws
            // IllegalArgumentException for others.
            layoutResult.setBackgroundColor(Color.parseColor(colorStr));
            markView.setImageResource(drawableId);
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.seekbar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this, progressId));
    }

    /**
     * Same layout rules as the message form of showError, but with a check mark and green default;
     * used when a verified ticket carries scan text.
     */
    private void showResult(String message, String colorStr)
    {
        if(ScannerApplication.LOG)
            Log.v("SCANNER", "ScanActivity.showResult: text=" + message + " color=" + colorStr);

        TextView textView = (TextView)findViewById(R.id.message);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);

        ViewGroup layoutResult = (ViewGroup)findViewById(R.id.layout_result);
        layoutResult.setVisibility(View.VISIBLE);

        ImageView markView = (ImageView)findViewById(R.id.mark);

        findViewById(R.id.vip).setVisibility(View.GONE);
        findViewById(R.id.code).setVisibility(View.GONE);
        findViewById(R.id.user_text).setVisibility(View.GONE);
        findViewById(R.id.balance).setVisibility(View.GONE);
        findViewById(R.id.debited).setVisibility(View.GONE);

        int drawableId;
        int progressId;
        if (colorStr == null)
        {
            textView.setTextColor(Color.WHITE);
            layoutResult.setBackgroundColor(getResources().getColor(R.color.scan_green));
            markView.setImageResource(R.drawable.check_white);
            progressId = R.drawable.scanner_progress;
        }
        else
        {
            int textColor;
            if(Util.isDarkColor(colorStr))
            {
                textColor = Color.WHITE;
                drawableId = R.drawable.check_white;
                progressId = R.drawable.scanner_progress;
            }
            else
            {
                textColor = Color.BLACK;
                drawableId = R.drawable.check_black;
                progressId = R.drawable.scanner_progress_black;
            }
            textView.setTextColor(textColor);
            layoutResult.setBackgroundColor(Color.parseColor(colorStr));
            markView.setImageResource(drawableId);
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.seekbar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this, progressId));
    }

    /**
     * Shows a verified ticket: the camera is hidden, the panel is colored from the ticket with
     * matching text and icons, and code, campaign, user text, VIP mark, debited amount and balance
     * are shown or hidden by which values exist.
     */
    private void showResult(Ticket ticket, float debited)
    {
        String colorStr = ticket.getColor();
        String campaign = ticket.getCampaign();
        String code = ticket.getCode();
        String userText = ticket.getUserText();
        boolean isVip = ticket.isVip();

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.showResult: colorString=" + colorStr + " campaign=" + campaign + " isVip=" + isVip);

        dbvScanner.setVisibility(View.GONE);

        // The defaults are the white style used on green and on dark ticket colors; only a light
        // color switches text, icon and bar to black.
        int drawableId = R.drawable.check, progressId = R.drawable.scanner_progress, textColor = Color.WHITE, bgColor;
        ImageView markView = (ImageView)findViewById(R.id.mark);

        if (colorStr == null)
        {
            bgColor = getResources().getColor(R.color.scan_green);
        }
        else
        {
            // An unparseable ticket color falls back to green with the white defaults, so the
            // result still shows.
            try
            {
                bgColor = Color.parseColor(colorStr);

                if(Util.isDarkColor(colorStr))
                {
                    drawableId = R.drawable.check_white;
                }
                else
                {
                    textColor = Color.BLACK;
                    drawableId = R.drawable.check_black;
                    progressId = R.drawable.scanner_progress_black;
                }
            }
            catch (IllegalArgumentException e)
            {
                if (ScannerApplication.LOG)
                    Log.e("SCANNER", "ScanActivity.showResult: IllegalArgumentException parsing colorString=" + colorStr, e);
                bgColor = getResources().getColor(R.color.scan_green);
            }
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.seekbar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this, progressId));

        markView.setImageResource(drawableId);

        ViewGroup layoutResult = (ViewGroup)findViewById(R.id.layout_result);
        layoutResult.setVisibility(View.VISIBLE);
        layoutResult.setBackgroundColor(bgColor);

        TextView textView = (TextView)findViewById(R.id.code);
        textView.setTextColor(textColor);
        textView.setVisibility(View.VISIBLE);
        textView.setText(code);

        TextView messageView = (TextView)findViewById(R.id.message);
        if (campaign == null)
        {
            messageView.setVisibility(View.GONE);
        }
        else
        {
            messageView.setVisibility(View.VISIBLE);
            messageView.setTextColor(textColor);
            messageView.setText(campaign);
        }

        TextView userTextView = (TextView)findViewById(R.id.user_text);
        if (userText == null)
        {
            userTextView.setVisibility(View.GONE);
        }
        else
        {
            userTextView.setVisibility(View.VISIBLE);
            userTextView.setTextColor(textColor);
            userTextView.setText(userText);
        }

        if(isVip)
        {
            ((TextView)findViewById(R.id.vip)).setTextColor(textColor);
            findViewById(R.id.vip).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.vip).setVisibility(View.GONE);
        }

        // Balance lines appear only for a positive nominal amount; a null or 0 nominal hides both
        // the balance and the debited line.
        boolean visible = ticket.getNominalAmount() != null && ticket.getNominalAmount() > 0;

        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.showResult: visible=" + visible + " amount=" + debited +
                " getNominalAmount()=" + ticket.getNominalAmount());

        if(visible)
        {
            if(debited > 0)
            {
                ((TextView)findViewById(R.id.debited)).setText(getString(R.string.chf_x_debited,
                        Util.formatPrice(debited)));
                ((TextView)findViewById(R.id.debited)).setTextColor(textColor);
                findViewById(R.id.debited).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.debited).setVisibility(View.GONE);
            }

            String text;
            // Example: residual 30 with nominal 50 shows both as residual/nominal, while a null
            // residual, or residual 50 equal to nominal 50, shows only the nominal.
            if (ticket.getResidualAmount() != null && !ticket.getResidualAmount().equals(ticket.getNominalAmount()))
                text = getString(R.string.balance_chf_x, Util.formatPrice(ticket.getResidualAmount()) + "/" + Util.formatPrice(ticket.getNominalAmount()));
            else
                text = getString(R.string.balance_chf_x, Util.formatPrice(ticket.getNominalAmount()));

            if (ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.showResult: text=" + text);

            ((TextView)findViewById(R.id.balance)).setText(text);
            ((TextView)findViewById(R.id.balance)).setTextColor(textColor);
            findViewById(R.id.balance).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.balance).setVisibility(View.GONE);
            findViewById(R.id.debited).setVisibility(View.GONE);
        }

        // Each shown ticket also refreshes identification counts, but only on the scan tab and
        // with a desk set.
        if(manifestationIsIdentification && device != null && device.length() > 0)
        {
            if (buttonbarIndex == 0)
                getAndRefreshIdentificationInfo();
        }
    }

    /**
     * Sets the bar to the share of the wait already elapsed, e.g. 750 ms into a 1500 ms wait gives
     * floor(75000 / 1500) = 50; the null check covers tabs without the bar.
     */
    private void refreshProgress(final long start, final int time)
    {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.seekbar);

        if(progressBar != null)
        {
            long elapsed = System.currentTimeMillis() - start;
            int percent = (int) Math.floor(elapsed * 100.0f / time);
            progressBar.setProgress(percent);
        }
    }

    /**
     * resume() is called only when the view is not already active. The torch is switched on again
     * because pauseScanner always turns it off, while torchOn keeps the user's choice. Neither
     * method does anything before the scan tab has bound dbvScanner, as on a screen recreated on
     * another tab.
     */
    protected void resumeScanner()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.resumeScanner");
        if(dbvScanner != null && !dbvScanner.isActivated())
        {
            if(ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.resumeScanner: calling resume()");
            dbvScanner.resume();
            if(torchOn)
                dbvScanner.setTorchOn();
        }
    }

    /**
     * Called when leaving the scan tab, on pause and while a code is being verified.
     */
    protected void pauseScanner()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.pauseScanner");
        if(dbvScanner == null)
            return;
        dbvScanner.setTorchOff();
        dbvScanner.pause();
    }

    /**
     * Starts the poller only when none is set, the event counts people inside and a desk exists;
     * every successful idevent response calls this, and the null check keeps that from starting a
     * second thread.
     */
    private void resumeRefreshing()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.resumeRefreshing: manifestationIsIdentification="
                    + manifestationIsIdentification + " refreshInsideThread=" + refreshInsideThread);

        if(refreshInsideThread == null && manifestationIsIdentification && device != null && device.length() > 0)
        {
            // polls the identification info every 30 seconds until refreshInsideThread is cleared
            refreshInsideThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clearing or replacing refreshInsideThread is the only stop signal;
                    // pauseRefreshing sets it to null, and this loop sees that after its current
                    // 300 ms sleep and ends without a further refresh.
                    while(refreshInsideThread == Thread.currentThread())
                    {
                        try
                        {
                            // Each round waits MIN_TIME_BETWEEN_COUNT in SLEEP_INTERVAL steps,
                            // checking the stop signal between steps, then posts one refresh to
                            // the UI thread.
                            long nextRefreshTime = System.currentTimeMillis() + ScannerApplication.MIN_TIME_BETWEEN_COUNT;
                            if(ScannerApplication.LOG)
                                Log.v("SCANNER", "ScanActivity.resumeRefreshing.run: nextRefreshTime=" + nextRefreshTime);

                            while(refreshInsideThread == Thread.currentThread() && System.currentTimeMillis() < nextRefreshTime)
                            {
                                Thread.sleep(ScannerApplication.SLEEP_INTERVAL);
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // An interruption just ends the wait early; the signal check below
                            // still decides whether a refresh is posted.
                            if (ScannerApplication.LOG)
                                Log.e("SCANNER", "ScanActivity.resumeRefreshing.run: InterruptedException", e);
                        }

                        if(ScannerApplication.LOG)
                            Log.d("SCANNER", "ScanActivity.resumeRefreshing.run: refreshInsideThread=" + refreshInsideThread);
                        // Checked again after the wait so a poller stopped during it posts no
                        // refresh.
                        if(refreshInsideThread == Thread.currentThread())
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (ScannerApplication.LOG)
                                        Log.d("SCANNER", "ScanActivity.resumeRefreshing.run.runOnUiThread: calling getAndRefreshIdentificationInfo()");
                                    getAndRefreshIdentificationInfo();
                                }
                            });
                        }
                    }
                }
            });
            refreshInsideThread.start();
        }
    }

    /**
     * Clearing the field is the whole stop; a later resumeRefreshing may start a new thread before
     * the old one ends, and the old one then exits because it no longer matches the field.
     */
    private void pauseRefreshing()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.pauseRefreshing: setting refreshInsideThread to null");

        if(refreshInsideThread != null)
            refreshInsideThread = null;
    }

    /**
     * Saves the tab, manifestation and torch state that onCreate restores; desk and sound settings
     * are reread from preferences instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("buttonbar_index", buttonbarIndex);
        outState.putInt("manifestation_id", manifestationId);
        outState.putString("manifestation_name", manifestationName);
        outState.putBoolean("manifestation_is_identification", manifestationIsIdentification);
        outState.putBoolean("torch_on", torchOn);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, which Android delivers when the request is interrupted, closes
        // the screen; any non-empty answer resumes the camera view.
        if(requestCode == REQUEST_DEVICE && grantResults.length < 1)
        {
            finish();
        }
        else
            dbvScanner.resume();
    }

    /**
     * The keyboard's search action runs the same search as the button and consumes the event;
     * other actions return false so the field handles them.
     */
    private void setupSearch()
    {
        ((EditText)findViewById(R.id.search)).setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    onClickOnSearch(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Records the tab, replaces the content area with that tab's layout and runs its setup; tabs 1
     * to 4 pause the camera first, and an index outside 0 to 4 still updates buttonbarIndex but
     * inflates nothing.
     */
    private void setupLayout(int index)
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.setupLayout: buttonbarIndex=" + index);

        buttonbarIndex = index;

        ViewGroup layout;
        switch(index)
        {
            case 0:
                layout = (ViewGroup)findViewById(R.id.layout);
                layout.removeAllViews();

                // Each inflation creates a new camera view, so setupScanner must bind dbvScanner
                // and its callback again.
                getLayoutInflater().inflate(R.layout.layout_scan, layout, true);
                setupScanner();
                break;

            case 1:
                layout = (ViewGroup)findViewById(R.id.layout);
                layout.removeAllViews();
                pauseScanner();
                getLayoutInflater().inflate(R.layout.layout_history, layout, true);
                setupHistory();
                break;

            case 2:
                layout = (ViewGroup)findViewById(R.id.layout);
                layout.removeAllViews();
                pauseScanner();
                getLayoutInflater().inflate(R.layout.layout_search, layout, true);
                setupSearch();
                break;

            case 3:
                layout = (ViewGroup)findViewById(R.id.layout);
                layout.removeAllViews();
                pauseScanner();
                getLayoutInflater().inflate(R.layout.layout_stats, layout, true);
                setupStats();
                break;

            case 4:
                layout = (ViewGroup)findViewById(R.id.layout);
                layout.removeAllViews();
                pauseScanner();
                getLayoutInflater().inflate(R.layout.layout_howto, layout, true);
                break;
        }

        buttonBar.setActiveButton(index);
    }

    /**
     * Fills the scan tab's header with the desk names, manifestation name and local scan count,
     * and shows the identification panel with cached counts or fetches them when the total is
     * unknown.
     */
    private void refreshScanInfo()
    {
        TextView nameView = (TextView)findViewById(R.id.scanner_name);
        // Called while another tab is shown, as after validating from search, the scan views are
        // missing, so the scan tab is switched in first.
        if(nameView == null)
        {
            if(ScannerApplication.LOG)
                Log.d("SCANNER", "ScanActivity.refreshScanInfo: nameView is null, setup scan layout");
            setupLayout(0);
            nameView = (TextView)findViewById(R.id.scanner_name);
        }

        StringBuilder nameStringBuilder = new StringBuilder();
        // Example: subcode "A" and device "Gate 1" give "A" and "Gate 1" on two lines; without a
        // subcode only the device shows.
        if(deviceSubcode != null && deviceSubcode.length() > 0)
            nameStringBuilder.append(deviceSubcode).append("\n");
        nameStringBuilder.append(device);
        nameView.setText(nameStringBuilder);

        int scannedCount = History.getCount(ScanActivity.this);

        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.refreshScanInfo: scannedCount=" + scannedCount);

        StringBuilder sb = new StringBuilder(getString(R.string.manifestation)).append(": ").append(manifestationName).append("\n");
        sb.append(getString(R.string.scanned)).append(": ").append(scannedCount).append("\n");
        ((TextView)findViewById(R.id.scanner_info)).setText(sb);

        if (ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.refreshScanInfo: manifestationIsIdentification=" + manifestationIsIdentification +
                    " insideCount=" + insideCount);
        if (!manifestationIsIdentification || device == null || device.length() <= 0)
        {
            findViewById(R.id.layout_identification).setVisibility(View.GONE);
        }
        else
        {
            // An unknown total shows out-of-sync and starts a fetch, whose success calls back into
            // this method with the new counts.
            if(totalInsideCount == -1)
            {
                findViewById(R.id.layout_identification).setVisibility(View.VISIBLE);
                TextView countView = (TextView) findViewById(R.id.identification_count);
                countView.setText(R.string.out_of_sync);

                getAndRefreshIdentificationInfo();
            }
            else
            {
                findViewById(R.id.layout_identification).setVisibility(View.VISIBLE);
                StringBuilder idInfoStringBuilder = new StringBuilder();
                // The # in the x_in_place text is replaced by the desk name after formatting; with
                // insideCount 12 and subcode "A" the own line comes first, and a -1 own count or
                // null subcode leaves only the total line.
                if(insideCount >= 0 && deviceSubcode != null)
                    idInfoStringBuilder.append(getString(R.string.x_in_place, String.valueOf(insideCount)).replace("#", deviceSubcode)).append("\n");
                idInfoStringBuilder.append(getString(R.string.x_in_place, String.valueOf(totalInsideCount)).replace("#", device));

                TextView countView = (TextView) findViewById(R.id.identification_count);
                countView.setText(idInfoStringBuilder);
                findViewById(R.id.identification_refresh).setEnabled(true);
            }
        }
    }

    /**
     * Requests the inside counts of all desks unless one is already running or another tab is
     * shown, marking the panel as refreshing and disabling its button until a callback ends.
     */
    private void getAndRefreshIdentificationInfo()
    {
        if(ScannerApplication.LOG)
            Log.d("SCANNER", "ScanActivity.getAndRefreshIdentificationInfo: isRefreshingIdentification=" + isRefreshingIdentification +
                " buttonbarIndex=" + buttonbarIndex);
        if (isRefreshingIdentification || buttonbarIndex != 0)
        {
            return;
        }
        isRefreshingIdentification = true;

        findViewById(R.id.layout_identification).setVisibility(View.VISIBLE);
        TextView countView = (TextView) findViewById(R.id.identification_count);
        countView.setText(getString(R.string.hud_refreshing));
        findViewById(R.id.identification_refresh).setEnabled(false);

        infoTimeMs = System.currentTimeMillis();

        ScannerApplication scannerApplication = (ScannerApplication)getApplication();
        scannerApplication.getWebservice().idevent(manifestationId, new Desk(device, deviceSubcode), new Webservice.WebserviceCallback()
        {
            @Override
            public void onSuccess(Object response)
            {
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.getAndRefreshIdentificationInfo.onSuccess");
                infoTimeMs = System.currentTimeMillis();

                List<IdeventInfo> infos = (List<IdeventInfo>)response;

                IdeventInfo ownInfo = null;
                // The total sums every desk's inside count, e.g. entries of 5 and 7 give 12; the
                // own entry matches the device name exactly and the subcode ignoring case.
                totalInsideCount = 0;
                for(int i=0; i<infos.size(); i++)
                {
                    totalInsideCount += infos.get(i).getInside();
                    if (ScannerApplication.LOG)
                        Log.d("SCANNER", "ScanActivity.getAndRefreshIdentificationInfo.onSuccess: totalInsideCount=" + totalInsideCount);
                    if (device.equals(infos.get(i).getDesk()) && deviceSubcode != null && deviceSubcode.equalsIgnoreCase(infos.get(i).getSubDesk()))
                        ownInfo = infos.get(i);
                }
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.getAndRefreshIdentificationInfo.onSuccess: ownInfo=" + ownInfo);
                // No matching entry leaves this desk's count unknown, so refreshScanInfo prints
                // only the total line.
                if (ownInfo == null)
                    insideCount = -1;
                else
                    insideCount = ownInfo.getInside();

                // With the total now known, refreshScanInfo prints the counts instead of fetching
                // again; the busy flag is cleared last, so any fetch started inside that call
                // returns at once.
                refreshScanInfo();
                resumeRefreshing();
                isRefreshingIdentification = false;
            }

            @Override
            public void onError(Error error, Object object)
            {
                if(ScannerApplication.LOG)
                    Log.d("SCANNER", "ScanActivity.getAndRefreshIdentificationInfo.onError");
                // The total keeps its last value, so a later refreshScanInfo can still show it,
                // while this desk's own count becomes unknown.
                infoTimeMs = System.currentTimeMillis();
                insideCount = -1;

                // The identification views exist only while the scan tab is shown.
                if(buttonbarIndex == 0)
                {
                    findViewById(R.id.layout_identification).setVisibility(View.VISIBLE);
                    TextView countView = (TextView) findViewById(R.id.identification_count);
                    countView.setText(R.string.out_of_sync);
                    findViewById(R.id.identification_refresh).setEnabled(true);
                }
                isRefreshingIdentification = false;
            }
        });
    }

    /**
     * Flips the torch and its icon together with torchOn, so the icon matches the flag that
     * resumeScanner later restores.
     */
    public void onClickOnFlashlight(View view)
    {
        if(torchOn)
        {
            dbvScanner.setTorchOff();
            ((ImageView)findViewById(R.id.flash)).setImageResource(R.drawable.flash_off);
        }
        else
        {
            dbvScanner.setTorchOn();
            ((ImageView)findViewById(R.id.flash)).setImageResource(R.drawable.flash_on);
        }
        torchOn = !torchOn;
    }

    /**
     * Opens settings by hand; onActivityResult rereads the desk the same way as after a forced
     * visit.
     */
    public void onClickOnSettings(View view)
    {
        startSettingsActivity();
    }

    public void onClickOnCall(View view)
    {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ScannerApplication.HELPLINE)));
    }

    public void onClickOnRefresh(View view)
    {
        // The manual refresh obeys the same busy-flag and tab guards as the automatic refreshes,
        // so taps during a running request do nothing.
        getAndRefreshIdentificationInfo();
    }
}
