/*
 * Drives DownloadFileHandler against StubServer and records each listener callback as a text
 * event. Downloads finish on another thread, so every test waits through Idle until a complete or
 * error event arrives. The tests then check the events: begin first, progress next, then one
 * result.
 */
package com.braremex.betvoyager.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braremex.betvoyager.Idle;
import com.braremex.betvoyager.stubs.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileHandlerTest {

	/**
	 * The list is copy-on-write because the callbacks add to it from another thread while Idle's
	 * condition streams over it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private StubServer server;
	private String url;

	@Before
	public void start() throws Exception {
		server = new StubServer();
		url = server.url("/rbc_rates_msk");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aFeedIsDownloadedWithProgressAndItsResultHandedOn() throws Exception {
		// A gzip body with status ok completes with its result array, which here has length 2.
		server.putGzip("/rbc_rates_msk", "{\"status\":\"ok\",\"result\":[{\"bank_id\":1},{\"bank_id\":2}]}");
		download();
		assertEquals("begin " + url, events.get(0));
		assertTrue(events.get(1).startsWith("progress " + url));
		assertEquals("complete " + url + " 2", events.get(events.size() - 1));
	}

	@Test
	public void aFeedThatIsNotOkIsAnErrorWithItsMessage() throws Exception {
		// A status other than ok is an error that carries error_message, or Unknown error when
		// that key is absent.
		server.putGzip("/rbc_rates_msk", "{\"status\":\"error\",\"error_message\":\"Maintenance\"}");
		download();
		assertEquals("error " + url + " Maintenance", events.get(events.size() - 1));

		events.clear();
		server.putGzip("/rbc_rates_msk", "{\"status\":\"error\"}");
		download();
		assertEquals("error " + url + " Unknown error", events.get(events.size() - 1));
	}

	@Test
	public void noServerIsAnError() {
		// With nothing listening, only begin and one error arrive, with no progress in between.
		server.stop();
		download();
		assertEquals(2, events.size());
		assertTrue(events.get(1).startsWith("error " + url));
	}

	private void download() {
		new DownloadFileHandler(new DownloadFileListener() {
			public void onBeginDownloadFile(String u) {
				events.add("begin " + u);
			}

			public void onProgressDownloadFile(String u, int read, int length) {
				events.add("progress " + u + " " + read + " " + length);
			}

			public void onCompleteDownloadFile(String u, JSONArray result) {
				events.add("complete " + u + " " + result.length());
			}

			public void onErrorDownloadFile(String u, String error_msg) {
				events.add("error " + u + " " + error_msg);
			}
		}).download(url);
		// Waits until the handler has reported a result, whether complete or error.
		Idle.until(() -> events.stream().anyMatch(e -> e.startsWith("complete") || e.startsWith("error")));
	}
}
