/*
 * Global settings: the base address of the exchangers files, the daily rates address and the
 * cities SubwayList knows. The addresses are non-final, so StartExample points them at a stub
 * server.
 */
package com.braremex.betvoyager;

/**
 * App-wide settings.
 */
public class AppSettings {

	/** The exchangers file server; DownloadService appends the file names to it. */
	public static String exchangersServer = "https://files.example/exchangers/";

	/** The central bank's daily rates, which GetRatesCBR posts to. */
	public static String cbrRatesUrl = "http://www.cbr.ru/scripts/XML_daily.asp";

	/** The cities whose metro stations SubwayList can load. */
	public enum GeographicDistribution {
		Moscow, SaintPetersburg
	}
}
