package com.zenvetia.cloudstorage;

import android.content.Context;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * A simple default implementation of ICallback
 *
 * @param <T> The deserialized type
 */
public class DefaultCallback<T> implements ICallback<T> {

    /**
     * The success must be implemented message
     */
    private static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";
    /**
     * The current context
     */
    private final Context mContext;

    /**
     * The default callback
     *
     * @param context the current context
     */
    public DefaultCallback(final Context context) {
        // The context is only stored here; neither method below reads it.
        mContext = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.onedrive.sdk.concurrency.ICallback#success(java.lang.Object)
     */
    @Override
    public void success(final T result) {
        // Any subclass that may receive a result must override this method. Otherwise the first
        // successful response throws.
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.onedrive.sdk.concurrency.ICallback#failure(com.onedrive.sdk.core.ClientException)
     */
    @Override
    public void failure(final ClientException error) {
        // A null error is ignored. Failures are only logged and nothing is rethrown.
        if (error != null) {
            Log.e(this.getClass().getSimpleName(), error.getMessage());
        }
    }
}
