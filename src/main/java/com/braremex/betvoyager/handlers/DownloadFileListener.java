package com.braremex.betvoyager.handlers;

import org.json.JSONArray;

public interface DownloadFileListener {
	public void onBeginDownloadFile(String url);
	/**
	 * read is compressed bytes consumed, length the Content-Length or -1; called on the main
	 * thread.
	 */
	public void onProgressDownloadFile(String url, int read, int length);
	public void onCompleteDownloadFile(String url, JSONArray result);
	public void onErrorDownloadFile(String url, String error_msg);
}
