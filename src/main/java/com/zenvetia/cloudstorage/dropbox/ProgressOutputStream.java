/*
 * Wraps an output stream and reports the running count of bytes written to a listener. Each write
 * is counted only after the wrapped write returns, so a write that throws adds nothing and fires
 * no callback. The whole-array write counts arr.length, while the ranged write counts len. Flush
 * and close pass straight through.
 */
package com.zenvetia.cloudstorage.dropbox;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    public interface Listener {
        public void progress(long sofar, long total);
    }

    public ProgressOutputStream(long size, OutputStream underlying, Listener listener) {
        mUnderlying = underlying;
        mListener = listener;
        mCompleted = 0;
        mTotalSize = size;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mUnderlying.write(oneByte);
        track(1);
    }

    @Override
    public void write(byte[] arr) throws IOException {
        mUnderlying.write(arr);
        track(arr.length);
    }

    @Override
    public void write(byte[] arr, int offset, int len) throws IOException {
        mUnderlying.write(arr, offset, len);
        track(len);
    }

    @Override
    public void flush() throws IOException {
        mUnderlying.flush();
    }

    @Override
    public void close() throws IOException {
        mUnderlying.close();
    }

    /**
     * A zero-length write, such as write(arr, 0, 0), fires no callback. This keeps the listener
     * from getting repeated identical totals.
     */
    private void track(int numBytes) {
        if (numBytes > 0) {
            mCompleted += numBytes;
            mListener.progress(mCompleted, mTotalSize);
        }
    }

    private OutputStream mUnderlying;
    private Listener mListener;
    /**
     * A long, so the running total stays correct past 2 GiB like the reported total.
     */
    private long mCompleted;
    private long mTotalSize;
}
