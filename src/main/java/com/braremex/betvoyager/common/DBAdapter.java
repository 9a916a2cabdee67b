/*
 * Reads and writes the SQLite tables Banks and Rates, and turns their rows into Exchanger and Rate
 * objects. open() must run before any other call, since the query, write and transaction methods
 * use the db handle it sets. Read methods build SQL, run it and map each row through loadBank or
 * loadRate. They then filter the results by GeoUtility.calcDistance from a given point, compared
 * against radius in the same unit. Writes go through upsertBank and upsertRate, which look a row
 * up by its key and then insert or update it.
 */
package com.braremex.betvoyager.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.braremex.betvoyager.model.Exchanger;
import com.braremex.betvoyager.model.Rate;

import java.util.ArrayList;

public class DBAdapter {

	private static final String TAG = "DBAdapter";
	/**
	 * Created lazily by open() and dropped by close(), so a later open() builds a new helper.
	 */
	private DBHelper databaseHelper;
	private Context context;
	private static final String DATABASE_TABLE_RATES = "Rates";
	private static final String DATABASE_TABLE_BANKS = "Banks";

	/**
	 * Rates rows have no id column of their own, so this holds the owning bank's id. upsertRate
	 * and updateRate treat bank_id, currencies and sum together as the row's key.
	 */
	public static final String KEY_RATES_ROWID = "bank_id";
	public static final String KEY_RATES_CURRENCIES = "currencies";
	public static final String KEY_RATES_ASK = "ask";
	public static final String KEY_RATES_BID = "bid";
	public static final String KEY_RATES_SUM = "sum";
	public static final String KEY_RATES_KOM = "kom";
	public static final String KEY_RATES_DATETIME = "datetime";

	/**
	 * loadBank reads the key back under this name, so any query that feeds loadBank must return
	 * _id unaliased.
	 */
	public static final String KEY_BANKS_ROWID = "_id";
	public static final String KEY_BANKS_SHORTNAME = "short_name";
	public static final String KEY_BANKS_FULLNAME = "full_name";
	public static final String KEY_BANKS_LICENSE = "license";
	public static final String KEY_BANKS_PHONENUMBERS = "phonenumbers";
	public static final String KEY_BANKS_ADDRESS = "address";
	public static final String KEY_BANKS_SUBWAY = "subway";
	public static final String KEY_BANKS_ADDINFO = "addinfo";
	public static final String KEY_BANKS_LATITUDE = "latitude";
	public static final String KEY_BANKS_LONGITUDE = "longitude";
	public static final String KEY_BANKS_WORKTIME = "work_time";

