/*
 * Opens the app's SQLite file and defines its single item table, whose column names are shared as
 * constants with the code that reads and writes rows. Android calls onCreate on first open and
 * onUpgrade when the stored version is below SCHEMA_VERSION.
 */
package com.garvotix.android.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteConnection extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "santorini.sqlite";
	/**
	 * Raising this makes the next open call onUpgrade, which discards every stored row.
	 */
	private static final int SCHEMA_VERSION = 2;
	public static final String ITEM_TABLE = "items";
	//fields
	public static final String EAN   = "ean";
	public static final String NAME = "name";
	public static final String PRICE = "price";
	public static final String CURRENCY = "currency";
	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	public static final String NOTE = "note";

	public SQLiteConnection(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE "+ITEM_TABLE
		+"("+EAN+" TEXT PRIMARY KEY, "+
				  NAME+" TEXT, "+
				  PRICE+" INT, "+
				  CURRENCY+" TEXT, "+
				  TIMESTAMP+" TEXT, "+
				  STATUS+" INT, "+
				  NOTE+" TEXT);";
		db.execSQL(sql);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DATABASE_NAME,
				"Upgrading database, which will destroy all old data");
		// Any version change is handled the same way: drop the table, then rebuild it through
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + ITEM_TABLE);
		onCreate(db);
	}
}
