/*
 * Opens the app's SQLite database and creates its schema. Banks is keyed by _id, while Rates has
 * no key of its own and points to a bank through bank_id.
 */
package com.braremex.betvoyager.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the Banks and Rates tables that DBAdapter reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "betvoyager.db";
	/**
	 * Raising this runs onUpgrade on existing databases. That drops both tables, with every stored
	 * bank and rate, before recreating them empty.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Banks ( _id INTEGER PRIMARY KEY, short_name TEXT, full_name TEXT, license TEXT,"
				+ " phonenumbers TEXT, address TEXT, subway TEXT, addinfo TEXT, latitude NUMBER, longitude NUMBER,"
				+ " work_time TEXT);");
		db.execSQL("CREATE TABLE Rates ( bank_id NUMBER, currencies TEXT, ask NUMBER, bid NUMBER, sum NUMBER,"
				+ " kom TEXT, datetime NUMBER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Banks");
		db.execSQL("DROP TABLE IF EXISTS Rates");
		onCreate(db);
	}
}
