/*
 * Holds one row of the item table in memory and moves it to and from the database. Static methods
 * query or delete by EAN, while save and update write the instance's fields; loadFrom turns the
 * current cursor row into an instance and is shared by getAll and getByBarcode. Every method takes
 * an open SQLiteDatabase from the caller and does not close it.
 */
package com.garvotix.android.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SQLiteItem {
	private String ean;
	private String name;
	/**
	 * Starts at -1, so an item whose price was never set is stored with -1 rather than 0.
	 */
	private int price=-1;
	private String currency;
	private String timestamp;
	private int status;
	private String note;

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getEan() {
		return ean;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPrice() {
		return price;

	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;

	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;

	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;

	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;

	}

	/**
	 * Walks the cursor from the first to the last row, building one item per row; an empty table
	 * yields null, not an empty list.
	 */
	public static ArrayList<SQLiteItem> getAll(SQLiteDatabase db) {

		ArrayList<SQLiteItem> items = new ArrayList<SQLiteItem>();
		Cursor c = db.rawQuery("SELECT * FROM " + SQLiteConnection.ITEM_TABLE, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				items.add(loadFrom(c));
				c.moveToNext();
			}
			c.close();
			return items;
		}
		c.close();
		return null;
	}

	public static void delete(String ean, SQLiteDatabase db) {
		String[] whereArgs = { ean };
		db.delete(SQLiteConnection.ITEM_TABLE, SQLiteConnection.EAN + "=?", whereArgs);
	}
	
	public static void deleteAll(SQLiteDatabase db) {		
		db.execSQL("DELETE FROM " + SQLiteConnection.ITEM_TABLE);
	}

	public long save(SQLiteDatabase db) {		
		ContentValues cv = new ContentValues();
		cv.put(SQLiteConnection.EAN, ean);
		cv.put(SQLiteConnection.NAME, name);
		cv.put(SQLiteConnection.PRICE, price);
		cv.put(SQLiteConnection.CURRENCY, currency);
		cv.put(SQLiteConnection.TIMESTAMP, timestamp);
		cv.put(SQLiteConnection.STATUS, status);
		cv.put(SQLiteConnection.NOTE, note);		
		// EAN is the primary key, so inserting an EAN that is already present fails and insert
		// returns -1 instead of a row ID.
		return db.insert(SQLiteConnection.ITEM_TABLE, SQLiteConnection.EAN, cv);

	}

	public void update(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		// The row is matched on the current ean, so changing ean before calling update targets the
		// new key, not the old row.
		String[] whereArgs = { ean };
		cv.put(SQLiteConnection.EAN, ean);
		cv.put(SQLiteConnection.NAME, name);
		cv.put(SQLiteConnection.PRICE, price);
		cv.put(SQLiteConnection.CURRENCY, currency);
		cv.put(SQLiteConnection.TIMESTAMP, timestamp);
		cv.put(SQLiteConnection.STATUS, status);
		cv.put(SQLiteConnection.NOTE, note);
		db.update(SQLiteConnection.ITEM_TABLE, cv, SQLiteConnection.EAN + "=?", whereArgs);
	}

	public static SQLiteItem getByBarcode(String ean, SQLiteDatabase db) {
		SQLiteItem item = null;
		String[] selectionArgs = { ean };
		Cursor c = db.rawQuery("SELECT * FROM " + SQLiteConnection.ITEM_TABLE + " WHERE "
				+ SQLiteConnection.EAN + "=?", selectionArgs);
		// EAN is unique, so at most one row matches; no match leaves item null.
		if (c.getCount() > 0) {
			c.moveToFirst();
			item = loadFrom(c);
		}
		c.close();
		return item;
	}
	
	public static SQLiteItem loadFrom(Cursor c) {
		// Columns are looked up by name, so their order in the table does not matter; the cursor
		// must already sit on a row.
		SQLiteItem sqlItem = new SQLiteItem();
		sqlItem.setEan(c.getString(c.getColumnIndex(SQLiteConnection.EAN)));
		sqlItem.setTimestamp(c.getString(c.getColumnIndex(SQLiteConnection.TIMESTAMP)));
		sqlItem.setName(c.getString(c.getColumnIndex(SQLiteConnection.NAME)));
		sqlItem.setPrice(c.getInt(c.getColumnIndex(SQLiteConnection.PRICE)));
		sqlItem.setCurrency(c.getString(c.getColumnIndex(SQLiteConnection.CURRENCY)));
		sqlItem.setStatus(c.getInt(c.getColumnIndex(SQLiteConnection.STATUS)));
		sqlItem.setNote(c.getString(c.getColumnIndex(SQLiteConnection.NOTE)));

		return sqlItem;
	}

}
