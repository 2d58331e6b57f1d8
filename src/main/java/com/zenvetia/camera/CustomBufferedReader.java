/*
 * Wraps BufferedReader so each readLine call adds its wall-clock duration, in milliseconds, to a
 * running total returned by getTotalmillisecond.
 */
package com.zenvetia.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

class CustomBufferedReader extends BufferedReader {

	private long mTime;

	public CustomBufferedReader(Reader r) {
		super(r);
	}

	public String readLine() throws IOException {
		long t1 = System.currentTimeMillis();
		String line = super.readLine();
		long t2 = System.currentTimeMillis();
		// Added even when the call returns null at end of stream; other read methods are not
		// timed.
		this.mTime += (t2 - t1);
		return line;
	}

	public long getTotalmillisecond() {
		return mTime;
	}
}
