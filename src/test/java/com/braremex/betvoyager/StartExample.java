/*
 * Runs the whole app in Robolectric against StubServer. launch loads the sample feeds and daily
 * rates into the stub, points AppSettings at it, and hands the activity's bind a ready
 * DownloadService. It then waits for the first refresh and the bank rates. start prints what the
 * screen ends up showing, and MainActivityTest reuses launch together with the text and exchangers
 * helpers.
 */
package com.braremex.betvoyager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braremex.betvoyager.services.DownloadService;
import com.braremex.betvoyager.stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: MainActivity under Robolectric, the app's host here, against StubServer loaded with
 * the sample files of stubs/sample; prints what the screen shows. `mvn -q test -Dtest=StartExample`
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/** Launches MainActivity against the stub and runs it until the refresh has ended and the rates have come. */
	public static ActivityController<MainActivity> launch(StubServer server) throws IOException {
		// The feeds are served gzip-compressed, at the exchangers base path followed by the file
		// name that DownloadService appends.
		server.putGzip("/exchangers/rbc_banks_msk", sample("rbc_banks_msk.json"));
		server.putGzip("/exchangers/rbc_rates_msk", sample("rbc_rates_msk.json"));
		server.put("/scripts/XML_daily.asp", sample("XML_daily.xml"));
		// These settings must change before the activity is built, because onCreate starts the
		// rates request and the bind right away.
		AppSettings.exchangersServer = server.url("/exchangers/");
		AppSettings.cbrRatesUrl = server.url("/scripts/XML_daily.asp");
		// The host's part: Android would create the service that the activity binds.
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not create a bound service on its own. This hands bindService the real
		// service's binder, so onServiceConnected runs.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));

		// setup drives the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The wait ends when the list has an adapter, which showExchangers sets at the refresh
		// end, and the cbr text is filled.
		Idle.until(() -> exchangers(activity) != null && text(activity, R.id.main_cbr).length() > 0);
		return controller;
	}

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer();
		try {
			MainActivity activity = launch(server).get();
			ProgressBar progress = activity.findViewById(R.id.main_progress);
			System.out.println("progress: " + progress.getProgress() + " / " + progress.getMax());
			System.out.println("error: " + text(activity, R.id.main_error));
			System.out.println(text(activity, R.id.main_cbr));
			ListAdapter rows = exchangers(activity);
			for (int i = 0; i < rows.getCount(); i++) {
				System.out.println(rows.getItem(i));
			}
		} finally {
			server.stop();
		}
	}

	public static ListAdapter exchangers(MainActivity activity) {
		return ((ListView) activity.findViewById(R.id.main_exchangers)).getAdapter();
	}

	public static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String sample(String name) throws IOException {
		// The path is relative to the working directory, so the tests must run from the project
		// root, where stubs/sample lives.
		return new String(Files.readAllBytes(Paths.get("stubs", "sample", name)), StandardCharsets.UTF_8);
	}
}
