package com.zenvetia.cloudstorage;

/**
 * One file or folder on a cloud storage service, filled in by the backend that listed it.
 * mType is "folder" for folders and the MIME type for files; mServiceProvider tags the backend
 * the entry came from, so an entry is only used with the service it belongs to. Times are UTC
 * strings in "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" form, or null when unknown.
 */
public class CloudEntry {
    public int mServiceProvider;
    public String mType;
    public String mId;
    public String mName;
    public String mPath;
    public long mFileSize;
    public String mDownloadUrl;
    public String mAlternateLink;
    public String mThumbnailLink;
    public String mCreatedTime;
    public String mModifiedTime;
    public String mHashCode;
    public String mDescription;
}
