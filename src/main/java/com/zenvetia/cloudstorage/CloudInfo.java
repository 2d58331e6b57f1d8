package com.zenvetia.cloudstorage;

/**
 * Account details of the signed-in cloud storage: owner name, quota in bytes and the largest
 * file size the backend lets this app upload.
 */
public class CloudInfo {
    public int mServiceProvider;
    public String mDisplayName;
    public long mTotalSpace;
    public long mUsedSpace;
    public long mMaxFileSize;
}
