/*
 * Checks that GetRatesCBR reads the daily XML rates from a local StubServer and reports to its
 * listener in order: begin, then an error, a completion, or an error followed by a completion.
 * start points AppSettings.cbrRatesUrl at a fresh server before each test, and stop shuts it
 * afterwards. Each test puts its body on the server before calling getRates, which runs the
 * handler and returns the callbacks as strings once a second one has arrived.
 */
package com.braremex.betvoyager.handlers;

import static org.junit.Assert.assertEquals;

import com.braremex.betvoyager.AppSettings;
import com.braremex.betvoyager.Idle;
import com.braremex.betvoyager.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetRatesCBRTest {

	private static final String USD = "<Valute><NumCode>840</NumCode><CharCode>USD</CharCode><Nominal>1</Nominal>"
			+ "<Name>Доллар США</Name><Value>91,2345</Value></Valute>";
	private static final String EUR = "<Valute><NumCode>978</NumCode><CharCode>EUR</CharCode><Nominal>1</Nominal>"
			+ "<Name>Евро</Name><Value>99,5</Value></Valute>";
	private static final String GBP = "<Valute><NumCode>826</NumCode><CharCode>GBP</CharCode><Nominal>1</Nominal>"
			+ "<Name>Фунт</Name><Value>115,1</Value></Valute>";

	private final List<String> events = new ArrayList<String>();
	private StubServer server;

	@Before
	public void start() throws Exception {
		server = new StubServer();
		AppSettings.cbrRatesUrl = server.url("/scripts/XML_daily.asp");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void ratesOfEurAndUsdReachTheListener() {
		server.put("/scripts/XML_daily.asp", "<?xml version=\"1.0\"?><ValCurs Date=\"16.12.2026\">" + USD + GBP + EUR
				+ "</ValCurs>");
		// GBP sits between the other two and never reaches the listener. The comma decimals come
		// out as doubles, EUR first: "99,5" gives 99.5 and "91,2345" gives 91.2345.
		assertEquals(Arrays.asList("begin", "complete 99.5 91.2345"), getRates());
	}

	@Test
	public void aBodyOutOfOrderIsAnErrorThenWhatWasRead() {
		// The EUR entry has only a CharCode, so reading fails after USD was read.
		server.put("/scripts/XML_daily.asp", "<ValCurs>" + USD + "<Valute><CharCode>EUR</CharCode></Valute></ValCurs>");
		List<String> seen = getRates();
		assertEquals(3, seen.size());
		// Only the first five characters are compared, because the text after "error" is the
		// handler's own message.
		assertEquals("error", seen.get(1).substring(0, 5));
		// The completion still follows the error: USD keeps the 91.2345 read before the failure,
		// and EUR stays at 0.0.
		assertEquals("complete 0.0 91.2345", seen.get(2));
	}

	@Test
	public void noServerIsAnError() {
		// With the server stopped the request cannot connect, and the listener gets
		// "IOException()" in place of a completion.
		server.stop();
		assertEquals(Arrays.asList("begin", "error IOException()"), getRates());
	}

	private List<String> getRates() {
		new GetRatesCBR(new GetRatesCBR.GetRatesCBRListener() {
			public void onBeginGetRatesCBR() {
				events.add("begin");
			}

			public void onErrorGetRatesCBR(String message) {
				events.add("error " + message);
			}

			public void onCompleteGetRatesCBR(double rateEUR, double rateUSD) {
				events.add("complete " + rateEUR + " " + rateUSD);
			}
		}).getRates();
		// The error and the completion that may follow it come in one task of the main looper.
		Idle.until(() -> events.size() > 1);
		// events is an instance field, and JUnit makes a new instance for each test, so each list
		// starts empty.
		return events;
	}
}
