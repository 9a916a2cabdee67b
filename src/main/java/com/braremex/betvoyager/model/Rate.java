/*
 * Holds one quote: a bank's ask and bid for a currency pair at an amount and a time, read from the
 * rates feed or the Rates table. Position, address, work time and distance are not in that row.
 * DBAdapter fills them through the setters, from the bank and from the search point.
 */
package com.braremex.betvoyager.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rate of a bank for a currency pair and an amount, as the Rates table and the rates feed
 * hold it; DBAdapter adds the bank's position, address, work time and distance.
 */
public class Rate {

	private long bankId;
	private String currencies;
	private double ask;
	private double bid;
	/**
	 * The amount the rate applies to. DBAdapterTest shows both the amount bands and upsertRate
	 * going by it.
	 */
	private double sum;
	private String kom;
	private long datetime;

	/**
	 * These are zero or null until DBAdapter sets them. DBAdapterTest shows that distance is in
	 * metres and equals GeoUtility.calcDistance from the search point.
	 */
	private double latitude;
	private double longitude;
	private String address;
	private String workTime;
	private double distance;

	public Rate(long bank_id, String currencies, double ask, double bid, double sum, String kom,
			long datetime) {
		this.bankId = bank_id;
		this.currencies = currencies;
		this.ask = ask;
		this.bid = bid;
		this.sum = sum;
		this.kom = kom;
		this.datetime = datetime;
	}

	/**
	 * Reads one entry of the rates feed; every key must be present.
	 */
	public Rate(JSONObject json) throws JSONException {
		// A missing key, or a non-numeric ask, bid, sum or datetime, throws JSONException.
		this(json.getLong("bank_id"), json.getString("currencies"), json.getDouble("ask"),
				json.getDouble("bid"), json.getDouble("sum"), json.getString("kom"),
				json.getLong("datetime"));
	}

	public long getBankId() { return bankId; }
	public String getCurrencies() { return currencies; }
	public double getAsk() { return ask; }
	public double getBid() { return bid; }
	public double getSum() { return sum; }
	public String getKom() { return kom; }
	public long getDatetime() { return datetime; }

	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getWorkTime() { return workTime; }
	public void setWorkTime(String workTime) { this.workTime = workTime; }
	public double getDistance() { return distance; }
	public void setDistance(double distance) { this.distance = distance; }
}
