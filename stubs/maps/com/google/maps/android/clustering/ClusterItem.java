// Stand-in for the Maps utility library's ClusterItem (not served here): the member the app uses.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** An item that a marker cluster places at its position. */
public interface ClusterItem {
	/**
	 * The library's interface also declares getTitle and getSnippet.
	 */
	LatLng getPosition();
}
