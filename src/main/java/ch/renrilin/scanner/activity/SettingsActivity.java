/*
 * Lets the user choose the scanner's device name and subcode, the success and error sounds, and
 * the two delays, and writes them to the default SharedPreferences. onCreate loads the values,
 * from preferences on a fresh start or from the instance bundle after recreation, binds the
 * checkboxes and seekbars, and requests the desk list. The reply chooses how the device is set: a
 * free-text EditText, or a code picker with an optional subcode picker. The listeners, the pickers
 * and the save and state methods all read and write the same fields. Save checks the choice,
 * commits it and returns RESULT_OK. Cancel and Back refuse to leave while no device name is set,
 * and logout resets the preferences and deletes the history.
 */
package ch.renrilin.scanner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.renrilin.scanner.History;
import ch.renrilin.scanner.R;
import ch.renrilin.scanner.ScannerApplication;
import ch.renrilin.scanner.Webservice;
import ch.renrilin.scanner.model.Desk;
import ch.renrilin.scanner.ui.ErrorDialog;
import ch.renrilin.scanner.ui.FiltrableSpinnerDialog;

import java.util.List;

public class SettingsActivity extends Activity {
	/**
	 * Shared by both webservice callbacks and onDestroy, so whichever runs first dismisses the
	 * dialog. Null means it is already gone.
	 */
	private ProgressDialog progress;
	/**
	 * Null until the webservice reports success. onClickOnSave treats null as a desk with no
	 * subcodes.
	 */
	private List<Desk> desks;
	/**
	 * The picker currently on screen, or null. Its own listeners clear it, so onDestroy only
	 * dismisses a picker that is still open.
	 */
	private FiltrableSpinnerDialog spinnerDialog = null;

	public static final String PREF_DEVICE = "pref_device";
	public static final String PREF_DEVICE_SUBCODE = "pref_device_subcode";
	public static final String PREF_PLAY_SUCCESS = "pref_play_success";
	public static final String PREF_PLAY_ERROR = "pref_play_error";
	public static final String PREF_SUCCESS_DELAY = "pref_success_delay";
	public static final String PREF_ERROR_DELAY = "pref_error_delay";

