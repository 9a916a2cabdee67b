/*
 * Immutable phone number with an optional extension, as PhoneGridAdapter shows it.
 */
package com.braremex.betvoyager.common;

/**
 * A full phone number and an optional extension.
 */
public class PhoneNumber {

	private final String fullNumber;
	private final String extNumber;

	public PhoneNumber(String fullNumber, String extNumber) {
		this.fullNumber = fullNumber;
		this.extNumber = extNumber;
	}

	public String getFullNumber() {
		return fullNumber;
	}

	public String getExtNumber() {
		return extNumber;
	}

	/**
	 * Both null and empty count as no extension, and PhoneGridAdapterTest expects the extension
	 * text to stay empty then.
	 */
	public boolean isExtNumberExist() {
		return extNumber != null && extNumber.length() > 0;
	}
}
