/*
 * Pumps the Robolectric main looper until a condition holds, for tests whose results arrive from
 * other threads.
 */
package com.braremex.betvoyager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper's posted work until a condition holds, for work done on other threads. */
public final class Idle {

	public static void until(BooleanSupplier done) {
		// Twenty seconds; once it has passed, the assertion fails the test instead of letting it
		// spin forever.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
