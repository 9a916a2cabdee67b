/*
 * Holds one bank office: its identity, contacts, place and hours, taken from the banks feed or the
 * Banks table, plus four rates set afterwards. The JSON constructor reads one feed entry through
 * the field constructor. getExchangersList then calls setRates, and MainActivity formats the short
 * name with the USD and EUR rates into one list row.
 */
package com.braremex.betvoyager.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A currency exchanger (a bank office), as the Banks table and the banks feed hold it, with the
 * best USD and EUR rates that DBAdapter.getExchangersList sets on it.
 */
public class Exchanger {

	private long bankId;
	private String shortName;
	private String fullName;
	private String license;
	private String phonenumbers;
	private String address;
	private String subway;
	private String addinfo;
	private double latitude;
	private double longitude;
	private String workTime;

	/**
	 * All four are 0.0 until setRates runs. DBAdapterTest shows they receive the highest ask and
	 * lowest bid of each pair: USD asks 90 and 92 give 92, and bids 88 and 89 give 88.
	 */
	private double eurAsk;
	private double eurBid;
	private double usdAsk;
	private double usdBid;

	/**
	 * The arguments follow the Banks columns in order, and GeoUtilityTest builds exchangers with
	 * this constructor directly.
	 */
	public Exchanger(long bank_id, String short_name, String full_name, String license,
			String phonenumbers, String address, String subway, String addinfo,
			double latitude, double longitude, String work_time) {
		this.bankId = bank_id;
		this.shortName = short_name;
		this.fullName = full_name;
		this.license = license;
		this.phonenumbers = phonenumbers;
		this.address = address;
		this.subway = subway;
		this.addinfo = addinfo;
		this.latitude = latitude;
		this.longitude = longitude;
		this.workTime = work_time;
	}

	/**
	 * Reads one entry of the banks feed; every key must be present.
	 */
	public Exchanger(JSONObject json) throws JSONException {
		// A missing key or a non-numeric id, latitude or longitude throws JSONException, so one
		// bad entry fails the whole object.
		this(json.getLong("bank_id"), json.getString("short_name"), json.getString("full_name"),
				json.getString("license"), json.getString("phonenumbers"), json.getString("address"),
				json.getString("subway"), json.getString("addinfo"), json.getDouble("latitude"),
				json.getDouble("longitude"), json.getString("work_time"));
	}

	/**
	 * The order is EUR before USD and ask before bid, which differs from the USD-first order
	 * MainActivity uses to format its row.
	 */
	public void setRates(double eurAsk, double eurBid, double usdAsk, double usdBid) {
		this.eurAsk = eurAsk;
		this.eurBid = eurBid;
		this.usdAsk = usdAsk;
		this.usdBid = usdBid;
	}

	public long getBankId() { return bankId; }
	public String getShortName() { return shortName; }
	public String getFullName() { return fullName; }
	public String getLicense() { return license; }
	public String getPhonenumbers() { return phonenumbers; }
	public String getAddress() { return address; }
	public String getSubway() { return subway; }
	public String getAddinfo() { return addinfo; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public String getWorkTime() { return workTime; }

	public double getEurAsk() { return eurAsk; }
	public double getEurBid() { return eurBid; }
	public double getUsdAsk() { return usdAsk; }
	public double getUsdBid() { return usdBid; }
}