	private String deviceName;
	private String deviceSubcode;
	private boolean playSuccess;
	private boolean playError;
	private float successDelay; // in seconds
	private float errorDelay; // in seconds
	/**
	 * Set to -1 when the intent lacks the extra. If getIntent returns null it keeps the int
	 * default of 0. It is sent with the desks request.
	 */
	private int manifestationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before anything else, so leaving by Cancel, Back or logout reports RESULT_CANCELED.
		// Only onClickOnSave replaces it with RESULT_OK.
		setResult(RESULT_CANCELED); // cancelled by default

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// A null bundle means a fresh start, so stored preferences are read. Missing keys fall
		// back to sounds on and the application's default delays.
		if (savedInstanceState == null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			deviceName = prefs.getString(PREF_DEVICE, null);
			deviceSubcode = prefs.getString(PREF_DEVICE_SUBCODE, null);
			playSuccess = prefs.getBoolean(PREF_PLAY_SUCCESS, true);
			playError = prefs.getBoolean(PREF_PLAY_ERROR, true);
			successDelay = prefs.getFloat(PREF_SUCCESS_DELAY, ScannerApplication.DEFAULT_DELAY_SUCCESS);
			errorDelay = prefs.getFloat(PREF_ERROR_DELAY, ScannerApplication.DEFAULT_DELAY_ERROR);
			// get manifestation from Intent
			final Intent intent = getIntent();
			if (intent != null) {
				manifestationId = intent.getIntExtra("manifestation_id", -1);
			}

		} else {
			// These keys are written by onSaveInstanceState. They carry edits that were never
			// saved, including text typed into the device field.
			deviceName = savedInstanceState.getString("device", null);
			deviceSubcode = savedInstanceState.getString("device_subcode", null);
			playSuccess = savedInstanceState.getBoolean("play_success", true);
			playError = savedInstanceState.getBoolean("play_error", true);
			successDelay = savedInstanceState.getFloat("success_delay", ScannerApplication.DEFAULT_DELAY_SUCCESS);
			errorDelay = savedInstanceState.getFloat("error_delay", ScannerApplication.DEFAULT_DELAY_ERROR);
			manifestationId = savedInstanceState.getInt("manifestation_id", -1);
		}
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onCreate: manifestationId=" + manifestationId
					+ " deviceName=" + deviceName + " deviceSubcode=" + deviceSubcode);
		}

		// set initial value for checkboxes
		((CheckBox) findViewById(R.id.checkbox_audio_success)).setChecked(playSuccess);
		((CheckBox) findViewById(R.id.checkbox_audio_error)).setChecked(playError);

		// set initial value for seekbar
		((TextView) findViewById(R.id.value_success)).setText(String.format("%.1f s", successDelay));
		// range: 2 to 30 seconds
		final SeekBar successSeekbar = (SeekBar) findViewById(R.id.seekbar_success);
		// Maps the delay onto a 0..100 progress: round((delay - MIN) * 100 / (MAX - MIN)). With
		// the 2 to 30 range noted above, a 9 s delay gives round(7 * 100 / 28) = 25. The progress
		// is set before the listener is attached, so it cannot fire and overwrite successDelay
		// with a rounded value.
		successSeekbar.setProgress(Math.round((successDelay - ScannerApplication.MIN_DELAY_SEC) * 100
				/ (ScannerApplication.MAX_DELAY_SEC - ScannerApplication.MIN_DELAY_SEC)));
		successSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This is the inverse mapping. The 100f forces float division, so progress 25
				// gives 2 + 25 * 28 / 100 = 9.0 s rather than a truncated value.
				successDelay = ScannerApplication.MIN_DELAY_SEC
						+ progress * (ScannerApplication.MAX_DELAY_SEC - ScannerApplication.MIN_DELAY_SEC) / 100f;
				((TextView) findViewById(R.id.value_success)).setText(String.format("%.1f s", successDelay));
			}

		});

		((TextView) findViewById(R.id.value_error)).setText(String.format("%.1f s", errorDelay));
		// range: 5 to 30 seconds
		final SeekBar errorSeekbar = (SeekBar) findViewById(R.id.seekbar_error);
		// Uses the same mapping, but measured from the error minimum. With the 5 to 30 range, a 10
		// s delay gives round(5 * 100 / 25) = 20.
		errorSeekbar.setProgress(Math.round((errorDelay - ScannerApplication.MIN_ERROR_DELAY_SEC) * 100
				/ (ScannerApplication.MAX_DELAY_SEC - ScannerApplication.MIN_ERROR_DELAY_SEC)));
		errorSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 20 gives 5 + 20 * 25 / 100 = 10.0 s.
				errorDelay = ScannerApplication.MIN_ERROR_DELAY_SEC
						+ progress * (ScannerApplication.MAX_DELAY_SEC - ScannerApplication.MIN_ERROR_DELAY_SEC) / 100f;
				((TextView) findViewById(R.id.value_error)).setText(String.format("%.1f s", errorDelay));
			}

		});

		// Runs on every creation, including rotation. The desks are fetched again and the device
		// layout is inflated afresh each time.
		getDesksAndSetupDevice();

	}

	private void getDesksAndSetupDevice() {

		// display progress
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.hud_refreshing));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();

		final ScannerApplication application = (ScannerApplication) getApplication();
		// The reply decides which device layout goes into layout_device. Until it arrives, neither
		// the EditText nor the spinners exist, and getDeviceNameFromViews falls back to
		// deviceName.
		application.getWebservice().desks(manifestationId, new Webservice.WebserviceCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {

				// Nulled after dismissing so neither the other callback nor onDestroy touches the
				// dialog again.
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}

				final ViewGroup parent = (ViewGroup) findViewById(R.id.layout_device);

				desks = (List<Desk>) object;

				// A null or empty list falls back to free text prefilled with deviceName. From
				// then on, getDeviceNameFromViews reads this EditText because R.id.device can now
				// be found.
				if (desks == null || desks.size() == 0) {
					// no desks: let the user enter the device name
					if (ScannerApplication.LOG) {
						Log.d("IDMOBILE", "SettingsActivity.onSuccess: setting edittext_device");
					}

					getLayoutInflater().inflate(R.layout.edittext_device, parent, true);

					final EditText editText = (EditText) parent.findViewById(R.id.device);
					editText.setText(deviceName);
				} else {
					if (ScannerApplication.LOG) {
						Log.d("IDMOBILE", "SettingsActivity.onSuccess: setting spinner_device, deviceName="
								+ deviceName);
					}

					// spinners to setup device and device subcode
					getLayoutInflater().inflate(R.layout.spinner_device, parent, true);
					// Only the code spinner gets its click listener here. refreshDeviceSpinners
					// attaches the subcode listener, because that spinner may be hidden.
					parent.findViewById(R.id.spinner_code).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDeskCodesDialog();
						}
					});

					// Shows the deviceName and deviceSubcode loaded in onCreate. desks is
					// non-empty at this point, which the subcode lookup relies on.
					refreshDeviceSpinners();

				}

			}

			@Override
			public void onError(ch.renrilin.scanner.model.Error error, Object object) {
				if (ScannerApplication.LOG) {
					Log.e("IDMOBILE", "SettingsActivity.onError: error=" + error);
				}

				// A null progress means onDestroy already ran, so the method returns before
				// touching views.
				if (progress != null) {
					progress.dismiss();
					progress = null;
				} else {
					// onDestroy has dropped progress: a screen closed or rotated away shows
					// nothing more.
					return;
				}

				// The same free-text fallback is used as for an empty list, so the user can still
				// type a device name. The error dialog is shown afterwards.
				final ViewGroup parent = (ViewGroup) findViewById(R.id.layout_device);
				// desks could not be loaded: let the user enter the device name
				getLayoutInflater().inflate(R.layout.edittext_device, parent, true);
				final EditText editText = (EditText) parent.findViewById(R.id.device);
				editText.setText(deviceName);

				new ErrorDialog(SettingsActivity.this, error).show();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onSaveInstanceState: successDelay=" + successDelay
					+ " errorDelay=" + errorDelay);
		}

		// The name is taken from the views rather than the field, so text typed into the EditText
		// survives recreation. The subcode only exists in the field.
		outState.putString("device", getDeviceNameFromViews());
		outState.putString("device_subcode", deviceSubcode);
		outState.putBoolean("play_success", ((CheckBox) findViewById(R.id.checkbox_audio_success)).isChecked());
		outState.putBoolean("play_error", ((CheckBox) findViewById(R.id.checkbox_audio_error)).isChecked());
		outState.putFloat("success_delay", successDelay);
		outState.putFloat("error_delay", errorDelay);
		outState.putInt("manifestation_id", manifestationId);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing, so none outlives this activity's window. The seekbar
		// listeners are removed as well.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		if (spinnerDialog != null) {
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
		((SeekBar) findViewById(R.id.seekbar_success)).setOnSeekBarChangeListener(null);
		((SeekBar) findViewById(R.id.seekbar_error)).setOnSeekBarChangeListener(null);

		super.onDestroy();
	}

	/**
	 * The code spinner shows deviceName, or the "none" string when the name is null or empty. The
	 * subcode spinner is shown only when Desk.getSubcodes finds subcodes for that name; otherwise
	 * it is GONE. It is called only after a non-empty desk list has arrived.
	 */
	private void refreshDeviceSpinners() {
		boolean hasSubcodes = false;
		final ViewGroup parent = (ViewGroup) findViewById(R.id.layout_device);

		if (deviceName != null && deviceName.length() != 0) {
			((TextView) parent.findViewById(R.id.spinner_code)).setText(deviceName);
			hasSubcodes = (Desk.getSubcodes(desks, deviceName).length > 0);
		} else {
			((TextView) parent.findViewById(R.id.spinner_code)).setText(R.string.none);
		}

		if (hasSubcodes) {
			parent.findViewById(R.id.spinner_subcode).setVisibility(View.VISIBLE);

			if (deviceSubcode != null && deviceSubcode.length() != 0) {
				((TextView) parent.findViewById(R.id.spinner_subcode)).setText(deviceSubcode);
			} else {
				((TextView) parent.findViewById(R.id.spinner_subcode)).setText(R.string.none);
			}

			parent.findViewById(R.id.spinner_subcode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDeskSubcodesDialog();
				}
			});
		} else {
			parent.findViewById(R.id.spinner_subcode).setVisibility(View.GONE);
		}
	}

	/**
	 * The picker lists every desk code, with deviceName passed as the current value. Choosing a
	 * different code clears deviceSubcode, because the old subcode belongs to the previous desk.
	 * Choosing the same code keeps the subcode.
	 */
	private void showDeskCodesDialog() {
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.showDesksDialog");
		}

		final String[] codes = Desk.getCodes(desks);
		spinnerDialog = new FiltrableSpinnerDialog(this, codes, deviceName,
				new FiltrableSpinnerDialog.OnDeskSetListener() {
					@Override
					public void onDeskSet(String code) {
						if (!code.equals(deviceName)) {
							deviceName = code;
							deviceSubcode = null;
							refreshDeviceSpinners();
						}
						spinnerDialog = null;
					}
				}, new FiltrableSpinnerDialog.OnDismissListener() {
					@Override
					public void onDismiss() {
						spinnerDialog = null;
					}
				});
		spinnerDialog.show();
	}

	/**
	 * Lists only the subcodes of the current deviceName. Every choice is stored, even an unchanged
	 * one, and then the labels are refreshed.
	 */
	private void showDeskSubcodesDialog() {
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.showDesksDialog");
		}

		final String[] subcodes = Desk.getSubcodes(desks, deviceName);
		spinnerDialog = new FiltrableSpinnerDialog(this, subcodes, deviceSubcode,
				new FiltrableSpinnerDialog.OnDeskSetListener() {
					@Override
					public void onDeskSet(String subcode) {
						deviceSubcode = subcode;
						spinnerDialog = null;
						refreshDeviceSpinners();
					}
				}, new FiltrableSpinnerDialog.OnDismissListener() {
					@Override
					public void onDismiss() {
						spinnerDialog = null;
					}
				});

		spinnerDialog.show();
	}

	/**
	 * Finishes only when a name exists. The literal string "null" counts as no name. The result
	 * stays RESULT_CANCELED from onCreate.
	 */
	public void onClickOnCancel(View view) {
		final String name = getDeviceNameFromViews();
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onClickOnCancel: name=" + name);
		}

		// check if device has been selected (must not be null, or blank)
		if (name == null || name.length() == 0 || name.equals("null")) {
			new ErrorDialog(SettingsActivity.this, new ch.renrilin.scanner.model.Error(-1,
					getString(R.string.errors_device_not_set))).show();
		} else {
			finish();
		}
	}

	// get name from spinner or from edittext
	private String getDeviceNameFromViews() {
		final EditText editText = (EditText) findViewById(R.id.device);
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.getDeviceNameFromViews: editText=" + editText);
		}

		String name;
		if (editText == null) {
			name = deviceName;
			if (getString(R.string.none).equals(name)) { // the user tried to set the value to 'None'
				name = "";
			}
		} else {
			name = editText.getText().toString();
		}

		return name;
	}

	/**
	 * Runs two checks before anything is written: a non-blank name, then a subcode if the chosen
	 * desk has subcodes. Either failure shows an error and keeps the screen open.
	 */
	public void onClickOnSave(View view) {
		final String name = getDeviceNameFromViews();
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onClickOnSave: name=" + name + " deviceSubcode="
					+ deviceSubcode);
		}

		// check if device has been selected (must not be null, or blank)
		if (name == null || name.length() == 0 || name.equals("null")) {
			new ErrorDialog(SettingsActivity.this, new ch.renrilin.scanner.model.Error(-1,
					getString(R.string.errors_device_not_set))).show();
			return;
		}

		// if device contains subdevices, check a subdevice has been selected
		final String[] subcodes = desks == null ? new String[0] : Desk.getSubcodes(desks, deviceName);
		// An empty, null or literal "null" subcode counts as missing. The check applies only when
		// subcodes exist for deviceName.
		if (subcodes.length > 0 && (deviceSubcode == null || deviceSubcode.length() == 0 || deviceSubcode.equals("null"))) {
			new ErrorDialog(SettingsActivity.this, new ch.renrilin.scanner.model.Error(-1, getString(
					R.string.errors_device_x_not_complete, name))).show();
			return;
		}

		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onClickOnSave: successDelay=" + successDelay
					+ " errorDelay=" + errorDelay);
		}

		// save all values into the preferences
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(PREF_DEVICE, name);
		editor.putString(PREF_DEVICE_SUBCODE, deviceSubcode);
		editor.putBoolean(PREF_PLAY_SUCCESS, ((CheckBox) findViewById(R.id.checkbox_audio_success)).isChecked());
		editor.putBoolean(PREF_PLAY_ERROR, ((CheckBox) findViewById(R.id.checkbox_audio_error)).isChecked());
		editor.putFloat(PREF_SUCCESS_DELAY, successDelay);
		editor.putFloat(PREF_ERROR_DELAY, errorDelay);
		// commit writes synchronously, so the preferences are stored before RESULT_OK is set and
		// the activity finishes.
		editor.commit();

		setResult(RESULT_OK); // changes saved
		finish();
	}

	/**
	 * Skips validation entirely. It resets the sounds and delays to their defaults, clears the
	 * device, subcode and manifestation, zeroes last_action, and deletes the History. It finishes
	 * without setting a result, so RESULT_CANCELED from onCreate stands.
	 */
	public void onClickOnLogout(View view) {
		// clear all data
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putLong("last_action", 0);
		editor.putString(PREF_DEVICE, null);
		editor.putString(PREF_DEVICE_SUBCODE, null);
		editor.putFloat(SettingsActivity.PREF_ERROR_DELAY, ScannerApplication.DEFAULT_DELAY_ERROR);
		editor.putFloat(SettingsActivity.PREF_SUCCESS_DELAY, ScannerApplication.DEFAULT_DELAY_SUCCESS);
		// error and success play sound
		editor.putBoolean(SettingsActivity.PREF_PLAY_SUCCESS, true);
		editor.putBoolean(SettingsActivity.PREF_PLAY_ERROR, true);
		editor.putString("manifestation", null);

		editor.commit();
		History.deleteAll(this);

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ScannerApplication.LOG) {
			Log.d("IDMOBILE", "SettingsActivity.onKeyDown: keyCode=" + keyCode);
		}

		// Applies the same name check as onClickOnCancel. Returning true consumes the key, so the
		// screen stays open while the error shows. With a name set, the superclass handles Back
		// and the activity closes with RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // user clicked on the back key (like a cancel)
			final String name = getDeviceNameFromViews();
			if (ScannerApplication.LOG) {
				Log.d("IDMOBILE", "SettingsActivity.onKeyDown: name=" + name);
			}

			// check if device has been selected (must not be null, or blank)
			if (name == null || name.length() == 0 || name.equals("null")) {
				new ErrorDialog(SettingsActivity.this, new ch.renrilin.scanner.model.Error(-1,
						getString(R.string.errors_device_not_set))).show();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
