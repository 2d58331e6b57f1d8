/*
 * Wraps an input stream and reports the running count of bytes read to a listener. Every read is
 * passed straight to the wrapped stream, and the result is handed back unchanged. The array reads
 * add to the count only when the result is positive. The total given to the constructor is never
 * checked; it is only passed back with each report.
 */
package com.zenvetia.cloudstorage.dropbox;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    public interface Listener {
        public void progress(long sofar, long total);
    }

    public ProgressInputStream(long size, InputStream underlying, Listener listener) {
        mUnderlying = underlying;
        mListener = listener;
        mCompleted = 0;
        mTotalSize = size;
    }

    @Override
    public int read() throws IOException {
        int result = mUnderlying.read();
        track(1);
        return result;
    }

    @Override
    public int read(byte[] arr) throws IOException {
        return track(mUnderlying.read(arr));
    }

    @Override
    public int read(byte[] arr, int offset, int len) throws IOException {
        return track(mUnderlying.read(arr, offset, len));
    }

    @Override
    public void close() throws IOException {
        mUnderlying.close();
    }

    /**
     * Returns its argument so the array reads can return the wrapped stream's result in one
     * expression. A -1 end-of-stream or a 0 result leaves the total and the listener untouched.
     */
    private int track(int numBytes) {
        if (numBytes > 0) {
            mCompleted += numBytes;
            mListener.progress(mCompleted, mTotalSize);
        }
        return numBytes;
    }

    private InputStream mUnderlying;
    private Listener mListener;
    /**
     * A long, matching the reported total, so the running total does not wrap past 2 GiB.
     */
    private long mCompleted;
    private long mTotalSize;
}
