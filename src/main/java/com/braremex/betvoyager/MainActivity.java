/*
 * Runs the launcher screen. onCreate registers a receiver for DownloadService's broadcasts, binds
 * the service and starts a GetRatesCBR request, whose EUR and USD come back through the listener
 * methods into the cbr text. Once bound, the service refreshes with the last banks and rates parse
 * times kept in the activity's preferences. Its broadcasts move the progress bar, fill the error
 * text, store a new time when a parse ends, and rebuild the exchangers list when the whole refresh
 * ends.
 */
package com.braremex.betvoyager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braremex.betvoyager.common.DBAdapter;
import com.braremex.betvoyager.common.Subway;
import com.braremex.betvoyager.common.SubwayList;
import com.braremex.betvoyager.handlers.GetRatesCBR;
import com.braremex.betvoyager.model.Exchanger;
import com.braremex.betvoyager.services.DownloadService;

import java.util.ArrayList;

/**
 * The launcher: binds DownloadService and refreshes the data, shows the refresh's progress and
 * errors, the central bank's EUR and USD, and the exchangers of the city.
 */
public class MainActivity extends Activity implements GetRatesCBR.GetRatesCBRListener {

	/**
	 * These keys hold the times, in seconds, when the last banks parse and the last rates parse
	 * ended. MainActivityTest reads them by these literal names.
	 */
	private static final String PREF_LAST_UPDATE_BANKS = "last_update_banks";
	private static final String PREF_LAST_UPDATE_RATES = "last_update_rates";
	/** Metres around the city centre that the exchangers list covers. */
	private static final double CITY_RADIUS = 30000;

	private ProgressBar progress;
	private TextView error;
	private TextView cbr;
	private ListView exchangers;
	private SharedPreferences prefs;

	/**
	 * One broadcast may carry progress, a message and a task code together, so every check runs on
	 * its own rather than as an else-chain.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int task = intent.getIntExtra(DownloadService.PARAM_TASK, 0);
			long now = System.currentTimeMillis() / 1000;
			// The range is set before the position, and only when a maximum is present; a missing
			// progress value resets the position to 0.
			if (intent.hasExtra(DownloadService.PARAM_MAXIMUM)) {
				progress.setMax(intent.getIntExtra(DownloadService.PARAM_MAXIMUM, 0));
				progress.setProgress(intent.getIntExtra(DownloadService.PARAM_PROGRESS, 0));
			}
			if (intent.hasExtra(DownloadService.PARAM_MESSAGE))
				error.setText(intent.getStringExtra(DownloadService.PARAM_MESSAGE));
			if (task == DownloadService.PARSE_BANKS_END)
				prefs.edit().putLong(PREF_LAST_UPDATE_BANKS, now).apply();
			if (task == DownloadService.PARSE_RATES_END)
				prefs.edit().putLong(PREF_LAST_UPDATE_RATES, now).apply();
			if (task == DownloadService.STATUS_REFRESH_DATA_END)
				showExchangers();
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((DownloadService.DownloadRatesBinder) binder).getService().refreshData(
					prefs.getLong(PREF_LAST_UPDATE_BANKS, 0), prefs.getLong(PREF_LAST_UPDATE_RATES, 0));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progress = findViewById(R.id.main_progress);
		error = findViewById(R.id.main_error);
		cbr = findViewById(R.id.main_cbr);
		exchangers = findViewById(R.id.main_exchangers);
		prefs = getPreferences(MODE_PRIVATE);

		IntentFilter filter = new IntentFilter("com.braremex.betvoyager.downloadratesservice");
		// From Tiramisu on, the not-exported flag keeps the receiver to the app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
		// The refresh starts only once the service connects, and the bank rates request runs
		// meanwhile.
		bindService(new Intent(this, DownloadService.class), connection, BIND_AUTO_CREATE);
		new GetRatesCBR(this).getRates();
	}

	@Override
	protected void onDestroy() {
		// Unbinding and unregistering undo what onCreate set up. MainActivityTest checks that no
		// receiver is left after destroy.
		unbindService(connection);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showExchangers() {
		// Entry 0 of the Moscow list carries the city-centre coordinates, as SubwayListTest shows.
		Subway centre = new SubwayList(this, AppSettings.GeographicDistribution.Moscow).get(0);
		DBAdapter db = new DBAdapter(this).open();
		ArrayList<String> rows = new ArrayList<String>();
		for (Exchanger e : db.getExchangersList(centre.getLatitude(), centre.getLongitude(), CITY_RADIUS)) {
			rows.add(getString(R.string.exchanger_row, e.getShortName(), e.getUsdAsk(), e.getUsdBid(),
					e.getEurAsk(), e.getEurBid()));
		}
		db.close();
		// A new adapter replaces the old one at each refresh end.
		exchangers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onBeginGetRatesCBR() {
	}

	@Override
	public void onErrorGetRatesCBR(String message) {
		error.setText(message);
	}

	@Override
	public void onCompleteGetRatesCBR(double rateEUR, double rateUSD) {
		cbr.setText(getString(R.string.cbr_rates, rateEUR, rateUSD));
	}
}
