/*
 * Defines the SQLite schema for the scan history table and lets Android's SQLiteOpenHelper create
 * it on first use, or rebuild it when the stored schema version is older than the current one.
 */
package ch.renrilin.scanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, passing
	 * their stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;

	public static final String DATABASE_NAME = "renrilin";

	public static final String HISTORY_TABLE_NAME = "history";
	public static final String _ID = "_id";
	public static final String HIS_TIME = "his_time";
	public static final String HIS_CODE = "his_code";
	public static final String HIS_COLOR = "his_color";
	public static final String HIS_CAMPAIGN = "his_campaign";
	public static final String HIS_AMOUNT = "his_amount";
	public static final String HIS_TEXT = "his_text";
	public static final String HIS_ERROR = "his_error";

	/**
	 * _id is an autoincrement integer key, as CursorAdapter expects; time and code are the only
	 * non-null columns, so every insert must supply both.
	 */
	public static final String HISTORY_TABLE_CREATE = "CREATE TABLE "+HISTORY_TABLE_NAME+" (" 
			+ _ID + " integer primary key autoincrement,"
			+ HIS_TIME+" integer not null,"
			+ HIS_CODE+" text not null,"
			+ HIS_COLOR+" text,"
			+ HIS_CAMPAIGN+" text,"
			+ HIS_AMOUNT+" float,"
			+ HIS_TEXT+" text,"
			+ HIS_ERROR+" text)";

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(HISTORY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (ScannerApplication.LOG) Log.d(ScannerApplication.TAG, "DbOpenHelper.onUpgrade: oldVersion="+oldVersion+" newVersion="+newVersion);
		// Databases below version 4 are dropped and recreated rather than migrated, so all their
		// history rows are lost; for example, oldVersion 3 comes back as an empty table.
		if (oldVersion < 4){
			db.execSQL("drop table "+HISTORY_TABLE_NAME);
			db.execSQL(HISTORY_TABLE_CREATE);
		}
	}

}
