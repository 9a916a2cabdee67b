/*
 * Builds PhoneGridAdapter rows for a number with an extension and for one without. It checks their
 * texts, the tap callback and a recycled row.
 */
package com.braremex.betvoyager.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braremex.betvoyager.R;
import com.braremex.betvoyager.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneGridAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private PhoneNumber tapped;

	@Test
	public void rowsShowTheNumberTheExtensionOnlyWhenGivenAndReportATap() {
		PhoneNumber withExt = new PhoneNumber("+7 495 123-45-67", "321");
		PhoneNumber plain = new PhoneNumber("+7 495 765-43-21", null);
		// The listener records the tapped number, so the click can be checked by identity.
		PhoneGridAdapter adapter = new PhoneGridAdapter(context, phone -> tapped = phone,
				new ArrayList<PhoneNumber>(Arrays.asList(withExt, plain)));
		FrameLayout parent = new FrameLayout(context);

		View first = adapter.getView(0, null, parent);
		assertEquals("+7 495 123-45-67", text(first, R.id.phone_grid_item_phonenumber));
		// A given extension is shown with the prefix that the adapter adds.
		assertEquals("доб. 321", text(first, R.id.phone_grid_item_extphonenumber));

		View second = adapter.getView(1, null, parent);
		assertEquals("+7 495 765-43-21", text(second, R.id.phone_grid_item_phonenumber));
		assertEquals("", text(second, R.id.phone_grid_item_extphonenumber));

		// Clicking the row itself hands its own PhoneNumber to the listener.
		second.performClick();
		assertSame(plain, tapped);

		// Reusing the row that showed an extension must clear that text, or the plain number would
		// show the stale extension.
		View recycled = adapter.getView(1, first, parent);
		assertEquals("", text(recycled, R.id.phone_grid_item_extphonenumber));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