	/**
	 * Set by open(). All methods except getBankByBankId use it without a null check, so open() has
	 * to succeed first.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Can be called again because an existing helper is reused. A failure to get the database is
	 * printed rather than thrown, and db is left as it was.
	 */
	public DBAdapter open() throws SQLException {
		if (databaseHelper == null)
			databaseHelper = new DBHelper(context);
		try {
			db = databaseHelper.getWritableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return this;
	}

	public void close() {
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
	}

	/**
	 * The three transaction methods follow the SQLiteDatabase pattern: beginTransaction, the
	 * writes, setTransactionSuccessful, and then endTransaction in every case. endTransaction
	 * commits only if setTransactionSuccessful was called; otherwise it rolls back.
	 */
	public void beginTransaction() {
		this.db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}

	public void endTransaction() {
		this.db.endTransaction();
	}

	/* Rate List by currencies*/
	public ArrayList<Rate> getRateList(String currencies, String limitsAmount,
			double myLat, double myLon, double radius,long time) {
		// Returns one Rate per matching Rates row joined to its bank, with coordinates, address,
		// work time and distance filled in. currencies and limitsAmount must be non-null, and an
		// empty currencies string means all pairs.
		ArrayList<Rate> res = new ArrayList<Rate>();
		// A bid stored as 0 comes back as 9999, while ask passes through unchanged. The aliases
		// match the column names that loadRate reads by name.
		String query = " SELECT c.bank_id as bank_id, b.work_time as work_time,"
				+ " c.currencies as currencies,"
				+ " ask AS ask,"
				+ " CASE bid WHEN 0 THEN 9999 ELSE bid END AS bid,"
				+ " datetime as datetime,"
				+ " c.kom as kom,"
				+ " c.sum as sum,"
				+ " b.latitude as latitude,"
				+ " b.longitude as longitude,"
				+ " b.address as address"
				+ " FROM Rates c "
				+ " INNER JOIN Banks b ON c.bank_id = b._id "
				+ " WHERE 1 ";
		// args stays null when no pair is given, because the query then has no ? placeholder.
		String[] args = null;
		// currencies
		if (!currencies.equals("")) {
			// The base query's WHERE 1 lets this filter and every later one be appended with AND.
			query += " AND c.currencies = ? ";
			args = new String[] { currencies };
		}
		// limitsAmount
		if (limitsAmount.equalsIgnoreCase("до 1000")) {
			query += " AND c.sum <= 1000 ";
		}
		if (limitsAmount.equalsIgnoreCase("от 1000 до 10000")) {
			query += " AND c.sum > 1000 AND c.sum <= 10000";
		}
		if (limitsAmount.equalsIgnoreCase("от 10000")) {
			query += " AND c.sum > 10000 ";
		}


		// add time filter
		query += " AND c.datetime > " + time;


		Log.v(TAG, query);
		Log.v(TAG, "position: "+myLat+" x "+myLon+" r="+radius );

		Cursor c = db.rawQuery(query, args);
		if (c != null) {
			while (c.moveToNext()) {
				Rate rate = loadRate(c);

				double lat = c.getDouble(c.getColumnIndex("latitude"));
				double lon = c.getDouble(c.getColumnIndex("longitude"));
				String address = c.getString(c.getColumnIndex("address"));
				String work_time = c.getString(c.getColumnIndex("work_time"));

				// The distance filter runs in Java after the query, so every joined row is read
				// and rows beyond radius are built and then dropped. For example, radius 1500
				// keeps a bank 1200 away and drops one 1600 away.
				double dist = GeoUtility.calcDistance(myLat, myLon, lat, lon);
				rate.setLatitude(lat);
				rate.setLongitude(lon);
				rate.setAddress(address);
				rate.setWorkTime(work_time);
				if (dist <= radius) {

					rate.setDistance(dist);
					res.add(rate);
				}
			}
		}
		c.close();
		return res;
	}
	
	/* Exchangers list*/
	public ArrayList<Exchanger> getExchangersList(double myLat, double myLon,
			double radius) {
		ArrayList<Exchanger> res = new ArrayList<Exchanger>();
		// Returns only banks that have both USD/RUB and EUR/RUB rows, because the inner joins drop
		// a bank that lacks either pair. For each pair, the bank's highest ask and lowest bid
		// across all its rows are attached through setRates.
		String query = " SELECT b.*, c_usd.ask as usd_ask, c_usd.bid as usd_bid, c_eur.ask as eur_ask, c_eur.bid as eur_bid";
		query += " FROM Banks b ";
		query += " INNER JOIN (SELECT bank_id, max(ask) as ask, min(bid) as bid FROM Rates WHERE currencies = \"USD/RUB\" GROUP BY bank_id) c_usd ON c_usd.bank_id = b._id ";
		query += " INNER JOIN (SELECT bank_id, max(ask) as ask, min(bid) as bid FROM Rates WHERE currencies = \"EUR/RUB\" GROUP BY bank_id) c_eur ON c_eur.bank_id = b._id ";

		Log.v(TAG, query);
		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			while (c.moveToNext()) {
				// b.* supplies every column that loadBank reads by name, and the distance is
				// computed from the loaded bank's own coordinates.
				Exchanger bank = loadBank(c);
				double dist = GeoUtility.calcDistance(myLat, myLon,
						bank.getLatitude(), bank.getLongitude());

				double eur_ask = c.getDouble(c.getColumnIndex("eur_ask"));
				double eur_bid = c.getDouble(c.getColumnIndex("eur_bid"));
				double usd_ask = c.getDouble(c.getColumnIndex("usd_ask"));
				double usd_bid = c.getDouble(c.getColumnIndex("usd_bid"));
				bank.setRates(eur_ask, eur_bid, usd_ask, usd_bid);
				if (dist <= radius) {
					res.add(bank);
				}
			}
		}
		c.close();
		return res;
	}

