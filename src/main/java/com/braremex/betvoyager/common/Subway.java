/*
 * Holds an int line number, a latitude/longitude pair and two names, name_ru and name_en. The
 * constructor sets all of them, and afterwards the class only reads them through getters.
 */
package com.braremex.betvoyager.common;

public class Subway {
	private int line;
	final private double latitude; 
	final private double longitude;
	final private String name_ru;
	final private String name_en;
	
	public Subway(int l, double lat, double lon, String _name_ru, String _name_en) {
		line=l;
		latitude=lat;
		longitude=lon;
		name_ru=_name_ru;
		name_en=_name_en;
	}
	
	public String getNameRu() {
		return name_ru;
	}
	
	public String getNameEn() {
		return name_en;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getLine() {
		return line;
	}
}
