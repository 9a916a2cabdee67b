/*
 * Lookup callbacks: a Rate for a currency-pair string, and the rate list and the Exchanger for a
 * bank id.
 */
package com.braremex.betvoyager.adapters;

import com.braremex.betvoyager.model.Exchanger;
import com.braremex.betvoyager.model.Rate;

import java.util.ArrayList;

public interface PopupListener {

	Rate OnGetRate(String currencies);

	ArrayList<Rate> OnGetRateListByBank(long bankid);

	Exchanger OnGetBank(long bankid);

}