	/* Get List with negative rates */
	public ArrayList<Rate> getNegativeRateList(double myLat, double myLon,
			String currencies, double radius) {

		// Groups Rates by bank and pair and returns one Rate per group with the highest ask, the
		// lowest bid and the earliest datetime. kom and sum are bare columns, which SQLite fills
		// from one row of the group.
		ArrayList<Rate> res = new ArrayList<Rate>();

		String query = " SELECT c.bank_id as bank_id, c.currencies as currencies,"
				+ " max(ask) AS ask,"
				+ " min(bid) as bid,"
				+ " min(datetime) as datetime,"
				+ " c.kom as kom,"
				+ " c.sum as sum,"
				+ " b.latitude as latitude,"
				+ " b.longitude as longitude FROM Rates c "
				+ " INNER JOIN Banks b ON c.bank_id = b._id ";
		String[] args = null;
		// The WHERE clause is added only for a non-empty pair and must come before GROUP BY, so
		// the grouping is appended afterwards.
		if (!currencies.equals("")) {
			query += " WHERE c.currencies = ? ";
			args = new String[] { currencies };
		}
		query += " GROUP BY bank_id, currencies ";

		Log.d(TAG, query);
		Cursor c = db.rawQuery(query, args);
		if (c != null) {
			while (c.moveToNext()) {
				Rate rate = loadRate(c);

				double lat = c.getDouble(c.getColumnIndex("latitude"));
				double lon = c.getDouble(c.getColumnIndex("longitude"));
				// Unlike getRateList, this sets latitude, longitude and distance only on rates
				// that pass the radius test, and it does not select address or work time.
				double dist = GeoUtility.calcDistance(myLat, myLon, lat, lon);
				if (dist <= radius) {
					rate.setLatitude(lat);
					rate.setLongitude(lon);
					rate.setDistance(dist);
					res.add(rate);
				}
			}
		}
		c.close();
		return res;
	}



	/* Recreate Rates table */
	public void cleanRate() {
		Log.v(TAG, "Clean rate DROP TABLE IF EXISTS " + DATABASE_TABLE_RATES);
		Log.v(TAG,
				"Create table rate  CREATE TABLE "
						+ DATABASE_TABLE_RATES
						+ " ( bank_id NUMBER, currencies TEXT, ask NUMBER, bid NUMBER, sum NUMBER, kom TEXT, datetime NUMBER);");

		// Deletes all rate rows and recreates the table with the columns named by the KEY_RATES_
		// constants; the Banks table is untouched. The log lines above only echo these statements.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RATES);
		db.execSQL(" CREATE TABLE "
				+ DATABASE_TABLE_RATES
				+ " ( bank_id NUMBER, currencies TEXT, ask NUMBER, bid NUMBER, sum NUMBER, kom TEXT, datetime NUMBER);");
	}

	/*
	 * UPSERT METHODS >>
	 */
	public void upsertBank(Exchanger bank) {

		// A lookup by bank id chooses between insert and update, so upsertBank itself never
		// inserts an _id that already exists.
		Exchanger r_bank = getBankByBankId(bank.getBankId());
		if (r_bank == null) {
			insertBank(bank);
		} else {
			updateBank(bank);
		}

	}

