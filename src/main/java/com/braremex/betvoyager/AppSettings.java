package com.braremex.betvoyager;

/**
 * App-wide settings.
 */
public class AppSettings {

	/** The cities whose metro stations SubwayList can load. */
	public enum GeographicDistribution {
		Moscow, SaintPetersburg
	}
}
