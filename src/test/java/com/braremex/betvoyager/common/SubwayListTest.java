/*
 * Checks SubwayList for both cities, and checks InputPoint. Each list starts with two special
 * entries, the first of them carrying the city centre, and the stations follow from index 2.
 * Lookups by name ignore case and accept either the English or the Russian name.
 */
package com.braremex.betvoyager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.braremex.betvoyager.AppSettings.GeographicDistribution;
import com.braremex.betvoyager.MarkerData;
import com.braremex.betvoyager.model.InputPoint;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubwayListTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void moscowListsAllNextToMeThenStationsAndFindsThemByEitherName() {
		SubwayList list = new SubwayList(context, GeographicDistribution.Moscow);

		// Moscow has 14 entries, and MainActivity uses entry 0's coordinates as the centre.
		assertEquals(14, list.getList().size());
		assertEquals("Все станции", list.get(0).getNameEn());
		assertEquals(55.753665, list.get(0).getLatitude(), 1e-9);
		assertEquals(37.619883, list.get(0).getLongitude(), 1e-9);
		assertEquals("Рядом со мной", list.get(1).getNameRu());
		assertEquals("Park Kultury", list.get(2).getNameEn());
		assertEquals(5, list.get(2).getLine());

		// getIndex gives -1 for an unknown name. getSubwayByName returns the stored object itself,
		// and both it and searchSubwayCoords give null when nothing matches.
		assertEquals(2, list.getIndex("park kultury"));
		assertEquals(2, list.getIndex("ПАРК КУЛЬТУРЫ"));
		assertEquals(-1, list.getIndex("Nowhere"));
		assertSame(list.get(7), list.getSubwayByName("KURSKAYA"));
		assertNull(list.getSubwayByName("Nowhere"));
		assertNull(list.searchSubwayCoords("Nowhere"));
	}

	@Test
	public void saintPetersburgCentresOnItsOwnStations() {
		SubwayList list = new SubwayList(context, GeographicDistribution.SaintPetersburg);

		assertEquals(21, list.getList().size());
		assertEquals(59.939026, list.get(0).getLatitude(), 1e-9);
		assertEquals("Девяткино", list.get(2).getNameRu());
		assertEquals(1, list.get(2).getLine());
	}

	@Test
	public void clusterItemStandsAtAStationAndCarriesItsBank() {
		// A station's coordinates, found by its Russian name, become the cluster item's position,
		// and MarkerData travels with it unchanged.
		LatLng position = new SubwayList(context, GeographicDistribution.Moscow).searchSubwayCoords("Курская");
		MarkerData data = new MarkerData(42);
		InputPoint point = new InputPoint(position, data);

		assertEquals(55.758631, point.getPosition().latitude, 1e-9);
		assertEquals(37.659020, point.getPosition().longitude, 1e-9);
		assertEquals(42, point.getData().getBankId());
	}
}
