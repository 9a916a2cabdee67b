/*
 * Callbacks for bank parsing: a start with a record count, two progress positions, a completion
 * flag and error text.
 */
package com.braremex.betvoyager.handlers;

public interface ParserBanksListener {

	public void onBeginParseBanks(int countRecords);
	public void onProgressParseBanks(int position_global, int position_local);
	public void onCompleteParseBanks(boolean onlyUpdate);
	public void onErrorParseBanks(String error);
	
}
