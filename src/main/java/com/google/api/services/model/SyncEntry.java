/*
 * Carries one contact's sync record: local and Google IDs, times and ETags as strings, action and
 * status codes defaulting to zero, and image links defaulting to empty.
 */
package com.google.api.services.model;

public final class SyncEntry {

    public int mStatus = 0;

    public String mName;
    public String mLocalID;
    public String mGoogleID;
    public String mModifiedTime;

    public String mOrgTime;

    public String mETag;  // contact etag
    public String mFrontETag;
    public String mRearETag;
    public String mPhotoETag;
    public int mAction = 0;

    public boolean mIsSystem = false;
    public boolean mIsFound = false;

    public String mFrontImageLink = "";
    public String mRearImageLink = "";

    public String mExt1;
}
