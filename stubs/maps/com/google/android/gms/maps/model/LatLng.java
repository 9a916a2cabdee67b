// Stand-in for Google Maps' LatLng (play-services-maps is not served here): the members the app uses.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Keeps both values as given; Google Maps' LatLng clamps the latitude and wraps the longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
