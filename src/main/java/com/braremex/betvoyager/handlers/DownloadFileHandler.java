/*
 * Downloads one URL on a background thread, inflates the response through ExposedGZIPInputStream,
 * and reports the JSON result to a DownloadFileListener. download stores the URL and starts the
 * task. onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main thread and
 * reach the listener only while one is linked. A failure in doInBackground records error_msg and
 * cancels the task, so onCancelled, not onPostExecute, delivers the error.
 */
package com.braremex.betvoyager.handlers;

import android.os.AsyncTask;
import android.util.Log;

import com.braremex.betvoyager.common.ExposedGZIPInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileHandler extends AsyncTask<String, Integer, String> {

	private final static String TAG = "DownloadFileHandler";
	private String error_msg;

	private String content;

	DownloadFileListener listener;

	private String status;
	private String url;

	public DownloadFileHandler(DownloadFileListener l) {
		listener = l;
	}

	public void download(String url) {
		this.url = url;
		Log.d(TAG, "download url = " + this.url);
		// An AsyncTask can run only once, so each instance serves one download.
		this.execute(this.url);
	}

	/**
	 * link and unLink let the listener be swapped or dropped while the task runs; every callback
	 * checks for null first.
	 */
	public void link(DownloadFileListener l) {
		listener = l;
	}

	public void unLink() {
		listener = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onBeginDownloadFile(url);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (listener != null) {
			listener.onProgressDownloadFile(url, progress[0], progress[1]);
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {
		Log.d(TAG, "doInBackground");

		InputStream stream = null;
		try {
			Log.d(TAG, sUrl[0]);
			URL url = new URL(sUrl[0]);

			URLConnection connection = url.openConnection();
			Log.d(TAG, "URLConnection connection = url.openConnection(); => true");

			connection.connect();
			Log.d(TAG, "connection.connect() => true");

			stream = connection.getInputStream();
			Log.d(TAG, "InputStream stream = connection.getInputStream(); => true");
			Log.d(TAG, "stream: " + stream.toString());

			ExposedGZIPInputStream eg = new ExposedGZIPInputStream(stream);

			int fileLength = connection.getContentLength();
			Log.d(TAG, "fileLength = " + fileLength);

			InputStream input = new BufferedInputStream(eg);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			Inflater infl = eg.inflater();

			byte data[] = new byte[4096];
			int count = 0;

			// The whole inflated body is buffered in memory, 4096 bytes per read, before any
			// decoding.
			while ((count = input.read(data)) != -1) {

				// compressed bytes consumed so far, reported as progress
				long recvBytes = infl.getBytesRead();

				// Handed to onProgressUpdate, which calls the listener on the main thread.
				publishProgress((int) recvBytes, fileLength);

				output.write(data, 0, count);
			}

			output.flush();
			byte[] byteData = output.toByteArray();

			// Decoding happens only after all bytes arrive, so a multi-byte UTF-8 character split
			// across two reads stays intact.
			content = new String(byteData, "UTF-8");

			Log.v(TAG, content);

			input.close();

		} catch (UnsupportedEncodingException e) {
			error_msg = e.getLocalizedMessage();
			Log.e(TAG, error_msg);
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
			// returned content is never parsed.
			cancel(true);
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
			// An empty body makes the gzip reader throw with no message, and Log.e rejects null.
			Log.e(TAG, String.valueOf(error_msg));
			cancel(true);
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
			}
		}
		return content;
	}

	@Override
	protected void onPostExecute(String content) {
		Log.d(TAG, "onPostExecute");
		Log.d(TAG, content);
		if (listener != null) {
			try {
				// Expects an object such as {"status":"ok","result":[...]}; any other status
				// becomes an error carrying error_message when present and not null, else "Unknown
				// error".
				JSONObject jObject = new JSONObject(content);
				status = jObject.getString("status");
				if (status.equals("ok")) {
					JSONArray result = jObject.getJSONArray("result");
					listener.onCompleteDownloadFile(url, result);
				} else {
					String error_msg = "Unknown error";
					if (!jObject.isNull("error_message"))
						error_msg = jObject.getString("error_message");
					listener.onErrorDownloadFile(url, error_msg);
				}
			} catch (JSONException e) {
				// Malformed JSON, or a missing status or result key, lands here with the parser's
				// message.
				listener.onErrorDownloadFile(url, e.getLocalizedMessage());
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onErrorDownloadFile(url, error_msg);
		}
	}
}
