/*
 * Tests DBAdapter on a fresh database holding three banks on one meridian around the centre, with
 * each test adding its own rates. The queries take a pair, a place and a radius in metres. The
 * tests pin down how pairs, amount bands, times, radius edges and best rates select rows, and how
 * upserts replace rows.
 */
package com.braremex.betvoyager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braremex.betvoyager.model.Exchanger;
import com.braremex.betvoyager.model.Rate;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	// The city centre, bank 1 stands on it, bank 2 some 700 m north, bank 3 some 5 km north.
	private static final double LAT = 55.753665, LON = 37.619883;
	private DBAdapter db;

	@Before
	public void open() throws Exception {
		db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.upsertBank(bank(1, "Near", LAT, LON));
		db.upsertBank(bank(2, "North", 55.76, LON));
		db.upsertBank(bank(3, "Far", 55.80, LON));
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void rateListFiltersByPairAmountBandAndTime() throws Exception {
		// Three USD rows sit at time 100 with amounts 500, 5000 and 50000, one USD row of 500 sits
		// at time 50, and one EUR row of 1000 sits at time 100.
		rate(1, "USD/RUB", 90, 88, 500, 100);
		rate(1, "USD/RUB", 91, 87, 5000, 100);
		rate(1, "USD/RUB", 92, 86, 50000, 100);
		rate(1, "USD/RUB", 93, 85, 500, 50);
		rate(1, "EUR/RUB", 100, 0, 1000, 100);

		// An empty pair means every pair, and an unknown band string means no band. Since 60 drops
		// the time-50 row, which leaves 4 rows; USD alone leaves 3, and since 0 keeps all 4 USD
		// rows.
		assertEquals(4, db.getRateList("", "any", LAT, LON, 1000, 60).size());
		assertEquals(3, db.getRateList("USD/RUB", "", LAT, LON, 1000, 60).size());
		assertEquals(4, db.getRateList("USD/RUB", "", LAT, LON, 1000, 0).size());
		// Each band string picks one row: the 500 row, the 5000 row or the 50000 row. The EUR row
		// at 1000 falls outside the middle band.
		assertEquals(90, only(db.getRateList("USD/RUB", "ДО 1000", LAT, LON, 1000, 60)).getAsk(), 0);
		assertEquals(91, only(db.getRateList("", "от 1000 до 10000", LAT, LON, 1000, 60)).getAsk(), 0);
		assertEquals(92, only(db.getRateList("", "от 10000", LAT, LON, 1000, 60)).getAsk(), 0);
		// A stored zero bid comes back as 9999.
		assertEquals(9999, only(db.getRateList("EUR/RUB", "", LAT, LON, 1000, 60)).getBid(), 0);
	}

	@Test
	public void rateListKeepsTheRadiusBoundaryAndCarriesTheBanksPlace() throws Exception {
		rate(1, "USD/RUB", 90, 88, 500, 100);
		rate(2, "USD/RUB", 91, 87, 500, 100);
		double toNorth = GeoUtility.calcDistance(LAT, LON, 55.76, LON);

		// One metre short of bank 2 leaves it out, while the exact distance takes it in. This
		// radius is therefore inclusive, unlike the one in findExchangersInArea.
		assertEquals(1, only(db.getRateList("", "", LAT, LON, toNorth - 1, 0)).getBankId());
		ArrayList<Rate> both = db.getRateList("", "", LAT, LON, toNorth, 0);
		assertEquals(2, both.size());
		Rate north = both.get(0).getBankId() == 2 ? both.get(0) : both.get(1);
		assertEquals(55.76, north.getLatitude(), 0);
		assertEquals(LON, north.getLongitude(), 0);
		// The address and work time come from the bank row that bankJson built, and the distance
		// equals calcDistance exactly.
		assertEquals("North street", north.getAddress());
		assertEquals("9-21", north.getWorkTime());
		assertEquals(toNorth, north.getDistance(), 0);
	}

	@Test
	public void exchangersNeedBothPairsAndGetTheirBestRatesWithinTheRadius() throws Exception {
		rate(1, "USD/RUB", 90, 88, 500, 100);
		rate(1, "USD/RUB", 92, 89, 5000, 100);
		rate(1, "EUR/RUB", 100, 98, 500, 100);
		rate(1, "EUR/RUB", 101, 97, 5000, 100);
		rate(2, "USD/RUB", 90, 88, 500, 100);
		rate(3, "USD/RUB", 90, 88, 500, 100);
		rate(3, "EUR/RUB", 100, 98, 500, 100);

		// Bank 2 lacks EUR and is left out, and bank 3 lies beyond 1000 m. EUR asks 100 and 101
		// give 101, and bids 98 and 97 give 97.
		Exchanger near = only(db.getExchangersList(LAT, LON, 1000));
		assertEquals(1, near.getBankId());
		assertEquals("Near", near.getShortName());
		assertEquals(92, near.getUsdAsk(), 0);
		assertEquals(88, near.getUsdBid(), 0);
		assertEquals(101, near.getEurAsk(), 0);
		assertEquals(97, near.getEurBid(), 0);
		// Widening the radius to 10000 m adds bank 3, but still not bank 2.
		assertEquals(2, db.getExchangersList(LAT, LON, 10000).size());
	}

	@Test
	public void negativeRatesGiveOneRowPerBankAndPair() throws Exception {
		rate(1, "USD/RUB", 90, 88, 500, 200);
		rate(1, "USD/RUB", 92, 89, 5000, 100);
		rate(1, "EUR/RUB", 100, 98, 500, 100);
		rate(3, "USD/RUB", 95, 80, 500, 100);

		// Bank 1's two USD rows fold into one row: ask 92 is the larger ask, bid 88 the smaller
		// bid, and the expected time is 100.
		Rate usd = only(db.getNegativeRateList(LAT, LON, "USD/RUB", 1000));
		assertEquals(92, usd.getAsk(), 0);
		assertEquals(88, usd.getBid(), 0);
		assertEquals(100, usd.getDatetime());
		// An empty pair gives one row per bank and pair. Within 1000 m that is bank 1's USD and
		// EUR rows; within 10000 m bank 3's USD row is added.
		assertEquals(2, db.getNegativeRateList(LAT, LON, "", 1000).size());
		assertEquals(3, db.getNegativeRateList(LAT, LON, "", 10000).size());
	}

	@Test
	public void statisticsOfAPairSinceATimeLeaveOutEmptyValues() throws Exception {
		rate(1, "USD/RUB", 0, 86, 500, 100);
		rate(1, "USD/RUB", 90, -1, 1000, 100);
		rate(2, "USD/RUB", 92, 88, 500, 100);
		rate(2, "USD/RUB", 99, 70, 500, 10);
		rate(3, "EUR/RUB", 200, 1, 500, 100);

		// Since 50 drops the time-10 row, and the pair drops the EUR row. Asks leave out 0, so 90
		// and 92 give max 92, min 90 and mean 91. Bids leave out -1, so 86 and 88 give max 88, min
		// 86 and mean 87.
		RateStatistics s = db.getStatistics("USD/RUB", 50);
		assertEquals(92, s.getMaxAsk(), 0);
		assertEquals(90, s.getMinAsk(), 0);
		assertEquals(91, s.getAvgAsk(), 1e-9);
		assertEquals(88, s.getMaxBid(), 0);
		assertEquals(86, s.getMinBid(), 0);
		assertEquals(87, s.getAvgBid(), 1e-9);
	}

	@Test
	public void bankAndRatesByIdWithUpsertsAndClean() throws Exception {
		// An unknown id gives null, and upsertBank with an existing id replaces that bank's row.
		assertNull(db.getBankByBankId(99));
		db.upsertBank(bank(1, "Renamed", LAT, LON));
		assertEquals("Renamed", db.getBankByBankId(1).getShortName());
		assertEquals("North", db.getBankByBankId(2).getShortName());

		// The second call matches the first in bank, pair and amount, so it replaces it. A
		// different amount, pair or bank adds a new row, so bank 1 ends with 3 rates, and the test
		// expects the updated row first.
		db.upsertRate(new Rate(rateJson(1, "USD/RUB", 90, 88, 500, 100)));
		db.upsertRate(new Rate(rateJson(1, "USD/RUB", 91, 87, 500, 200)));
		db.upsertRate(new Rate(rateJson(1, "USD/RUB", 92, 86, 1000, 200)));
		db.upsertRate(new Rate(rateJson(1, "EUR/RUB", 100, 98, 500, 200)));
		db.upsertRate(new Rate(rateJson(2, "USD/RUB", 93, 85, 500, 200)));
		ArrayList<Rate> rates = db.getRateListByBankId(1);
		assertEquals(3, rates.size());
		assertEquals(91, rates.get(0).getAsk(), 0);
		assertEquals(200, rates.get(0).getDatetime());

		db.cleanRate();
		assertEquals(0, db.getRateListByBankId(1).size());
		assertEquals("Renamed", db.getBankByBankId(1).getShortName());
	}

	/** A bank entry of the banks feed. */
	public static JSONObject bankJson(long id, String name, double lat, double lon) throws Exception {
		return new JSONObject().put("bank_id", id).put("short_name", name)
				.put("full_name", name + " bank").put("license", "1").put("phonenumbers", "")
				.put("address", name + " street").put("subway", "").put("addinfo", "")
				.put("latitude", lat).put("longitude", lon).put("work_time", "9-21");
	}

	/** A rate entry of the rates feed. */
	public static JSONObject rateJson(long bank, String pair, double ask, double bid, double sum, long time)
			throws Exception {
		return new JSONObject().put("bank_id", bank).put("currencies", pair).put("ask", ask).put("bid", bid)
				.put("sum", sum).put("kom", "0").put("datetime", time);
	}

	private static Exchanger bank(long id, String name, double lat, double lon) throws Exception {
		return new Exchanger(bankJson(id, name, lat, lon));
	}

	/**
	 * insertRate keeps rows with the same bank, pair and amount apart, as the four USD rows found
	 * since time 0 show.
	 */
	private void rate(long bank, String pair, double ask, double bid, double sum, long time) throws Exception {
		db.insertRate(new Rate(rateJson(bank, pair, ask, bid, sum, time)));
	}

	private static <T> T only(ArrayList<T> list) {
		assertEquals(1, list.size());
		return list.get(0);
	}
}
