/*
 * Plain holder of the largest, smallest and mean ask and bid of one currency pair. DBAdapterTest
 * shows getStatistics leaving zero asks, negative bids and older rows out of these figures.
 */
package com.braremex.betvoyager.common;

/**
 * Max, min and average of the asks and of the bids of one pair, as DBAdapter.getStatistics fills it.
 */
public class RateStatistics {

	/**
	 * All six fields start at 0.0, so a figure that is never set reads as zero.
	 */
	private double maxAsk;
	private double minAsk;
	private double avgAsk;
	private double maxBid;
	private double minBid;
	private double avgBid;

	public double getMaxAsk() { return maxAsk; }
	public void setMaxAsk(double maxAsk) { this.maxAsk = maxAsk; }
	public double getMinAsk() { return minAsk; }
	public void setMinAsk(double minAsk) { this.minAsk = minAsk; }
	public double getAvgAsk() { return avgAsk; }
	public void setAvgAsk(double avgAsk) { this.avgAsk = avgAsk; }
	public double getMaxBid() { return maxBid; }
	public void setMaxBid(double maxBid) { this.maxBid = maxBid; }
	public double getMinBid() { return minBid; }
	public void setMinBid(double minBid) { this.minBid = minBid; }
	public double getAvgBid() { return avgBid; }
	public void setAvgBid(double avgBid) { this.avgBid = avgBid; }
}
