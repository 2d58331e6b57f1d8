/*
 * Keeps per-contact sync bookkeeping: a delete flag, the remote contact ID and ETag, album and
 * photo IDs for a front and a rear image, and a modified time. String fields start empty and the
 * time starts null. The four image IDs are set only together through setImageInfo and read back by
 * getters that take a front-or-rear flag.
 */
package com.google.api.services.contact;

import com.google.gdata.data.DateTime;

public class ContactSyncInfo {
    private boolean mIsDelete = false;
    // Google Contact ID
    private String mContactID = "";
    // Google Contact ETag
    private String mContactETag = "";
    // PicasaWeb Album ID
    private String mFrontAlbumID = "";
    private String mFrontPhotoID = "";
    private String mRearAlbumID = "";
    private String mRearPhotoID = "";

    private DateTime mModifiedTime = null;

    public ContactSyncInfo() {
        mIsDelete = false;

        mContactID = "";
        mContactETag = "";
        mFrontAlbumID = "";
        mFrontPhotoID = "";
        mRearAlbumID = "";
        mRearPhotoID = "";

        mModifiedTime = null;
    }

    public boolean getIsDelete() {

        return mIsDelete;
    }

    public void setIsDelete(boolean isDelete) {

        mIsDelete = isDelete;
    }

    public String getContactID() {

        return mContactID;
    }

    public String getContactETag() {

        return mContactETag;
    }

    /**
     * true selects the front value, false the rear one; getPhotoID follows the same rule.
     */
    public String getAlbumID(boolean front) {
        return front ? mFrontAlbumID : mRearAlbumID;
    }

    public String getPhotoID(boolean front) {
        return front ? mFrontPhotoID : mRearPhotoID;
    }

    public DateTime getModifiedTime() {

        return mModifiedTime;
    }

    public void setContactID(String id) {

        mContactID = id;
    }

    public void setContactETag(String eTag) {

        mContactETag = eTag;
    }

    /**
     * Clears all four image IDs, then fills them from res split on '*'. Each segment must start
     * with one of the four six-character tags; the text after the tag becomes the value, unknown
     * segments are skipped, and a repeated tag keeps its last value. Example: "&FAID=a1*&BPID=p9"
     * gives front album "a1" and rear photo "p9", leaving the other two empty. Null res leaves all
     * four empty.
     */
    public void setImageInfo(String res) {

        mFrontAlbumID = "";
        mFrontPhotoID = "";
        mRearAlbumID = "";
        mRearPhotoID = "";

        if (res != null) {

            String[] ids = res.split("[*]");
            for (String id : ids) {
                if (id.startsWith("&FAID=")) {
                    mFrontAlbumID = id.substring(id.indexOf("&FAID=") + 6);
                } else if (id.startsWith("&FPID=")) {
                    mFrontPhotoID = id.substring(id.indexOf("&FPID=") + 6);
                } else if (id.startsWith("&BAID=")) {
                    mRearAlbumID = id.substring(id.indexOf("&BAID=") + 6);
                } else if (id.startsWith("&BPID=")) {
                    mRearPhotoID = id.substring(id.indexOf("&BPID=") + 6);
                }
            }
        }
    }

    public void setModifiedTime(DateTime modifiedTime) {
        mModifiedTime = modifiedTime;
    }

}
