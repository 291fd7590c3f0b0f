/*
 * Client for the scanner's JSON web API: each public request method packs its parameters, calls
 * the server on a new worker thread through NetworkManager, and reports the result on the thread
 * that made the call. getEncodedParams turns the parameters into one pipe-separated key:value
 * text, encodes it as Base64, and the request sends it as a "d=" string to ENDPOINT. The reply
 * must be a JSON object whose success flag chooses between a content payload, which is turned into
 * model objects, and an error object. Only one request runs at a time: currentThread is set when a
 * request starts and cleared on the caller's Handler just before the callback, and verify and
 * debit also hold currentCode until after their callback returns. Failures become Error objects
 * with code 99 for an unknown host and 0 otherwise, while a ConcurrentRequestException from
 * NetworkManager ends a request with no callback.
 */
package ch.renrilin.scanner;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import ch.renrilin.scanner.model.Desk;
import ch.renrilin.scanner.model.IdeventInfo;
import ch.renrilin.scanner.model.Manifestation;
import ch.renrilin.scanner.model.SearchResult;
import ch.renrilin.scanner.model.Stats;
import ch.renrilin.scanner.model.Ticket;
import ch.renrilin.scanner.util.MdUtil;
import ch.renrilin.scanner.util.NetworkManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Webservice {
	
	private static final int API_LEVEL = 7;
	/**
	 * API_LEVEL appears both in this path and as the "apiv" parameter, so changing it moves both
	 * together. The system property scanner.endpoint, when set, replaces the whole address.
	 */
	private static final String ENDPOINT = System.getProperty("scanner.endpoint", "https://api.service.example/appapi_v" + API_LEVEL + ".php");
	/**
	 * 30 * 1000 = 30000, handed unchanged to getNetworkInputStream by every request.
	 */
	private static final int TIMEOUT = 30 * 1000;
	
	/**
	 * Single-request gate. Each public request method starts only while this is null and sets it
	 * before the worker starts. It is cleared on the handler's thread just before the callback
	 * runs. A call made while a request is pending is dropped with a log line, not queued. When
	 * the worker catches ConcurrentRequestException it posts no callback, only this reset.
	 */
	private Thread currentThread = null;
	/**
	 * Shared by all requests; its getNetworkInputStream makes the call, and its
	 * ConcurrentRequestException makes a request end without any callback.
	 */
	private NetworkManager networkManager = null;
	/**
	 * Code of the verify or debit in progress, set on the caller's thread together with
	 * currentThread. It is cleared only after that request's callback has returned, so a verify or
	 * debit started from inside such a callback is dropped even though currentThread is already
	 * null.
	 */
	private String currentCode = null;
	/**
	 * appVersion and deviceId are sent as v and deviceid in every request; StringBuilder writes a
	 * null value as the text "null".
	 */
	private String appVersion = null;
	private String deviceId = null;
	/**
	 * Id of the request being built, reassigned on worker threads by getEncodedParams or
	 * getDebitParams and read while building that same request's text.
	 */
	private UUID uuid = null;
	/**
	 * Read once when the object is created, so a later change of the default locale is not sent; a
	 * German default gives "de".
	 */
	private String language = Locale.getDefault().getLanguage();
	private String packageName = null;
	
	/**
	 * What onSuccess receives depends on the request: null for resend, a Manifestation for login,
	 * a Ticket for debit and verify, a SearchResult for search, Stats for stats, a List of Desk
	 * for desks and a List of IdeventInfo for idevent. onError receives null as result, except
	 * from verify, which may pass a Ticket.
	 */
	public interface WebserviceCallback {
		public void onSuccess(Object result);
		public void onError(ch.renrilin.scanner.model.Error error, Object result);
	}
	
	/**
	 * Only stores the values; nothing is contacted until a request method runs.
	 */
	public Webservice(NetworkManager networkManager, String appVersion, String deviceId, String packageName) {
		this.networkManager = networkManager;
		this.appVersion = appVersion;
		this.deviceId = deviceId;
		this.packageName = packageName;
	}
	
	/**
	 * Builds "a:<action>|key:value|..." and encodes it as UTF-8 Base64. For action "stats" with
	 * manid 12 the plain text starts "a:stats|manid:12|apiv:7|v:...|os:android|time:...". Caller
	 * keys come first, in HashMap order, which is unspecified. The fixed keys always follow in the
	 * order below. Every call also replaces uuid with a fresh random value, which is sent as "id",
	 * except a debit's: its hash covers the id, so getDebitParams draws it first.
	 */
	private String getEncodedParams(String action, Map<String, String> params) {
		if(!params.containsKey("hash"))uuid = UUID.randomUUID();
		StringBuilder paramsStr = new StringBuilder();
		paramsStr.append("a:").append(action);
		// Keys and values are appended as they are, without escaping, so each value goes into the
		// text verbatim.
		for(String key : params.keySet()) {
			paramsStr.append("|").append(key).append(":").append(params.get(key));
		}
		paramsStr.append("|").append("apiv").append(":").append(String.valueOf(API_LEVEL));
		paramsStr.append("|").append("v").append(":").append(appVersion);
		paramsStr.append("|").append("os").append(":").append("android");
		// Milliseconds since the epoch at encoding time, which happens on the worker thread, not
		// at the moment the public method was called.
		paramsStr.append("|").append("time").append(":").append(System.currentTimeMillis());
		paramsStr.append("|").append("id").append(":").append(uuid);
		paramsStr.append("|").append("deviceid").append(":").append(deviceId);
		paramsStr.append("|").append("lang").append(":").append(language);
		paramsStr.append("|").append("app").append(":").append(packageName);
		// parameters holding a password are not logged
		if(ScannerApplication.LOG && !params.containsKey("pass"))Log.d("TICKETSCANNER", "Webservice.getEncodedParams: str=" + paramsStr);
		String data = null;
		try {
			// NO_WRAP keeps the Base64 output on a single line, so the "d=" value carries no line
			// breaks.
			data = Base64.encodeToString(paramsStr.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch(UnsupportedEncodingException e) {
			if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.getEncodedParams: UnsupportedEncodingException", e);
		}
		return data;
	}
	
	/**
	 * Public so the request text can be built without sending it; each call draws a new id and
	 * time, so repeated calls give different strings.
	 */
	public String getResendParams(String code, int manifestationId, String phone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("manid", String.valueOf(manifestationId));
		params.put("phone", phone);
		String data = "d=" + getEncodedParams("resend", params);
		if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.getResendUrl: data=" + data);
		return data;
	}
	
	/**
	 * Runs only when no request is pending. The Handler made here binds the callback to the
	 * calling thread, which must have a Looper, since new Handler() throws without one. On success
	 * onSuccess gets null; on failure onError gets the Error and null.
	 */
	public void resend(final String code, final int manifestationId, final String phone, final WebserviceCallback callback) {
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					// Encoding happens on the worker, so the time and id reflect when the thread
					// ran.
					String data = getResendParams(code, manifestationId, phone);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					try {
						// The blocking network call stays on this worker thread, away from the
						// caller's thread.
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, data, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						// getBoolean throws JSONException when success is missing or cannot be
						// read as a boolean, which the catch below turns into an Error with code
						// 0.
						boolean success = json.getBoolean("success");
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.resend: success=" + success);
						if(!success) {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.resend: error=" + error);
						}
					} catch(UnknownHostException e) {
						// UnknownHostException is an IOException, so it must be caught before the
						// IOException branch; only this case gets code 99, which tells a failed
						// name lookup apart from other I/O errors with code 0.
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.resend: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.resend: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.resend: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.resend: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					// A request that finishes, with success or error, reports exactly once. A
					// request ended by ConcurrentRequestException reports nothing and only opens
					// the gate again.
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						handler.post(new Runnable() {
							public void run() {
								// Runs on the caller's thread. currentThread is cleared before the
								// callback, so the callback itself may start the next request.
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(null);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.resend: doing nothing cause currentThread is not null");
		}
	}
	
	public String getLoginParams(String user, String pass) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", user);
		params.put("pass", pass);
		String data = "d=" + getEncodedParams("login", params);
		if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.getLoginUrl");
		return data;
	}
	
	/**
	 * On success the result is the Manifestation read from content.manifestation; on failure
	 * onError gets the Error and null.
	 */
	public void login(final String user, final String pass, final WebserviceCallback callback) {
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					// The map holds pass, so getEncodedParams writes no debug log for this
					// request's text.
					String data = getLoginParams(user, pass);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					Manifestation manifestation = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, data, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						boolean success = json.getBoolean("success");
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.login: success=" + success);
						if(success) {
							// A success reply without content or manifestation throws
							// JSONException and is reported as an error with code 0, not as
							// success.
							manifestation = Manifestation.fromJson(json.getJSONObject("content").getJSONObject("manifestation"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.login: manifestation=" + manifestation);
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.login: error=" + error);
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.login: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.login: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.login: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.login: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final Object finalManifestation = manifestation;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalManifestation);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.login: doing nothing cause currentThread is not null");
		}
	}
	
	/**
	 * The hash is md5 of the id's text followed by the code: with id U and code ABC it is md5 of U
	 * followed by ABC. getEncodedParams then sends that same U as id, because the map holds a hash
	 * key.
	 */
	public String getDebitParams(String code, Desk device, int manifestationId, float amount) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("device", device.getCode());
		// subDevice is sent only when the desk has a subcode; otherwise the key is absent.
		if(device.hasSubcode())params.put("subDevice", device.getSubcode());
		params.put("manid", String.valueOf(manifestationId));
		// String.valueOf of a float: 12.5f is sent as 12.5 and 10f as 10.0.
		params.put("amount", String.valueOf(amount));
		// Must come before the hash line, which reads it.
		uuid = UUID.randomUUID();
		params.put("hash", MdUtil.md5(uuid + code));
		String data = "d=" + getEncodedParams("debit", params);
		return data;
	}
	
	/**
	 * Gated by both currentThread and currentCode; currentCode is set on the caller's thread
	 * before the worker starts. On success onSuccess gets the Ticket from content; on any error
	 * onError gets the Error and null.
	 */
	public void debit(final String code, final Desk device, final int manifestationId, final float amount, final WebserviceCallback callback) {
		if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: currentThread=" + currentThread + " currentCode=" + currentCode);
		if(currentThread == null && currentCode == null) {
			currentCode = code;
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					String query = getDebitParams(code, device, manifestationId, amount);
					if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: data=" + query);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					Ticket ticket = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, query, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.debit: result=" + json);
						boolean success = json.getBoolean("success");
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.debit: success=" + success);
						if(success) {
							// Ticket.fromJson is the call here that can throw ParseException,
							// caught below with code 0.
							ticket = Ticket.fromJson(json.getJSONObject("content"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.debit: ticket=" + ticket);
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.debit: error=" + error);
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.debit: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.debit: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.debit: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(ParseException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.debit: ParseException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.debit: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final Object finalTicket = ticket;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalTicket);
								} else {
									callback.onError(finalError, null);
								}
								// Only now may the next verify or debit start.
								currentCode = null;
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.debit: doing nothing cause currentThread is not null");
		}
	}
	
	public String getVerifyParams(String code, Desk device, int manifestationId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("device", device.getCode());
		if(device.hasSubcode())params.put("subDevice", device.getSubcode());
		params.put("manid", String.valueOf(manifestationId));
		String data = "d=" + getEncodedParams("verify", params);
		return data;
	}
	
	/**
	 * Same gate and flow as debit, but with no amount and no hash, so getEncodedParams draws the
	 * id itself. On an error reply that carries content, onError also receives that Ticket.
	 */
	public void verify(final String code, final Desk device, final int manifestationId, final WebserviceCallback callback) {
		if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: currentThread=" + currentThread + " currentCode=" + currentCode);
		if(currentThread == null && currentCode == null) {
			currentCode = code;
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					String query = getVerifyParams(code, device, manifestationId);
					if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: data=" + query);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					Ticket ticket = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, query, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: result=" + json);
						boolean success = json.getBoolean("success");
						if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: success=" + success);
						if(success) {
							ticket = Ticket.fromJson(json.getJSONObject("content"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: ticket=" + ticket);
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
							if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: error=" + error);
							// a rejected ticket may still come with its details
							if(json.has("content"))ticket = Ticket.fromJson(json.getJSONObject("content"));
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.verify: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.verify: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.verify: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(ParseException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.verify: ParseException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.verify: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final Object finalTicket = ticket;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalTicket);
								} else {
									// Unlike the other requests, an error passes the ticket along,
									// which is null when the reply had no content or the request
									// failed before parsing it.
									callback.onError(finalError, finalTicket);
								}
								currentCode = null;
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: doing nothing cause currentThread is not null");
		}
	}
	
	public String getSearchParams(String query, int type, int manifestationId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", query);
		// type is sent as its decimal text, for example 2 becomes "2".
		params.put("type", String.valueOf(type));
		params.put("manid", String.valueOf(manifestationId));
		String data = "d=" + getEncodedParams("search", params);
		return data;
	}
	
	/**
	 * On success onSuccess gets the SearchResult built from content; on failure onError gets the
	 * Error and null.
	 */
	public void search(final String query, final int type, final int manifestationId, final WebserviceCallback callback) {
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					String data = getSearchParams(query, type, manifestationId);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					SearchResult result = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, data, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						boolean success = json.getBoolean("success");
						if(success) {
							result = SearchResult.fromJson(json.getJSONObject("content"));
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.search: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.search: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.search: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(ParseException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.search: ParseException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.search: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final SearchResult finalResult = result;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalResult);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: doing nothing cause currentThread is not null");
		}
	}
	

	public String getStatsParams(int manifestationId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("manid", String.valueOf(manifestationId));
		String data = "d=" + getEncodedParams("stats", params);
		return data;
	}
	
	/**
	 * On success onSuccess gets the Stats built from content; on failure onError gets the Error
	 * and null.
	 */
	public void stats(final int manifestationId, final WebserviceCallback callback) {
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					String data = getStatsParams(manifestationId);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					Stats stats = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, data, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						boolean success = json.getBoolean("success");
						if(success) {
							stats = Stats.fromJson(json.getJSONObject("content"));
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.stats: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.stats: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.stats: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.stats: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final Stats finalStats = stats;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalStats);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.verify: doing nothing cause currentThread is not null");
		}
	}
	
	public String getDesksParams(int manifestationId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("manid", String.valueOf(manifestationId));
		String data = "d=" + getEncodedParams("desks", params);
		return data;
	}
	
	/**
	 * On success onSuccess gets a list that is empty, not null, when content is missing or not an
	 * array.
	 */
	public void desks(final int manifestationId, final WebserviceCallback callback) {
		if(ScannerApplication.LOG)Log.i("TICKETSCANNER", "Webservice.desks: manifestationId=" + manifestationId);
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					String query = getDesksParams(manifestationId);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					List<Desk> desks = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, query, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						boolean success = json.getBoolean("success");
						if(success) {
							// optJSONArray returns null instead of throwing when content is absent
							// or not an array, so that case yields an empty list.
							JSONArray desksJson = json.optJSONArray("content");
							desks = new ArrayList<Desk>();
							if(desksJson != null) {
								for(int i=0; i<desksJson.length(); i++) {
									Desk desk = Desk.fromJson(desksJson.getJSONObject(i));
									// Duplicates are skipped through List.contains, that is
									// Desk.equals: the entries A, B, A give [A, B], in first-seen
									// order. Each check scans the list, so n desks cost up to
									// n*(n-1)/2 comparisons.
									if(!desks.contains(desk))desks.add(desk);
								}
							}
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.desks: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.desks: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.desks: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.desks: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final List<Desk> finalDesks = desks;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalDesks);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.desks: doing nothing cause currentThread is not null");
		}
	}
	
	/**
	 * Builds its parameters inline on the worker thread, with no public get...Params method. On
	 * success onSuccess gets the IdeventInfo entries in reply order, duplicates kept, or an empty
	 * list when content is missing or not an array.
	 */
	public void idevent(final int manifestationId, final Desk device, final WebserviceCallback callback) {
		if(currentThread == null) {
			final Handler handler = new Handler();
			currentThread = new Thread(new Runnable() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("manid", String.valueOf(manifestationId));
					params.put("device", device.getCode());
					// subDevice is sent only when the desk has a subcode, as in verify and debit.
					if(device.hasSubcode())params.put("subDevice", device.getSubcode());
					String query = "d=" + getEncodedParams("idevent", params);
					ch.renrilin.scanner.model.Error error = null;
					boolean interrupted = false;
					InputStream inputStream = null;
					List<IdeventInfo> ideventInfos = null;
					try {
						inputStream = networkManager.getNetworkInputStream(ENDPOINT, query, TIMEOUT);
						JSONObject json = new JSONObject(getString(inputStream));
						boolean success = json.getBoolean("success");
						if(success) {
							JSONArray ideventsJson = json.optJSONArray("content");
							ideventInfos = new ArrayList<IdeventInfo>();
							if(ideventsJson != null) {
								for(int i=0; i<ideventsJson.length(); i++) {
									ideventInfos.add(IdeventInfo.fromJson(ideventsJson.getJSONObject(i)));
								}
							}
						} else {
							error = ch.renrilin.scanner.model.Error.fromJson(json.getJSONObject("error"));
						}
					} catch(UnknownHostException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.idevent: UnknownHostException", e);
						error = new ch.renrilin.scanner.model.Error(99, e.getMessage());
					} catch(IOException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.idevent: IOException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch (JSONException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.idevent: JSONException", e);
						error = new ch.renrilin.scanner.model.Error(0, e.getMessage());
					} catch(NetworkManager.ConcurrentRequestException e) {
						if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.idevent: ConcurrentRequestException", e);
						interrupted = true;
						clearGate(handler);
					}
					if(!interrupted) {
						final ch.renrilin.scanner.model.Error finalError = error;
						final List<IdeventInfo> finalInfos = ideventInfos;
						handler.post(new Runnable() {
							public void run() {
								currentThread = null;
								if(finalError == null) {
									callback.onSuccess(finalInfos);
								} else {
									callback.onError(finalError, null);
								}
							}
						});
					}
				}
			});
			currentThread.start();
		} else {
			if(ScannerApplication.LOG)Log.d("TICKETSCANNER", "Webservice.idevent: doing nothing cause currentThread is not null");
		}
	}
	
	/**
	 * Opens the single-request gate again, on the handler's thread, for a request that reports
	 * nothing.
	 */
	private void clearGate(Handler handler) {
		// Posting keeps writes to the gate fields on the handler's thread, where the request
		// methods also set them. It clears currentCode too, so an interrupted verify or debit no
		// longer blocks the next one.
		handler.post(new Runnable() {
			public void run() {
				currentThread = null;
				currentCode = null;
			}
		});
	}
	
	/**
	 * Joins the lines without their line breaks, which JSON parsing does not need. Decodes with
	 * the platform default charset. A read that fails partway throws its IOException, which the
	 * request reports as an error.
	 */
	private String getString(InputStream inputStream) throws IOException {
		String resultData = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// readLine drops \n, \r or \r\n, so a body of a, CRLF, b becomes "ab".
			while((line = reader.readLine()) != null) {
				builder.append(line);
			}
			// Closed only after the whole body has been read; the caller parses the returned text.
			inputStream.close();
			resultData = builder.toString();
		} catch(IOException e) {
			if(ScannerApplication.LOG)Log.e("TICKETSCANNER", "Webservice.getString: IOException", e);
			// Rethrown after logging so the request's IOException branch reports it with code 0.
			throw e;
		}
		return resultData;
	}

}
