/*
 * Immutable payload of a map marker: the id of the bank it stands for.
 */
package com.braremex.betvoyager;

/**
 * What a map marker carries: the id of the bank it stands for.
 */
public class MarkerData {

	private final long bankId;

	public MarkerData(long bankId) {
		this.bankId = bankId;
	}

	public long getBankId() {
		return bankId;
	}
}
