/*
 * Callbacks for rate parsing: a start with a record count, two progress positions, a completion
 * flag and error text.
 */
package com.braremex.betvoyager.handlers;

public interface ParserRatesListener {

	public void onBeginParseRates(int countRecords);
	public void onProgressParseRates(int position_global, int position_local);
	public void onCompleteParseRates(boolean onlyUpdate);
	public void onErrorParseRates(String error);
	
}
