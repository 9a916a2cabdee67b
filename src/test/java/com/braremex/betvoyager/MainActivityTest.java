/*
 * Launches MainActivity against the stub server's sample files, then checks the screen, the stored
 * refresh times and the teardown.
 */
package com.braremex.betvoyager;

import static com.braremex.betvoyager.StartExample.exchangers;
import static com.braremex.betvoyager.StartExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;

import com.braremex.betvoyager.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchedItShowsTheExchangersAndRatesOfTheStubThenLetsGo() throws Exception {
		StubServer server = new StubServer();
		try {
			ActivityController<MainActivity> controller = StartExample.launch(server);
			MainActivity activity = controller.get();

			// The expected texts come from the sample files that StartExample.launch loads. Each
			// row shows the short name, then the USD ask and bid, then the EUR ask and bid.
			assertEquals("ЦБ РФ: EUR 99.2741, USD 91.8123", text(activity, R.id.main_cbr));
			ListAdapter rows = exchangers(activity);
			assertEquals(3, rows.getCount());
			assertEquals("Тверской: USD 92.10 / 89.40, EUR 99.80 / 96.90", rows.getItem(0));
			// An empty error text means that no service broadcast and no GetRatesCBR error carried
			// a message.
			assertEquals("", text(activity, R.id.main_error));
			// Each time is stored only when the service reports the end of the banks parse or of
			// the rates parse.
			assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getLong("last_update_banks", 0) > 0);
			assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getLong("last_update_rates", 0) > 0);

			controller.destroy();
			// After destroy there must be no registered receiver and exactly one unbound
			// connection, which is the activity's own.
			assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		} finally {
			server.stop();
		}
	}
}
