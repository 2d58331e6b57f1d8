/*
 * Holds identifiers and a self link for one photo; mSide defaults to 1.
 */
package com.google.api.services.model;

public final class PicasaInfo {
    public String mCardID;
    public String mAlbumID;
    public String mPhotoID;
    public String mSelfLink;
    public int mSide = 1;
    public String mRecordID;
    public String mExt1;
}
