/*
 * Pairs a map position with its MarkerData, so the clustering library can place and group markers
 * while callers read the data back through getData.
 */
package com.braremex.betvoyager.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.braremex.betvoyager.MarkerData;

public class InputPoint implements ClusterItem {

	private final LatLng mPosition;
	private final MarkerData mMarkerData;

	public InputPoint(LatLng position, MarkerData data) {
		mPosition = position;
		mMarkerData = data;
	}

	public MarkerData getData() {
		return mMarkerData;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

}
