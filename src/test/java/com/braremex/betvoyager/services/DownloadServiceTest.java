/*
 * Drives DownloadService through its bound binder against a StubServer that serves gzip-compressed
 * bank and rate feeds, and records every broadcast sent on the service's action. phases runs one
 * refresh, idles until the STATUS_REFRESH_DATA_END broadcast comes last, and gives the task codes
 * seen, leaving out progress and parse errors. messages and last then read extras from the same
 * recorded intents. start must set AppSettings.exchangersServer, put both feeds and register the
 * receiver before the service is set up, so every test begins with two banks and three rates on
 * offer.
 */
package com.braremex.betvoyager.services;

import static com.braremex.betvoyager.common.DBAdapterTest.bankJson;
import static com.braremex.betvoyager.common.DBAdapterTest.rateJson;
import static com.braremex.betvoyager.services.DownloadService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braremex.betvoyager.AppSettings;
import com.braremex.betvoyager.Idle;
import com.braremex.betvoyager.common.DBAdapter;
import com.braremex.betvoyager.model.Rate;
import com.braremex.betvoyager.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * A full refresh handles banks, downloading and then parsing them, before rates, and finishes
	 * with one end status.
	 */
	private static final List<Integer> BANKS_THEN_RATES = Arrays.asList(DOWNLOAD_BANKS_BEGIN, DOWNLOAD_BANKS_END,
			PARSE_BANKS_BEGIN, PARSE_BANKS_END, DOWNLOAD_RATES_BEGIN, DOWNLOAD_RATES_END, PARSE_RATES_BEGIN,
			PARSE_RATES_END, STATUS_REFRESH_DATA_END);
	/**
	 * subList(4, 9) keeps items 4 to 8: DOWNLOAD_RATES_BEGIN through STATUS_REFRESH_DATA_END,
	 * which is a rates-only refresh.
	 */
	private static final List<Integer> RATES = BANKS_THEN_RATES.subList(4, 9);
	/**
	 * Progress broadcasts are dropped by phases, since how many are sent depends on the feed
	 * sizes.
	 */
	private static final List<Integer> PROGRESS = Arrays.asList(DOWNLOAD_BANKS_PROGRESS, PARSE_BANKS_PROGRESS,
			DOWNLOAD_RATES_PROGRESS, PARSE_RATES_PROGRESS);

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> seen = new ArrayList<Intent>();
	private StubServer server;
	private DownloadService service;
	/**
	 * Seconds, not milliseconds; used both as the rates' timestamps and as last-refresh times in
	 * the staleness test.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	@Before
	public void start() throws Exception {
		server = new StubServer();
		AppSettings.exchangersServer = server.url("/");
		server.putGzip("/rbc_banks_msk", feed(bankJson(1, "Near", 55.75, 37.62), bankJson(2, "North", 55.76, 37.62)));
		// Bank 1 gets USD and EUR and bank 2 gets USD, three rates in all.
		server.putGzip("/rbc_rates_msk", feed(rateJson(1, "USD/RUB", 90, 88, 500, now),
				rateJson(1, "EUR/RUB", 100, 98, 500, now), rateJson(2, "USD/RUB", 91, 87, 500, now)));
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				seen.add(intent);
			}
		}, new IntentFilter("com.braremex.betvoyager.downloadratesservice"), Context.RECEIVER_NOT_EXPORTED);
		service = ((DownloadService.DownloadRatesBinder) Robolectric.setupService(DownloadService.class)
				.onBind(null)).getService();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void refreshStoresBanksThenReplacesRatesAndBroadcastsEveryPhase() throws Exception {
		DBAdapter db = new DBAdapter(context).open();
		// A rate for bank 9, which no feed lists, is stored first, so the test can show that a
		// refresh replaces the stored rates rather than adding to them.
		db.insertRate(new Rate(rateJson(9, "USD/RUB", 1, 1, 1, 1)));
		db.close();

		// Zero for both last-refresh times makes banks and rates stale.
		assertEquals(BANKS_THEN_RATES, phases(() -> service.refreshData(0, 0)));

		Intent download = last(DOWNLOAD_RATES_PROGRESS);
		assertTrue(download.getIntExtra(PARAM_PROGRESS, 0) > 0);
		assertTrue(download.getIntExtra(PARAM_MAXIMUM, 0) >= download.getIntExtra(PARAM_PROGRESS, 0));
		// For the three served rates, the last parse progress is 2 against a maximum of 3.
		assertEquals(2, last(PARSE_RATES_PROGRESS).getIntExtra(PARAM_PROGRESS, -1));
		assertEquals(3, last(PARSE_RATES_PROGRESS).getIntExtra(PARAM_MAXIMUM, -1));
		db.open();
		assertEquals("North", db.getBankByBankId(2).getShortName());
		assertEquals(2, db.getRateListByBankId(1).size());
		// The bank 9 rate is gone after the refresh.
		assertEquals(0, db.getRateListByBankId(9).size());
		db.close();
	}

	@Test
	public void refreshDownloadsOnlyWhatIsStale() {
		// The first argument times banks and the second rates. Banks older than 3 days and 60 s
		// are fetched, and the rates follow even though their time is now.
		assertEquals(BANKS_THEN_RATES, phases(() -> service.refreshData(now - 3 * 24 * 3600 - 60, now)));
		assertEquals(RATES, phases(() -> service.refreshData(now - 60, 0)));
		// Rates 11 minutes old are stale, while banks 60 s old are not.
		assertEquals(RATES, phases(() -> service.refreshData(now - 60, now - 11 * 60)));
		// When both are only 60 s old, nothing is downloaded, but the end status is still
		// broadcast.
		assertEquals(Arrays.asList(STATUS_REFRESH_DATA_END), phases(() -> service.refreshData(now - 60, now - 60)));
	}

	@Test
	public void badFeedsAreParseErrorsAndBadEntriesAreSkipped() throws Exception {
		// Without an error_message the error text falls back to "Unknown error", as the assertion
		// below shows.
		server.putGzip("/rbc_banks_msk", "{\"status\":\"error\",\"error_message\":\"Maintenance\"}");
		server.putGzip("/rbc_rates_msk", "{\"status\":\"error\"}");
		phases(() -> service.refreshData(0, 0));
		assertEquals(Arrays.asList("Maintenance", "Unknown error"), messages(PARSE_ERROR));

		// The bank without an address is skipped and reported with a message naming the field,
		// while bank 4 in the same feed is still stored.
		JSONObject noAddress = bankJson(3, "Broken", 55.75, 37.62);
		noAddress.remove("address");
		server.putGzip("/rbc_banks_msk", feed(noAddress, bankJson(4, "Whole", 55.75, 37.62)));
		// A body that is not JSON gives a second parse error, with a message that is not null.
		server.putGzip("/rbc_rates_msk", "not json");
		phases(() -> service.refreshData(0, 0));
		List<String> errors = messages(PARSE_ERROR);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).contains("address"));
		assertNotNull(errors.get(1));
		DBAdapter db = new DBAdapter(context).open();
		assertNull(db.getBankByBankId(3));
		assertEquals("Whole", db.getBankByBankId(4).getShortName());
		db.close();
	}

	@Test
	public void failedDownloadsAreDownloadErrors() {
		// Under "/missing/" every feed path gives a 404, and the refresh still ends after a
		// DOWNLOAD_ERROR.
		AppSettings.exchangersServer = server.url("/missing/");
		assertEquals(Arrays.asList(DOWNLOAD_RATES_BEGIN, DOWNLOAD_ERROR, DOWNLOAD_RATES_END, STATUS_REFRESH_DATA_END),
				phases(() -> service.refreshData(now - 60, 0)));
		assertNotNull(messages(DOWNLOAD_ERROR).get(0));

		// With the server stopped the connection fails, which also yields exactly one
		// DOWNLOAD_ERROR.
		server.stop();
		AppSettings.exchangersServer = server.url("/");
		phases(() -> service.refreshData(now - 60, 0));
		assertEquals(1, messages(DOWNLOAD_ERROR).size());
		assertNotNull(messages(DOWNLOAD_ERROR).get(0));
	}

	@Test
	public void forcedRefreshDownloadsRatesOnceWhileOneRuns() {
		// A second forced refresh while the first is running adds no broadcasts, so one rates
		// sequence is seen.
		assertEquals(RATES, phases(() -> {
			service.forceRefreshRates();
			service.forceRefreshRates();
		}));
	}

	/**
	 * Wraps entries in the {"status":"ok","result":[...]} envelope that the feeds use.
	 */
	private static String feed(JSONObject... entries) throws Exception {
		return new JSONObject().put("status", "ok").put("result", new JSONArray(Arrays.asList(entries))).toString();
	}

	/** Starts a refresh, waits for its end, and gives the phases broadcast, progress left out. */
	private List<Integer> phases(Runnable refresh) {
		// Clearing first keeps the broadcasts of an earlier refresh in the same test out of the
		// result.
		seen.clear();
		refresh.run();
		// Only the last recorded intent is checked, so the wait goes on until the end status
		// arrives after everything else.
		Idle.until(() -> !seen.isEmpty() && task(seen.get(seen.size() - 1)) == STATUS_REFRESH_DATA_END);
		List<Integer> phases = new ArrayList<Integer>();
		for (Intent i : seen) {
			if (!PROGRESS.contains(task(i)) && task(i) != PARSE_ERROR) phases.add(task(i));
		}
		return phases;
	}

	/**
	 * Messages come back in broadcast order, so for a refresh the bank error comes before the rate
	 * error.
	 */
	private List<String> messages(int task) {
		List<String> res = new ArrayList<String>();
		for (Intent i : seen) {
			if (task(i) == task) res.add(i.getStringExtra(PARAM_MESSAGE));
		}
		return res;
	}

	/**
	 * Gives null when no broadcast had that task.
	 */
	private Intent last(int task) {
		Intent res = null;
		for (Intent i : seen) {
			if (task(i) == task) res = i;
		}
		return res;
	}

	private static int task(Intent intent) {
		// -1 when the extra is absent, which matches no task code.
		return intent.getIntExtra(PARAM_TASK, -1);
	}
}
