/*
 * Builds the station list for one city from an XML resource, puts two fixed entries in front, and
 * answers lookups by Russian or English name. The constructor picks the resource and a centre
 * point from the GeographicDistribution. loadXMLResources then hands each station tag to
 * loadStation, which appends a Subway. Afterwards index 0 is the "all" entry, index 1 is "next to
 * me", and stations follow in document order, so every lookup returns the first match in that
 * order.
 */
package com.braremex.betvoyager.common;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.braremex.betvoyager.AppSettings;
import com.braremex.betvoyager.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubwayList {

	private static final String TAG = "SubwayList";
	private ArrayList<Subway> list;
	private Context context;

	public SubwayList(Context context, AppSettings.GeographicDistribution geo) {
		this.context = context;
		list = new ArrayList<Subway>();

		double latitude = 0;
		double longitude = 0;

		switch (geo) {
		case Moscow:
			// X="37.619883" Y="55.753665"
			latitude = 55.753665;
			longitude = 37.619883;
			loadXMLResources(context.getResources().getXml(R.xml.metro_moscow));
			break;
		case SaintPetersburg:
			// X="30.315792" Y="59.939026"
			latitude = 59.939026;
			longitude = 30.315792;
			loadXMLResources(context.getResources().getXml(R.xml.metro_saint_petersburg));
			break;
		}

		// Inserted at index 0, then pushed to index 1 by the next insert; its coordinates stay 0,
		// 0.
		list.add(0, new Subway(14, 0, 0, context.getResources().getString(R.string.subwaylist_next_to_me), context
				.getResources().getString(R.string.subwaylist_next_to_me)));

		// Holds the city centre, e.g. 55.753665, 37.619883 for Moscow, and ends up at index 0.
		list.add(0, new Subway(15, latitude, longitude, context.getResources().getString(R.string.subwaylist_all), context
				.getResources().getString(R.string.subwaylist_all)));
	}

	public ArrayList<Subway> getList() {
		return list;
	}

	public Subway get(int pos) {
		return list.get(pos);
	}

	// return position in list
	public int getIndex(String subway_name) {
		// Checks the Russian name first, then the English one, ignoring case; the two fixed
		// entries carry the same string for both. Returns -1 when nothing matches.
		for (Subway s : list) {
			if (s.getNameRu().equalsIgnoreCase(subway_name))
				return list.indexOf(s);
			if (s.getNameEn().equalsIgnoreCase(subway_name))
				return list.indexOf(s);
		}
		return -1;
	}

	/**
	 * A read or parse error is logged and stops the walk, keeping the stations added so far; the
	 * parser is closed either way.
	 */
	private void loadXMLResources(XmlResourceParser xml) {
		try {
			int event = xml.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = null;

				switch (event) {
				case XmlPullParser.START_TAG:
					name = xml.getName();
					if (name.equals("station"))
						this.loadStation(xml);

					break;
				}

				event = xml.next();
			}

		} catch (IOException e) {
			Log.e(TAG, e.getStackTrace().toString());

		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getStackTrace().toString());

		} finally {
			xml.close();
		}
	}

	private void loadStation(XmlResourceParser xml) {
		String name_ru = "";
		String name_en = "";
		String line = "";
		String latitude = "";
		String longitude = "";

		for (int i = 0; i < xml.getAttributeCount(); i++) {
			if (xml.getAttributeName(i).equals("name_ru"))
				name_ru = xml.getAttributeValue(i);
			else if (xml.getAttributeName(i).equals("name_en"))
				name_en = xml.getAttributeValue(i);
			else if (xml.getAttributeName(i).equals("line"))
				line = xml.getAttributeValue(i);
			else if (xml.getAttributeName(i).equals("latitude"))
				latitude = xml.getAttributeValue(i);
			else if (xml.getAttributeName(i).equals("longitude"))
				longitude = xml.getAttributeValue(i);
		}

		// Each station needs line, latitude and longitude attributes holding numbers; a missing or
		// non-numeric one throws NumberFormatException, which no catch here handles, so the
		// constructor fails.
		list.add(new Subway(Integer.parseInt(line), Double.parseDouble(latitude), Double.parseDouble(longitude), name_ru,
				name_en));
	}

	// return Subway object or null
	public Subway getSubwayByName(String name) {
		Subway result = null;
		for (Subway s : list) {
			if (s.getNameRu().equalsIgnoreCase(name) || s.getNameEn().equalsIgnoreCase(name)) {
				result = s;
				break;
			}
		}
		return result;
	}

	// return coordinates (LatLng) or null
	public LatLng searchSubwayCoords(String name) {
		LatLng result = null;
		for (Subway s : list) {
			if (s.getNameRu().equalsIgnoreCase(name)) {
				result = new LatLng(s.getLatitude(), s.getLongitude());
				break;
			} else if (s.getNameEn().equalsIgnoreCase(name)) {
				result = new LatLng(s.getLatitude(), s.getLongitude());
				break;
			}
		}
		return result;
	}

}
