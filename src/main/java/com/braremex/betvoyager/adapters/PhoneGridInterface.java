/*
 * Callback that receives the PhoneNumber of a tapped phone grid cell.
 */
package com.braremex.betvoyager.adapters;

import com.braremex.betvoyager.common.PhoneNumber;

public interface PhoneGridInterface {
	public void onPhone(PhoneNumber phone);
}
