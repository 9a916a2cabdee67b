/*
 * Checks GeoUtility's distance in metres, its clamping of zoom levels, and the strict radius of
 * findExchangersInArea.
 */
package com.braremex.betvoyager.common;

import static org.junit.Assert.assertEquals;

import com.braremex.betvoyager.model.Exchanger;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilityTest {

	@Test
	public void distanceIsInMetres() {
		// One degree of latitude near 55 is about 111133 m, within 5 m, and equal points give 0.
		assertEquals(111133, GeoUtility.calcDistance(55, 37, 56, 37), 5);
		assertEquals(0, GeoUtility.calcDistance(55.75, 37.62, 55.75, 37.62), 1e-6);
	}

	@Test
	public void zoomLevelRoundsAndClamps() {
		// An argument of 10 gives 13, while tiny and huge arguments clamp to 21 and 1.
		assertEquals(13, GeoUtility.zoomLevel(10));
		assertEquals(21, GeoUtility.zoomLevel(0.0001));
		assertEquals(1, GeoUtility.zoomLevel(1e9));
	}

	@Test
	public void exchangersInAreaKeepOnlyThoseStrictlyInsideTheRadius() {
		Exchanger near = bank(1, 55.7537, 37.6199);
		Exchanger far = bank(2, 55.7600, 37.6199);
		ArrayList<Exchanger> banks = new ArrayList<Exchanger>(Arrays.asList(near, far));
		double toFar = GeoUtility.calcDistance(55.7537, 37.6199, 55.7600, 37.6199);

		// At a radius exactly equal to the distance, the far bank is left out; one metre more
		// keeps both banks, in list order.
		assertEquals(Arrays.asList(near), GeoUtility.findExchangersInArea(banks, 55.7537, 37.6199, toFar));
		assertEquals(banks, GeoUtility.findExchangersInArea(banks, 55.7537, 37.6199, toFar + 1));
	}

	private static Exchanger bank(long id, double lat, double lon) {
		return new Exchanger(id, "b" + id, "Bank " + id, "", "", "", "", "", lat, lon, "");
	}
}
