/*
 * Records each scan outcome, success or failure, as a row in the history table and exposes those
 * rows for display. Each static insert, count and delete helper opens its own DbOpenHelper
 * connection and closes it before returning, so no database handle is shared between calls.
 * HistoryAdapter reads rows from a cursor supplied by its caller and fills one item view per row.
 * It picks the message text and icon from whichever of the ticket text, error and campaign columns
 * are filled, and tints the icon with the row's stored colour when that colour parses.
 */
package ch.renrilin.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renrilin.scanner.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class History {

	/**
	 * Stores an error row with no colour, so when it is shown its icon falls back to the plain
	 * drawable.
	 */
	public static void insertError(Context context, String code, long time, String errorMessage, Float payed, String ticketText){
		insertError(context, code, time, errorMessage, payed, ticketText, null);
	}
	
	/**
	 * The campaign column is left empty, and a non-empty errorMessage is what marks the row as a
	 * failure when bindView renders it; payed, ticketText and color may be null and are stored as
	 * SQL NULL.
	 */
	public static void insertError(Context context, String code, long time, String errorMessage, Float payed, String ticketText, String color){
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DbOpenHelper.HIS_CODE, code);
		values.put(DbOpenHelper.HIS_TIME, time);
		values.put(DbOpenHelper.HIS_ERROR, errorMessage);
		values.put(DbOpenHelper.HIS_AMOUNT, payed);
		values.put(DbOpenHelper.HIS_TEXT, ticketText);
		values.put(DbOpenHelper.HIS_COLOR, color);
		// insert returns -1 on failure instead of throwing, so a failed write shows only in the
		// debug log.
		long insertedId = db.insert(DbOpenHelper.HISTORY_TABLE_NAME, null, values);
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "History.insertError: insertedId="+insertedId);
		db.close();
	}
	
	/**
	 * Leaves the error column NULL, which makes bindView treat the row as a success.
	 */
	public static void insertScan(Context context, String code, long time, String color, String campaignName, Float payed, String ticketText){
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DbOpenHelper.HIS_CODE, code);
		values.put(DbOpenHelper.HIS_TIME, time);
		values.put(DbOpenHelper.HIS_COLOR, color);
		values.put(DbOpenHelper.HIS_CAMPAIGN, campaignName);
		values.put(DbOpenHelper.HIS_AMOUNT, payed);
		values.put(DbOpenHelper.HIS_TEXT, ticketText);
		long insertedId = db.insert(DbOpenHelper.HISTORY_TABLE_NAME, null, values);
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "History.insertScan: insertedId="+insertedId);
		db.close();
	}

	public static int getCount(Context context) {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Projecting count(*) lets the database do the counting; the single result row holds the
		// total in column 0.
		Cursor cursor = db.query(DbOpenHelper.HISTORY_TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
		int count = 0;
		// If the cursor has no row, the count stays 0.
		if (cursor.moveToFirst()){
			count = cursor.getInt(0);
		}
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "History.getCount: count="+count);
		cursor.close();
		db.close();
		return count;
	}

	public static void deleteAll(Context context) {
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "History.deleteAll");
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(DbOpenHelper.HISTORY_TABLE_NAME, null, null);
		db.close();
	}

	/**
	 * The cursor must include the _id column, which CursorAdapter requires, plus every HIS_ column
	 * that bindView reads.
	 */
	public static class HistoryAdapter extends CursorAdapter{

		public HistoryAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String code = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_CODE));
			long time = cursor.getLong(cursor.getColumnIndex(DbOpenHelper.HIS_TIME));
			String errorMessage = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_ERROR));
			String color = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_COLOR));
			String campaignName = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_CAMPAIGN));
			Float amount = cursor.getFloat(cursor.getColumnIndex(DbOpenHelper.HIS_AMOUNT));
			String ticketText = cursor.getString(cursor.getColumnIndex(DbOpenHelper.HIS_TEXT));
			// Ticket text takes priority over the error and the campaign name; when ticket text is
			// present, the icon still shows error or check depending on whether an error message
			// was stored.
			if (ticketText != null && ticketText.length() != 0){
				((TextView)view.findViewById(R.id.message)).setText(ticketText);
				setImage(context, view, errorMessage != null && errorMessage.length() > 0, color);
			}
			else if (errorMessage != null && errorMessage.length() != 0){
				((TextView)view.findViewById(R.id.message)).setText(errorMessage);
				((ImageView)view.findViewById(R.id.icon)).setBackgroundResource(R.drawable.error_history);
			}
			else {
				((TextView)view.findViewById(R.id.message)).setText(campaignName);
				// Rows with neither ticket text nor an error show the campaign name with a success
				// icon.
				setImage(context, view, false, color);
			}
			((TextView)view.findViewById(R.id.code)).setText(code);
			// Date reads time as milliseconds since the epoch, so callers must store it in that
			// unit; the output uses the device's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			Date date = new Date(time);
			((TextView)view.findViewById(R.id.date)).setText(dateFormat.format(date));
			((TextView)view.findViewById(R.id.time)).setText(timeFormat.format(date));
			// Zero and null amounts both leave the field empty; any other value is formatted by
			// Util.formatPrice.
			if (amount != null && amount != 0f){
				((TextView)view.findViewById(R.id.amount)).setText(Util.formatPrice(amount));
			}
			else {
				((TextView)view.findViewById(R.id.amount)).setText("");
			}
		}

		private void setImage(Context context, View view, boolean isError, String colorString) {
			// The plain drawable is used when no colour is stored or the colour fails to parse;
			// the white variant serves only as the base for tinting.
			int backgroundId = isError ? R.drawable.error : R.drawable.check;
			int backgroundIdWhite = isError ? R.drawable.error_history_white : R.drawable.check_history_white;
			if (colorString == null){
				((ImageView)view.findViewById(R.id.icon)).setBackgroundResource(backgroundId);
			}
			else {
				try {
					// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and known
					// colour names; it throws IllegalArgumentException for anything else, which
					// the catch below handles.
					int color = Color.parseColor(colorString);
					Bitmap icon = BitmapFactory.decodeResource(context.getResources(), backgroundIdWhite);
					@SuppressWarnings("deprecation")
					Drawable background = new BitmapDrawable(icon);
					// MULTIPLY scales each channel of the white icon by the colour, so white
					// pixels take on the stored colour exactly; for example, "#FF0000" turns the
					// white areas red.
					background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					((ImageView)view.findViewById(R.id.icon)).setBackgroundDrawable(background);
				}
				catch (IllegalArgumentException e){
					if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "History.setImage: IllegalArgumentException parsing colorString="+colorString);
					((ImageView)view.findViewById(R.id.icon)).setBackgroundResource(backgroundId);
				}
			}
		}

	}

}
