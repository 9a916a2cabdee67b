/*
 * Fetches a currency-rate XML document with an HTTP POST and extracts the EUR and USD values for a
 * GetRatesCBRListener. getRates notifies the listener and starts the task. doInBackground returns
 * the body as a string, and onPostExecute walks it with a pull parser. Network failures set error
 * and cancel the task, so onCancelled reports them instead of onPostExecute.
 */
package com.braremex.betvoyager.handlers;

import android.os.AsyncTask;
import android.util.Log;

import com.braremex.betvoyager.AppSettings;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetRatesCBR extends AsyncTask<String, Void, String> {

	private static final String TAG = "GetRatesCBR";

	private final HttpClient client = new DefaultHttpClient();
	private String error_msg;
	private boolean error;

	private String content;
	private GetRatesCBRListener listener;

	private double rateEUR;
	private double rateUSD;

	public GetRatesCBR(GetRatesCBRListener l) {
		listener = l;
	}

	public void getRates() {
		listener.onBeginGetRatesCBR();
		// onBeginGetRatesCBR fires on the calling thread before the task starts; a second call on
		// the same instance makes AsyncTask throw.
		this.execute(AppSettings.cbrRatesUrl);
	}

	@Override
	protected String doInBackground(String... urls) {
		Log.d(TAG, "GetRatesCBR::doInBackground");

		try {

			Log.d(TAG, "GetRatesCBR::" + urls[0]);
			HttpPost httppost = new HttpPost(urls[0]);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws HttpResponseException,
			// a ClientProtocolException, for status 300 or above.
			content = client.execute(httppost, responseHandler);

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException()");
			error = true;
			error_msg = "ClientProtocolException()";
			cancel(true);
		} catch (IOException e) {
			Log.e(TAG, "IOException()");
			error_msg = "IOException()";
			error = true;
			cancel(true);
		}

		return content;
	}

	@Override
	protected void onCancelled() {
		// Only a cancellation caused by a caught exception reaches the listener; a cancel from
		// outside stays silent.
		if (error) {
			listener.onErrorGetRatesCBR(error_msg);
		}
	}

	@Override
	protected void onPostExecute(String content) {
		Log.d(TAG, content);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(content));
			int eventType = xpp.nextTag();
			xpp.require(XmlPullParser.START_TAG, null, "ValCurs");

			// Each pass consumes one Valute element, and the loop ends when nextTag reaches the
			// closing ValCurs tag. Every Valute must hold NumCode, CharCode, Nominal, Name and
			// Value in exactly this order, or require throws XmlPullParserException.
			while ((eventType = xpp.nextTag()) == XmlPullParser.START_TAG) {

				xpp.require(XmlPullParser.START_TAG, null, "Valute");

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "NumCode");
				xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, "NumCode");

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "CharCode");
				String CharCode = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, "CharCode");

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "Nominal");
				int Nominal = Integer.valueOf(xpp.nextText());
				xpp.require(XmlPullParser.END_TAG, null, "Nominal");

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "Name");
				String Name = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, "Name");

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, "Value");
				// The value uses a decimal comma, so "74,25" becomes "74.25" and parses to 74.25.
				double Value = Double.valueOf(xpp.nextText().replaceAll(",", "."));
				xpp.require(XmlPullParser.END_TAG, null, "Value");

				xpp.nextTag();
				xpp.require(XmlPullParser.END_TAG, null, "Valute");

				// Only EUR and USD are kept; a currency absent from the document leaves its rate
				// at 0.0.
				if (CharCode.equals("EUR"))
					rateEUR = Value;
				if (CharCode.equals("USD"))
					rateUSD = Value;
			}
		} catch (XmlPullParserException e) {
			// Parse errors go to onErrorGetRatesCBR with the parser's message, while rates read
			// before the error stay in the fields.
			e.printStackTrace();
			listener.onErrorGetRatesCBR(e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			listener.onErrorGetRatesCBR(e.getLocalizedMessage());
		}
		listener.onCompleteGetRatesCBR(rateEUR, rateUSD);
	}

	public interface GetRatesCBRListener {
		public void onBeginGetRatesCBR();

		public void onErrorGetRatesCBR(String message);

		public void onCompleteGetRatesCBR(double rateEUR, double rateUSD);
	}

}
