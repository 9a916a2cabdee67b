/*
 * Binds a list of PhoneNumber objects to grid cells inflated from phone_grid_item, one cell per
 * list entry. Each cell shows the full number and, when there is one, the extension with a
 * localized label. Tapping a cell passes that entry's PhoneNumber to the PhoneGridInterface given
 * at construction, so the host decides what a tap does. The list is kept by reference, so the
 * caller's later changes to it appear after notifyDataSetChanged.
 */
package com.braremex.betvoyager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braremex.betvoyager.R;
import com.braremex.betvoyager.common.PhoneNumber;

import java.util.ArrayList;

public class PhoneGridAdapter extends BaseAdapter {

	private static String TAG = "PhoneGridAdapter";
	private Context _context;
	private ArrayList<PhoneNumber> _list;
	private PhoneGridInterface iface;

	public PhoneGridAdapter(Context _context, PhoneGridInterface _iface,
			ArrayList<PhoneNumber> phones) {
		this._context = _context;
		this._list = phones;
		this.iface = _iface;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View inView, ViewGroup parent) {

		View v = inView;
		// A recycled view is reused as it is, and only a null view is inflated, so every field
		// below has to be set again on each call.
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.phone_grid_item, null);
		}

		final PhoneNumber phone = _list.get(position);

		// The listener is replaced on every bind so that a recycled cell reports the phone at its
		// current position, not the one it first showed.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iface.onPhone(phone);
			}
		});

		TextView tv = v.findViewById(R.id.phone_grid_item_phonenumber);
		tv.setText(phone.getFullNumber());

		// The extension line is filled only when an extension exists, and cleared otherwise, as the
		// row may be recycled; the label comes from a string resource, followed by a space.
		if (phone.isExtNumberExist()) {
			TextView ext_phone_tv = v.findViewById(R.id.phone_grid_item_extphonenumber);
			ext_phone_tv.setText(_context.getResources().getString(
					R.string.extended_phonenumber)
					+ " " + phone.getExtNumber());
		} else {
			((TextView) v.findViewById(R.id.phone_grid_item_extphonenumber)).setText("");
		}
		return v;
	}

	public CharSequence getPageTitle(int pPosition) {
		return "UNDEFINED";
	}
}
