package com.zenvetia.cloudstorage;

/**
 * Callback for every cloud storage request. requestId is the id the caller passed with the
 * request. onReturn reports the outcome once (resultCode 0 is success, the payload depends on the
 * request: a CloudEntry, a list of them, a CloudInfo, a link string or null); onProgress reports
 * transferred bytes out of the total while a transfer runs.
 */
public interface CloudListener {
    void onReturn(int requestId, int resultCode, String message, Object data);

    void onProgress(int requestId, long current, long total);
}
