/*
 * A GZIP input stream whose inflater() returns the superclass's protected Inflater, so callers can
 * query decompression state, such as byte counts, while reading.
 */
package com.braremex.betvoyager.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/** 
 * Exposes the inflater of a GZIPInputStream.
 */
public final class ExposedGZIPInputStream extends GZIPInputStream {

	public ExposedGZIPInputStream(InputStream in) throws IOException {
		super(in);
	}

	public ExposedGZIPInputStream(InputStream in, int size) throws IOException {
		super(in, size);
	}

	public Inflater inflater() {
		return this.inf;
	}
}
