/*
 * Geographic helpers. calcDistance applies the haversine formula to two latitude/longitude pairs
 * given in degrees and returns metres, the unit DBAdapter compares against its radius. zoomLevel
 * maps a span to a zoom level.
 */
package com.braremex.betvoyager.common;

import android.util.Log;

import com.braremex.betvoyager.model.Exchanger;

import java.util.ArrayList;

public class GeoUtility {

	private final static double EQUATOR_LENGTH = 40075.0;

	/* Calc Zoom Level for "round" Radius */
	public static byte zoomLevel(double distance) {

		// Divides the equator length in kilometres by the span, then takes log2 of the ratio plus
		// one, rounds it and clamps it to 1..21. For example, 10 gives 4007.5, log2 of about
		// 11.97, 12.97 after adding one, so zoom 13.
		double result = EQUATOR_LENGTH / distance;

		result = Math.log(result) / Math.log(2) + 1;
		Log.i("GeoUtility", "result: " + result);
		byte zoom = (byte) Math.round(result);
		if (zoom > 21)
			zoom = 21;

		if (zoom < 1)
			zoom = 1;

		return zoom;
	}

	/* Return Exchangers in Area */
	public static ArrayList<Exchanger> findExchangersInArea(ArrayList<Exchanger> banks, double phiA, double lamA,
			double radius) {

		ArrayList<Exchanger> res = new ArrayList<Exchanger>();
		double dist = 0;
		for (Exchanger s : banks) {
			dist = calcDistance(phiA, lamA, s.getLatitude(), s.getLongitude());
			// The comparison is strict, so a bank at exactly radius is excluded.
			if (dist < radius) {
				res.add(s);
			}
		}

		return res;
	}

	public static double calcDistance(double phiA, double lamA,
			double phiB, double lamB) {
		double EARTH_RADIUS = 6367444.6571225;
		
		phiA = Math.PI * phiA / 180;
		phiB = Math.PI * phiB / 180;
		lamA = Math.PI * lamA / 180;
		lamB = Math.PI * lamB / 180;
		double dPhi = phiB - phiA;
		double dLam = lamB - lamA;

		double sin2Phi = Math.sin(dPhi / 2);
		sin2Phi = sin2Phi * sin2Phi;
		double sin2Lam = Math.sin(dLam / 2);
		sin2Lam = sin2Lam * sin2Lam;

		double cosPhiA = Math.cos(phiA);
		double cosPhiB = Math.cos(phiB);

		return EARTH_RADIUS * 2
				* Math.asin(Math.sqrt(sin2Phi + cosPhiA * cosPhiB * sin2Lam));
	}

}