	public void upsertRate(Rate rate) {
		// bank_id and sum are concatenated into the SQL, while currencies is bound as a parameter.
		// Whether a row is found decides between insertRate and updateRate. updateRate uses the
		// same triple as its WHERE key, so it rewrites every row that shares it.
		String query = " SELECT *"
				+ " FROM Rates"
				+ " WHERE bank_id = " + rate.getBankId() + " "
				+ "   AND currencies = ? "
				+ "   AND sum = " + String.valueOf(rate.getSum());
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(rate.getCurrencies()) });
		Rate res = null;
		if (c.moveToFirst()) {
			res = loadRate(c);
		}
		c.close();

		if (res == null) {
			Log.v(TAG, "insert rate");
			insertRate(rate);
		} else {
			Log.v(TAG, "update rate");
			updateRate(rate);
		}
	}

	public void insertBank(Exchanger bank) {
		ContentValues values = new ContentValues();

		values.put(KEY_BANKS_ROWID, bank.getBankId());
		values.put(KEY_BANKS_SHORTNAME, bank.getShortName());
		values.put(KEY_BANKS_FULLNAME, bank.getFullName());
		values.put(KEY_BANKS_LICENSE, bank.getLicense());
		values.put(KEY_BANKS_PHONENUMBERS, bank.getPhonenumbers());
		values.put(KEY_BANKS_ADDRESS, bank.getAddress());
		values.put(KEY_BANKS_SUBWAY, bank.getSubway());
		values.put(KEY_BANKS_ADDINFO, bank.getAddinfo());
		values.put(KEY_BANKS_LATITUDE, bank.getLatitude());
		values.put(KEY_BANKS_LONGITUDE, bank.getLongitude());
		values.put(KEY_BANKS_WORKTIME, bank.getWorkTime());

		db.insert(DATABASE_TABLE_BANKS, null, values);

	}

	public void insertRate(Rate rate) {
		ContentValues values = new ContentValues();

		values.put(KEY_RATES_ROWID, rate.getBankId());
		values.put(KEY_RATES_CURRENCIES, rate.getCurrencies());
		values.put(KEY_RATES_ASK, rate.getAsk());
		values.put(KEY_RATES_BID, rate.getBid());
		values.put(KEY_RATES_SUM, rate.getSum());
		values.put(KEY_RATES_KOM, rate.getKom());
		values.put(KEY_RATES_DATETIME, rate.getDatetime());

		db.insert(DATABASE_TABLE_RATES, null, values);

	}

	public void updateBank(Exchanger bank) {
		ContentValues values = new ContentValues();

		// _id is not among the values, so an update keeps the row's key and changes only the
		// descriptive columns and the coordinates.
		values.put(KEY_BANKS_SHORTNAME, bank.getShortName());
		values.put(KEY_BANKS_FULLNAME, bank.getFullName());
		values.put(KEY_BANKS_LICENSE, bank.getLicense());
		values.put(KEY_BANKS_PHONENUMBERS, bank.getPhonenumbers());
		values.put(KEY_BANKS_ADDRESS, bank.getAddress());
		values.put(KEY_BANKS_SUBWAY, bank.getSubway());
		values.put(KEY_BANKS_ADDINFO, bank.getAddinfo());
		values.put(KEY_BANKS_LATITUDE, bank.getLatitude());
		values.put(KEY_BANKS_LONGITUDE, bank.getLongitude());
		values.put(KEY_BANKS_WORKTIME, bank.getWorkTime());
		db.update(DATABASE_TABLE_BANKS, values, "_id=?",
				new String[] { String.valueOf(bank.getBankId()) });
	}

	public void updateRate(Rate rate) {
		ContentValues values = new ContentValues();
		values.put(KEY_RATES_CURRENCIES, rate.getCurrencies());
		values.put(KEY_RATES_ASK, rate.getAsk());
		values.put(KEY_RATES_BID, rate.getBid());
		values.put(KEY_RATES_SUM, rate.getSum());
		values.put(KEY_RATES_KOM, rate.getKom());
		values.put(KEY_RATES_DATETIME, rate.getDatetime());
		// currencies and sum are also in values, but because they are part of the WHERE key they
		// are written back unchanged.
		db.update(DATABASE_TABLE_RATES, values, "bank_id=? AND currencies=? AND sum=?", new String[] { String.valueOf(rate.getBankId()), rate.getCurrencies(), String.valueOf(rate.getSum())});
	}
	
	/*
	 * << END UPSERT METHODS SECTION
	 */

	/* Get Bank By bankId */
	public Exchanger getBankByBankId(long bank_id) {
		// Returns null when no row matches or when db is null; either case sends upsertBank to the
		// insert branch.
		String query = " SELECT * " + " FROM Banks " + " WHERE _id = "
				+ bank_id;

		Log.v(TAG, query);
		Exchanger res = null;
		if (db != null) {
			Cursor c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				res = loadBank(c);
			}

			c.close();
		}
		return res;
	}
	
	/* Get Rate list By bankId */
	public ArrayList<Rate> getRateListByBankId(long bank_id) {
		ArrayList<Rate> res = new ArrayList<Rate>();
		// Returns every rate row of the bank without joining Banks, so coordinates, address and
		// distance are not filled in.
		String query = " SELECT * " 
			+ " FROM Rates c " 
			+ " WHERE bank_id = "
			+ String.valueOf(bank_id);

		Log.d(TAG, query);
		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			while (c.moveToNext()) {
				Rate rate = loadRate(c);
				res.add(rate);

			}
		}
		c.close();
		return res;
	}

	private Exchanger loadBank(Cursor c) {

		// Reads columns by name, so the cursor must carry all eleven Banks columns under their
		// table names.
		long bank_id = c.getLong(c.getColumnIndex("_id"));
		String short_name = c.getString(c.getColumnIndex("short_name"));
		String full_name = c.getString(c.getColumnIndex("full_name"));
		String license = c.getString(c.getColumnIndex("license"));
		String phonenumbers = c.getString(c.getColumnIndex("phonenumbers"));
		String address = c.getString(c.getColumnIndex("address"));
		String subway = c.getString(c.getColumnIndex("subway"));
		String addinfo = c.getString(c.getColumnIndex("addinfo"));
		double latitude = c.getDouble(c.getColumnIndex("latitude"));
		double longitude = c.getDouble(c.getColumnIndex("longitude"));
		String work_time = c.getString(c.getColumnIndex("work_time"));

		Exchanger res = new Exchanger(bank_id, short_name, full_name, license,
				phonenumbers, address, subway, addinfo, latitude, longitude,
				work_time);
		return res;
	}

	private Rate loadRate(Cursor c) {
		// Needs bank_id, currencies, ask, bid, sum, kom and datetime under these names, which is
		// why the list queries alias their columns.
		long bank_id = c.getLong(c.getColumnIndex("bank_id"));
		String currencies = c.getString(c.getColumnIndex("currencies"));
		double ask = c.getDouble(c.getColumnIndex("ask"));
		double bid = c.getDouble(c.getColumnIndex("bid"));
		double sum = c.getDouble(c.getColumnIndex("sum"));
		String kom = c.getString(c.getColumnIndex("kom"));
		long datetime = c.getLong(c.getColumnIndex("datetime"));

		Rate res = new Rate(bank_id, currencies, ask, bid, sum, kom, datetime);
		return res;
	}
	
	public RateStatistics getStatistics(String currencies, long time) {
		// Runs two separate aggregate queries, one for ask and one for bid. Each counts only
		// positive values for the pair after time, so a zero entry cannot pull the minimum down to
		// 0. For example, asks of 90, 0 and 92 give min 90, max 92 and avg 91.
		String queryAsk = " SELECT MAX(CAST(ask as decimal)) as max_ask, MIN(CAST(ask as decimal)) as min_ask, AVG(CAST(ask as decimal)) as avg_ask "
				+ " FROM Rates"
				+ " WHERE cast(ask as decimal) > 0 "
				+ "   AND currencies = ? "
				+ "   AND datetime > " + time;
		String queryBid = " SELECT MAX(CAST(bid as decimal)) as max_bid, MIN(CAST(bid as decimal)) as min_bid, AVG(CAST(bid as decimal)) as avg_bid"
				+ " FROM Rates"
				+ " WHERE cast(bid as decimal) > 0"
				+ " AND currencies = ? "
				+ " AND datetime > " + time;
		// One binding serves both queries, since each has exactly one ? placeholder.
		String[] args = new String[] { String.valueOf(currencies) };
		RateStatistics res = new RateStatistics();
		Cursor c1 = db.rawQuery(queryAsk, args);
		if (c1 != null) {
			// An aggregate query without GROUP BY returns one row even when nothing matches, so
			// moveToFirst succeeds whether or not any rate qualified.
			if(c1.moveToFirst()) {
				res.setMaxAsk(c1.getDouble(c1.getColumnIndex("max_ask")));
				res.setMinAsk(c1.getDouble(c1.getColumnIndex("min_ask")));
				res.setAvgAsk(c1.getDouble(c1.getColumnIndex("avg_ask")));
			}
			c1.close();
		}
		
		Cursor c2 = db.rawQuery(queryBid, args);
		if (c2 != null) {
			if(c2.moveToFirst()) {
				res.setMaxBid(c2.getDouble(c2.getColumnIndex("max_bid")));
				res.setMinBid(c2.getDouble(c2.getColumnIndex("min_bid")));
				res.setAvgBid(c2.getDouble(c2.getColumnIndex("avg_bid")));
			}
			c2.close();
		}
		
		Log.v(TAG, currencies + ">> ask: " + res.getAvgAsk() + " bid: " + res.getAvgBid());

		return res;
	}
}
