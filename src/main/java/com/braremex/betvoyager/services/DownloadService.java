/*
 * Runs a bound Android service that downloads gzipped JSON lists of banks and rates from
 * AppSettings.exchangersServer and writes them into the local database through DBAdapter, on a
 * worker thread. Clients bind, reach the service through DownloadRatesBinder, and call
 * refreshData, which picks what to fetch from the last-update times, or forceRefreshRates. Each
 * job downloads with downloadGZFile, checks the status envelope in parseContent, then stores rows
 * in updateDbBanks or updateDbRates. Each stage is sent as a broadcast whose PARAM_TASK extra
 * holds a stage code. The job ends with STATUS_REFRESH_DATA_END.
 */
package com.braremex.betvoyager.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.braremex.betvoyager.AppSettings;
import com.braremex.betvoyager.common.DBAdapter;
import com.braremex.betvoyager.common.ExposedGZIPInputStream;
import com.braremex.betvoyager.model.Exchanger;
import com.braremex.betvoyager.model.Rate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
	
    final String TAG = "DownloadService";
	/**
	 * Set on the caller's thread and cleared at the end of the worker thread; while it is true,
	 * refreshData and forceRefreshRates return at once.
	 */
	private boolean _isRunning = false;
	/**
	 * Status string of the last parsed reply; only parseContent sets it.
	 */
	private String status;
	/**
	 * Message of the last download failure, sent with DOWNLOAD_ERROR; it is null when the
	 * exception carried no message.
	 */
	private String error_msg;
	/**
	 * Replaced by a new DBAdapter at the start of each database write and closed when that write
	 * ends.
	 */
	private DBAdapter db;

	/**
	 * Extra keys read by receivers: PARAM_TASK holds a stage code below, PARAM_PROGRESS and
	 * PARAM_MAXIMUM come with progress stages, and PARAM_MESSAGE comes with the two error codes.
	 */
	public static final String PARAM_TASK                     = "task";
	public static final String PARAM_PROGRESS                 = "progress";
	public static final String PARAM_MAXIMUM                  = "maximum";
	public static final String PARAM_MESSAGE                  = "message";
	/**
	 * Sent once after every refresh job, even when refreshData found nothing old enough to fetch.
	 */
	public static final int STATUS_REFRESH_DATA_END           = 999;
	/**
	 * Each download and each parse runs begin, progress, end: rates use 1 to 7, banks use 9 to 14,
	 * and both share the error codes 4 and 8.
	 */
	public static final int DOWNLOAD_RATES_BEGIN       		  = 1;
	public static final int DOWNLOAD_RATES_PROGRESS    		  = 2;
	public static final int DOWNLOAD_RATES_END         		  = 3;
	public static final int DOWNLOAD_ERROR             		  = 4;
	public static final int PARSE_RATES_BEGIN         		  = 5;
	public static final int PARSE_RATES_PROGRESS      		  = 6;
	public static final int PARSE_RATES_END            		  = 7;
	public static final int PARSE_ERROR                		  = 8;
	public static final int DOWNLOAD_BANKS_BEGIN       		  = 9;
	public static final int DOWNLOAD_BANKS_PROGRESS    		  = 10;
	public static final int DOWNLOAD_BANKS_END         		  = 11;
	public static final int PARSE_BANKS_BEGIN         		  = 12;
	public static final int PARSE_BANKS_PROGRESS      		  = 13;
	public static final int PARSE_BANKS_END            		  = 14;

	public DownloadService() {
		this._isRunning = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	public boolean isRunning() { return _isRunning; }

	DownloadRatesBinder binder = new DownloadRatesBinder();

	/**
	 * Local binder: a client in the same process casts the IBinder from onBind to this type and
	 * calls getService to reach refreshData directly.
	 */
	public class DownloadRatesBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public IBinder onBind(Intent intent) {
		Log.d(TAG, "MyService onBind");
		return binder;
	}

	/**
	 * Both arguments are Unix times in seconds; a value of 0 or less means never updated.
	 */
	public void refreshData(final long lastUpdateBanks, final long lastUpdateRates) {
		Log.d(TAG, "refreshData()" + lastUpdateBanks + "  " + lastUpdateRates);

		if (isRunning()) return;

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				long currentTime = System.currentTimeMillis() / 1000;
				// Example: banks updated 100000 s ago are under the 259200 s limit, so rates are
				// checked; rates updated 700 s ago exceed 600 s and are refreshed, while rates
				// updated 300 s ago are left alone.
				if(lastUpdateBanks > 0) {
					// 3 days
					if((currentTime - lastUpdateBanks) > (3 * 24 * 3600)) refreshBanks();
					else if(lastUpdateRates > 0) {
						// 10 minutes
						if((currentTime - lastUpdateRates) > 10 * 60) refreshRates();
					}
					else refreshRates();
				}
				else refreshBanks();
				// Cleared before the end broadcast, so a receiver that reacts to it can start
				// another refresh.
				_isRunning = false;
				broadcastEndRefreshData();
			}
		});

		// Set before the thread starts, so a request made right after this one is ignored too.
		_isRunning = true;
		th.start();
	}

	/**
	 * Fetches rates only, with no age checks and no bank list.
	 */
	public void forceRefreshRates() {
		if (isRunning()) return;

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				refreshRates();
				_isRunning = false;
				broadcastEndRefreshData();
			}
		});

		// Set before the thread starts, so a request made right after this one is ignored too.
		_isRunning = true;
		th.start();
	}

	/**
	 * On a failed download the listener sees DOWNLOAD_ERROR before DOWNLOAD_BANKS_END, because
	 * downloadGZFile sends the error itself; parse stages are sent only when a body arrived.
	 */
	private void refreshBanks() {

		Log.d(TAG, "refreshBanks()");
		broadcastBeginDownload(DOWNLOAD_BANKS_BEGIN);
		String url = AppSettings.exchangersServer + "rbc_banks_msk";
		String content = downloadGZFile(DOWNLOAD_BANKS_PROGRESS, url);
		broadcastEndDownload(DOWNLOAD_BANKS_END);

		if(content != null) {
			broadcastBeginParse(PARSE_BANKS_BEGIN);
			JSONArray result = parseContent(content);
			Log.d(TAG, String.valueOf(result));
			if(result != null) updateDbBanks(PARSE_BANKS_PROGRESS, result);
			broadcastEndParse(PARSE_BANKS_END);
		}

		// Rates follow even when the bank download or parse failed, so every bank refresh also
		// refreshes rates.
		refreshRates();
	}

	/**
	 * Runs the same steps as refreshBanks with the rates endpoint and codes, and starts no further
	 * step.
	 */
	private void refreshRates() {

		Log.d(TAG, "refreshRates()");
		broadcastBeginDownload(DOWNLOAD_RATES_BEGIN);
		String url = AppSettings.exchangersServer + "rbc_rates_msk";
		String content = downloadGZFile(DOWNLOAD_RATES_PROGRESS, url);
		broadcastEndDownload(DOWNLOAD_RATES_END);

		if(content != null) {
			broadcastBeginParse(PARSE_RATES_BEGIN);
			JSONArray result = parseContent(content);
			Log.d(TAG, String.valueOf(result));
			if(result != null) updateDbRates(PARSE_RATES_PROGRESS, result);
			broadcastEndParse(PARSE_RATES_END);
		}

	}

	/**
	 * Returns the gunzipped body decoded as UTF-8, or null on any failure, after broadcasting
	 * DOWNLOAD_ERROR with the reason.
	 */
	private String downloadGZFile(int progress_action, String url) {

		String content = null;

		InputStream in = null;
		try {

			URL u = new URL(url);

			URLConnection urlconn = u.openConnection();
			urlconn.connect();
			Log.d(TAG, "connection.connect() => true");
			in = urlconn.getInputStream();
			Log.d(TAG, "InputStream stream = connection.getInputStream(); => true");
            Log.d(TAG, "stream: " + in.toString());

			// Decompresses as it is read; a body that is not gzip makes the constructor or the
			// reads throw into the catch below.
			ExposedGZIPInputStream gzis = new ExposedGZIPInputStream(in);

			// Compressed size from the response header, or -1 when the server sends no length.
			int fileLength = urlconn.getContentLength();
			Log.d(TAG, "fileLength = " + fileLength);
			InputStream inn = new BufferedInputStream(gzis);

			// The whole decompressed body is held in memory before decoding, so a multi-byte UTF-8
			// character split across two 4096-byte reads still decodes correctly.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[4096];
			int len;
			Inflater inflater = gzis.inflater();
			while ((len = inn.read(buffer)) != -1) {
                // Counts compressed bytes the inflater has consumed rather than decompressed
                // bytes, so it uses the same unit as fileLength; 8000 of 20000 means about 40%
                // downloaded.
                long total = inflater.getBytesRead();
                broadcastProgressDownload(progress_action, (int) total, fileLength);
                bos.write(buffer, 0, len);
			}
			bos.flush();
			byte[] bytes = bos.toByteArray();

			content = new String(bytes, "UTF-8");
			Log.v(TAG, content);

			inn.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			error_msg = e.getLocalizedMessage();
			Log.e(TAG, error_msg);
			content = null;
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = e.getLocalizedMessage();
			// An empty body makes the gzip reader throw with no message, and Log.e rejects null.
			Log.e(TAG, String.valueOf(error_msg));
			content = null;
		} finally {
			// Closes the connection stream even when the wrapping or reading failed before
			// inn.close ran.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}

		if (content == null) broadcastErrorDownload(DOWNLOAD_ERROR, error_msg);
		return content;
	}

	/**
	 * Expects an object such as {"status":"ok","result":[...]}; any other status, malformed JSON,
	 * or a missing key sends PARSE_ERROR and returns null.
	 */
	private JSONArray parseContent(String content) {

		Log.d(TAG, "parseContent() " + content);

		JSONArray result = null;

		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(content);
			status = jsonObj.getString("status");
			if (status.equals("ok")) result = jsonObj.getJSONArray("result");
			else {
				String message = "Unknown error";
				// isNull is true for a missing key and for JSON null, and both keep the default
				// text.
				if(!jsonObj.isNull("error_message")) message = jsonObj.getString("error_message");
				Log.e(TAG, message);
				broadcastErrorParse(PARSE_ERROR, message);
				result = null;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
			broadcastErrorParse(PARSE_ERROR, e.getLocalizedMessage());
			result = null;
		}

		return result;
	}

	/**
	 * Rows are written one at a time with upsertBank, without the transaction used for rates.
	 */
	private void updateDbBanks(int progress_action, JSONArray  result) {

		final int numRows = result.length();

		try {
			db = new DBAdapter(getApplicationContext());
			db.open();

			// A bad row is reported and skipped, and the loop goes on; progress is the 0-based
			// index, so 50 rows send 0 through 49 with a maximum of 50.
			for (int i = 0; i < numRows; i++) {
				try {
					final JSONObject bankJSONObj = result.getJSONObject(i);
					Exchanger bank = new Exchanger(bankJSONObj);

					db.upsertBank(bank);
				} catch (JSONException e) {
					e.printStackTrace();
					broadcastErrorParse(PARSE_ERROR, e.getLocalizedMessage());
				} finally {
					broadcastProgressParse(progress_action, i, numRows);
				}
			}
		} catch (Error e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			broadcastErrorParse(PARSE_ERROR, e.getLocalizedMessage());
		} finally {
			db.close();
		}
	}

	private void updateDbRates(int progress_action, JSONArray  result) {

		final int numRows = result.length();

		try {
			db = new DBAdapter(getApplicationContext());
			db.open();

			// Runs before beginTransaction, so it is outside the transaction that wraps the
			// inserts.
			db.cleanRate();

			db.beginTransaction();

			for (int i = 0; i < numRows; i++) {
				try {
					final JSONObject rateJSONObj = result.getJSONObject(i);
					Rate rate = new Rate(rateJSONObj);
					db.insertRate(rate);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getLocalizedMessage());
					broadcastErrorParse(PARSE_ERROR, e.getLocalizedMessage());
				} finally {
					broadcastProgressParse(progress_action, i, numRows);
				}
			}

			// Reached only if the loop ends without an Error; JSONExceptions for single rows are
			// caught inside the loop, so a skipped row does not stop the batch from being marked
			// successful.
			db.setTransactionSuccessful();
		} catch (Error e) {
			e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
			broadcastErrorParse(PARSE_ERROR, e.getLocalizedMessage());
		} finally {
			// endTransaction runs before close, on success and on failure alike.
			db.endTransaction();
			db.close();
		}
	}

	private void broadcastBeginDownload(int action) {
		// Every broadcast in this class uses this one action string, and receivers tell stages
		// apart by PARAM_TASK.
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		sendBroadcast(intent);
	}

	private void broadcastBeginParse(int action) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		sendBroadcast(intent);
	}

	private void broadcastEndDownload(int action) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		sendBroadcast(intent);
	}

	private void broadcastEndParse(int action) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		sendBroadcast(intent);
	}

	/**
	 * downloadGZFile passes both values as compressed byte counts, and filesize is -1 when the
	 * length is unknown.
	 */
	private void broadcastProgressDownload(int action, int received, int filesize) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		intent.putExtra(PARAM_PROGRESS, received);
		intent.putExtra(PARAM_MAXIMUM, filesize);
		sendBroadcast(intent);
	}

	private void broadcastProgressParse(int action, int progress, int max) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, action);
		intent.putExtra(PARAM_PROGRESS, progress);
		intent.putExtra(PARAM_MAXIMUM, max);
		sendBroadcast(intent);
	}

	private void broadcastErrorDownload(int action, String msg) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		// The task extra is always DOWNLOAD_ERROR, and msg can be null when the exception had no
		// message.
		intent.putExtra(PARAM_TASK, DOWNLOAD_ERROR);
		intent.putExtra(PARAM_MESSAGE, msg);
		sendBroadcast(intent);
	}

	private void broadcastErrorParse(int action, String msg) {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, PARSE_ERROR);
		intent.putExtra(PARAM_MESSAGE, msg);
		sendBroadcast(intent);
	}

	/**
	 * Last broadcast of every job started by refreshData or forceRefreshRates.
	 */
	private void broadcastEndRefreshData() {
		Intent intent = new Intent("com.braremex.betvoyager.downloadratesservice");
		intent.putExtra(PARAM_TASK, STATUS_REFRESH_DATA_END);
		sendBroadcast(intent);
	}
}
