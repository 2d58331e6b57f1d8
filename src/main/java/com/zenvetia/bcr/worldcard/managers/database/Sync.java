/*
 * Keeps the local tables that drive Google contact, group and Picasa photo sync: GoogleContactSync
 * holds a row per card, GoogleGroupSync a row per group, and PicasaSync rows per card side. Each
 * contact or group row pairs a local ID with a remote GoogleID, ETags and a ModifiedTime string,
 * plus a Status flag (1 means upload needed) and an Action code (0 nothing, 1 update, 2 add, 3
 * delete). Card-level helpers such as insertSyncContact(String), updateSyncContact and
 * updateSyncContactImage read the current row, advance Status and Action, and write it back
 * through the insert and update routines. For a pending upload of a card that no longer exists,
 * those routines remove or mark the row instead. Methods that use the shared static mSQL handle
 * from DatabaseBase check it first and return -1, null, an empty result or nothing when it is
 * null, while rebuildSyncTable and deleteSyncTable reset the tables wholesale.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.api.services.model.PicasaInfo;
import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;

public class Sync extends DatabaseBase {
	/**
	 * Column positions in GoogleGroupSync and GoogleContactSync rows read through SELECT *;
	 * position 0 is not read by these queries, and the indexes hold only while the tables keep
	 * this column order.
	 */
	private static final int SYNC_LOCAL_ID = 1;
	private static final int SYNC_GOOGLE_ID = 2;
	private static final int SYNC_ETAG = 3;
	private static final int SYNC_MODIFIED_TIME = 4;
	private static final int SYNC_STATUS = 5;
	private static final int SYNC_ACTION = 6;
	private static final int SYNC_EXT1 = 7;
	private static final int SYNC_EXT2 = 8;
	private static final int SYNC_PHOTO_ETAG = 9;
	private static final int SYNC_FRONT_ETAG = 10;
	private static final int SYNC_REAR_ETAG = 11;
	
	/**
	 * Column positions in PicasaSync rows read through SELECT *; querySyncRearPicasa also reads
	 * position 0 as the record ID that updateSyncPicasaByRecordID needs.
	 */
	private static final int PICASA_CARD_ID = 1;
	private static final int PICASA_ALBUM_ID = 2;
	private static final int PICASA_PHOTO_ID = 3;
	private static final int PICASA_SELF_LINK = 4;
	private static final int PICASA_SIDE = 5;
	private static final int PICASA_EXT1 = 6;
	
	public Sync() {
	}
	
	/**
	 * Returns one entry per GoogleGroupSync row, flags the listed local IDs as system groups, then
	 * fills each name in a second pass after the cursor is closed. An empty list comes back when
	 * mSQL is null or the table is empty.
	 */
	public static ArrayList<SyncEntry> querySyncGroup() {
		ArrayList<SyncEntry> vEntries = new ArrayList<SyncEntry>();
    	if (mSQL != null) {
    		SyncEntry stEntry = null;    		
    		
        	Cursor cur = mSQL.rawQuery("SELECT * FROM GoogleGroupSync", null);
    		
    		if (cur != null) {
    			while (cur.moveToNext()) {
    				stEntry = new SyncEntry();
    				stEntry.mLocalID = cur.getString(SYNC_LOCAL_ID);
    				stEntry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
    				stEntry.mETag = cur.getString(SYNC_ETAG);
    				stEntry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
    				stEntry.mStatus = cur.getInt(SYNC_STATUS);
    				stEntry.mAction = cur.getInt(SYNC_ACTION);
    				// Local IDs are compared as text against 1 to 7 and 100; the four default
    				// groups 4 to 7 that rebuildSyncTable recreates are among them.
    				if ((stEntry.mLocalID != null && stEntry.mLocalID.compareTo(String.valueOf(1)) == 0)
    						|| stEntry.mLocalID.compareTo(String.valueOf(2)) == 0
							|| stEntry.mLocalID.compareTo(String.valueOf(3)) == 0
							|| stEntry.mLocalID.compareTo(String.valueOf(4)) == 0
							|| stEntry.mLocalID.compareTo(String.valueOf(5)) == 0
							|| stEntry.mLocalID.compareTo(String.valueOf(6)) == 0
							|| stEntry.mLocalID.compareTo(String.valueOf(7)) == 0
                            || stEntry.mLocalID.compareTo(String.valueOf(100)) == 0) {
    					stEntry.mIsSystem = true;
    				}
    				
    				vEntries.add(stEntry);
    			}
    			
    			cur.close();
    		}
    	}
    	
    	//Get group name from database    	
    	for (SyncEntry entry: vEntries) {
    		// Integer.valueOf throws NumberFormatException for a null or non-numeric GroupID, so
    		// every row must hold a numeric local ID; a group missing from the group table keeps a
    		// null name.
    		GroupModel groupModle = DBManager.mGroup.queryGroup(Integer.valueOf(entry.mLocalID));
    		if (groupModle != null) {
    			entry.mName = groupModle.mNameExt;
    		}
    	}    	
		
		return vEntries;
	}	
	
	/**
	 * Marks a group for upload after a local change. Only a group that already has a GoogleID gets
	 * its row updated; for an unsynced group a delete (Action 3) removes the row outright, while
	 * any other action leaves the row untouched and returns -1.
	 */
	public static long updateGroupSyncByLocal(int aGroupID, String aModifiedTime, int aAction) {
		long lResult = -1;
		
		if (mSQL != null) {

			//Query group first			
			SyncEntry stEntry = queryModifiedTimeByGroupID(aGroupID);
			if (stEntry.mGoogleID != null && stEntry.mGoogleID.length() > 0) {
				ContentValues cv = new ContentValues();
				
				if (stEntry.mModifiedTime != null && stEntry.mModifiedTime.length() > 0) {
					// Keeps the newer timestamp: the value is written only when aModifiedTime
					// sorts at or after the stored string, compared lexicographically, so the time
					// format must sort in time order. Action, ETag and Status below are written
					// either way.
					if (aModifiedTime.compareTo(stEntry.mModifiedTime) >= 0) {
						cv.put("ModifiedTime", aModifiedTime);	
					}
				} else {
					cv.put("ModifiedTime", aModifiedTime);	
				}
							
				cv.put("Action", aAction);
				// Clearing the ETag and setting Status 1 flags the row for upload even when
				// ModifiedTime was left unchanged.
				cv.put("ETag", "");
				cv.put("Status", 1);
				
				// Returns the number of rows updated, 0 when the group has no row.
				lResult = mSQL.update("GoogleGroupSync", cv, "GroupID=?", new String[] { String.valueOf(aGroupID) });
			} else {
				//Delete if action was delete
				if (aAction == 3) {
					deleteGroupSyncByLocal(String.valueOf(aGroupID));
				}
			}
		}
		
		return lResult;
	}	
	
	//Update Google group id
	public static long updateGroupSyncByLocal(String aLocalID, String aGoogleID,
			String aETag, String aModifiedTime) {
		// Records a finished group upload: stores the remote ID, ETag and time and sets Status and
		// Action to 0 so the group is not uploaded again. Returns the number of rows updated, 0
		// when no row exists for aLocalID.
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("GoogleID", aGoogleID);
			cv.put("ETag", aETag);
			cv.put("ModifiedTime", aModifiedTime);
			cv.put("Status", 0); //No need to upload
			cv.put("Action", 0); //No need to upload
						
			lResult = mSQL.update("GoogleGroupSync", cv, "GroupID=?", new String[] { String.valueOf(aLocalID) });
		}
		
		return lResult;
	}	
	
	/**
	 * Reads only LocalID, ModifiedTime and GoogleID of the group's row into a fresh entry; the
	 * entry comes back empty, not null, when no row matches or mSQL is null.
	 */
	public static SyncEntry queryModifiedTimeByGroupID(int aGroupID) {
		SyncEntry stEntry = new SyncEntry();
		
		if (mSQL != null) {
			Cursor cur = mSQL.rawQuery(
					"SELECT * FROM GoogleGroupSync WHERE GroupID=" + aGroupID, 
					null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToNext();
				
				stEntry.mLocalID = cur.getString(SYNC_LOCAL_ID);
				stEntry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
				stEntry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
			}
			
			if (cur != null) {
				cur.close();
			}
		}


		return stEntry;
	}
	
	/**
	 * Removes the group's sync row outright and returns the number of rows deleted.
	 */
	public static long deleteGroupSyncByLocal(String aLocalID) {
		long lResult = -1;
		
		if (mSQL != null) {
			lResult = mSQL.delete("GoogleGroupSync", "GroupID=?", new String[] { String.valueOf(aLocalID) });
		}
		
		return lResult;
	}
	
	/**
	 * Adds a pending group row with the given Status and Action and no GoogleID; insert returns
	 * the new row ID, or -1 on failure.
	 */
	public static long insertGroupSync(String aLocalID, int aStatus, int aAction) {
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			
			cv.put("GroupID", aLocalID);
			cv.put("Status", aStatus);
			cv.put("Action", aAction);

			lResult = mSQL.insert("GoogleGroupSync", null, cv);
			
			cv.clear();
		}
		
		return lResult;
	}
	
	/**
	 * Adds a group row already matched to a remote group, with Status and Action 0 so nothing is
	 * uploaded for it.
	 */
	public static long insertGroupSync(String aLocalID, String aGoogleID,
			String aETag, String aModifiedTime) {
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			
			cv.put("GroupID", aLocalID);
			cv.put("GoogleID", aGoogleID);
			cv.put("ETag", aETag);
			cv.put("ModifiedTime", aModifiedTime);
			cv.put("Status", 0); //Nothing to sync
			cv.put("Action", 0); //Nothing to sync

			lResult = mSQL.insert("GoogleGroupSync", null, cv);
			
			cv.clear();
		}
		
		return lResult;
	}
	
	/**
	 * Inserts a contact sync row from every field of aEntry. A pending non-delete entry (Status 1,
	 * Action other than 3) is inserted only if the card still exists; otherwise deleteSyncContact
	 * clears or marks any existing row and -1 is returned, so no upload is queued for a missing
	 * card.
	 */
	public static long insertSyncContact(SyncEntry aEntry) {
        long lResult = -1;
        boolean bResult = true;
        
        if (mSQL != null) {
        	ContentValues cv = new ContentValues();
        
			cv.put("CardID", aEntry.mLocalID);
			cv.put("GoogleID", aEntry.mGoogleID);
			cv.put("ETag", aEntry.mETag);
			cv.put("ModifiedTime", aEntry.mModifiedTime);
			cv.put("Status", aEntry.mStatus);
			cv.put("Action", aEntry.mAction);
			cv.put("ContactPhotoETag", aEntry.mPhotoETag);
			cv.put("FrontCardETag", aEntry.mFrontETag);
			cv.put("RearCardETag", aEntry.mRearETag);
			cv.put("Ext1", aEntry.mExt1);
						
			if (aEntry.mStatus == 1 && aEntry.mAction != 3) {
				if (DBManager.mCard.queryCardExist(aEntry.mLocalID, 1) == false) {
					DBManager.mSync.deleteSyncContact(aEntry.mLocalID);
					bResult = false;
				}			
			}
			
			if (bResult == true) {
				lResult = mSQL.insert("GoogleContactSync", null, cv);
			}
        }

        return lResult;
	}	
	
	/**
	 * Same as the single-argument insert, but also stores aContactsRawId and does not write Ext1.
	 */
	public static long insertSyncContact(SyncEntry aEntry, String aContactsRawId) {
        long lResult = -1;
        boolean bResult = true;
        
        if (mSQL != null) {
        	ContentValues cv = new ContentValues();
        
			cv.put("CardID", aEntry.mLocalID);
			cv.put("GoogleID", aEntry.mGoogleID);
			cv.put("ETag", aEntry.mETag);
			cv.put("ModifiedTime", aEntry.mModifiedTime);
			cv.put("Status", aEntry.mStatus);
			cv.put("Action", aEntry.mAction);
			cv.put("ContactPhotoETag", aEntry.mPhotoETag);
			cv.put("FrontCardETag", aEntry.mFrontETag);
			cv.put("RearCardETag", aEntry.mRearETag);
			cv.put("ContactsRawId", aContactsRawId);
						
			if (aEntry.mStatus == 1 && aEntry.mAction != 3) {
				if (DBManager.mCard.queryCardExist(aEntry.mLocalID, 1) == false) {
					DBManager.mSync.deleteSyncContact(aEntry.mLocalID);
					bResult = false;
				}			
			}
			
			if (bResult == true) {
				lResult = mSQL.insert("GoogleContactSync", null, cv);
			}
        }

        return lResult;
	}
	
	/**
	 * Overwrites every field of the card's row with aEntry, with no existence or timestamp check;
	 * returns the number of rows updated.
	 */
	public static long updateSyncContact(SyncEntry aEntry) {
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("CardID", aEntry.mLocalID);
			cv.put("GoogleID", aEntry.mGoogleID);
			cv.put("ETag", aEntry.mETag);
			cv.put("ModifiedTime", aEntry.mModifiedTime);
			cv.put("Status", aEntry.mStatus);
			cv.put("Action", aEntry.mAction);
			cv.put("ContactPhotoETag", aEntry.mPhotoETag);
			cv.put("FrontCardETag", aEntry.mFrontETag);
			cv.put("RearCardETag", aEntry.mRearETag);
			cv.put("Ext1", aEntry.mExt1);

			lResult = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aEntry.mLocalID) });
		}
		
		return lResult;
	}

	/**
	 * Overwrites every field of the card's row with aEntry, applying the same missing-card guard
	 * as insertSyncContact.
	 */
	public static long updateSyncContactByGoogle(SyncEntry aEntry) {
    	long lResult = -1;
    	boolean bResult = true;
    	
    	if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("CardID", aEntry.mLocalID);
			cv.put("GoogleID", aEntry.mGoogleID);
			cv.put("ETag", aEntry.mETag);
			cv.put("ModifiedTime", aEntry.mModifiedTime);
			cv.put("Status", aEntry.mStatus);
			cv.put("Action", aEntry.mAction);
			cv.put("ContactPhotoETag", aEntry.mPhotoETag);
			cv.put("FrontCardETag", aEntry.mFrontETag);
			cv.put("RearCardETag", aEntry.mRearETag);
			cv.put("Ext1", aEntry.mExt1);
			
			if (aEntry.mStatus == 1 && aEntry.mAction != 3) {
				if (DBManager.mCard.queryCardExist(aEntry.mLocalID, 1) == false) {
					DBManager.mSync.deleteSyncContact(aEntry.mLocalID);
					bResult = false;
				}
			}			
			
			if (bResult == true) {
				lResult = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aEntry.mLocalID) });
			}
    	}
    	
    	return lResult;
    }
	
	//Update sync contact
	public static long updateSyncContactByLocal(SyncEntry aEntry) {
		// Writes a local change over the stored row found by CardID; nothing is written and -1 is
		// returned when no row exists for the card.
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			SyncEntry syncEntry = querySyncContact(aEntry.mLocalID);
			
			if (syncEntry != null) {
				// For a contact already on the remote side, ModifiedTime only moves forward: it is
				// written when the stored string is empty or sorts strictly before the new one,
				// and otherwise the stored time stays.
				if (syncEntry.mGoogleID != null && syncEntry.mGoogleID.length() > 0) {
					if (syncEntry.mModifiedTime != null && syncEntry.mModifiedTime.length() > 0) {
						if (syncEntry.mModifiedTime.compareTo(aEntry.mModifiedTime) < 0) {
							cv.put("ModifiedTime", aEntry.mModifiedTime);
						}
					} else {
						cv.put("ModifiedTime", aEntry.mModifiedTime);
					}
				} else {
					// Without a GoogleID the contact has no remote copy yet, so an update (1) is
					// turned into an add (2); this also changes the caller's aEntry.
					if (aEntry.mAction == 1) {
						aEntry.mAction = 2;
					}
					cv.put("ModifiedTime", aEntry.mModifiedTime);
				}
				
				//Save new data
				cv.put("CardID", aEntry.mLocalID);
				cv.put("GoogleID", aEntry.mGoogleID);
				cv.put("ETag", aEntry.mETag);
				cv.put("Status", aEntry.mStatus);
				cv.put("Action", aEntry.mAction);
				cv.put("ContactPhotoETag", aEntry.mPhotoETag);
				cv.put("FrontCardETag", aEntry.mFrontETag);
				cv.put("RearCardETag", aEntry.mRearETag);
				cv.put("Ext1", aEntry.mExt1);
				
				
				//Verify card_id first if necessary
				boolean bResult = true;
				// Same missing-card guard as insertSyncContact, run after cv is built; a pending
				// delete (Action 3) skips the check so it can still be recorded.
				if (aEntry.mStatus == 1 && aEntry.mAction != 3) {
					if (DBManager.mCard.queryCardExist(aEntry.mLocalID, 1) == false) {
						DBManager.mSync.deleteSyncContact(aEntry.mLocalID);
						
						bResult = false;
					}
				}		
				
				if (bResult == true) {
					lResult = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aEntry.mLocalID) });
				}
			}
		}
		
		return lResult;
	}	
	
	//Update sync contact
	public static long updateSyncContactByLocal(SyncEntry aEntry, String aContactsRawId) {
		// Variant for changes coming from device contacts: same timestamp and add-or-update rules,
		// but it also stores aContactsRawId, clears ETag, and leaves the photo ETag, card ETags
		// and Ext1 as stored.
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			SyncEntry syncEntry = querySyncContact(aEntry.mLocalID);			
			
			if (syncEntry != null) {
				if (syncEntry.mGoogleID != null && syncEntry.mGoogleID.length() > 0) {
					if (syncEntry.mModifiedTime != null && syncEntry.mModifiedTime.length() > 0) {
						if (syncEntry.mModifiedTime.compareTo(aEntry.mModifiedTime) < 0) {
							cv.put("ModifiedTime", aEntry.mModifiedTime);
						}
					} else {
						cv.put("ModifiedTime", aEntry.mModifiedTime);
					}
				} else {
					if (aEntry.mAction == 1) {
						aEntry.mAction = 2;
					}
					cv.put("ModifiedTime", aEntry.mModifiedTime);
				}
				
				//Save new data
				cv.put("CardID", aEntry.mLocalID);
				// An empty-string GoogleID is not written, so the stored GoogleID survives; a null
				// one is written and clears the column. insertSyncContact passes an empty ID
				// whenever the change did not come from Google.
				if (aEntry.mGoogleID == null || !aEntry.mGoogleID.equals("")) {
					cv.put("GoogleID", aEntry.mGoogleID);
				}				
				
				cv.put("ETag", "");
				cv.put("Status", aEntry.mStatus);
				cv.put("Action", aEntry.mAction);
				cv.put("ContactsRawId", aContactsRawId);
							
				//Verify card_id first if necessary
				boolean bResult = true;
				if (aEntry.mStatus == 1 && aEntry.mAction != 3) {
					if (DBManager.mCard.queryCardExist(aEntry.mLocalID, 1) == false) {
						DBManager.mSync.deleteSyncContact(aEntry.mLocalID);
						
						bResult = false;
					}
				}		
				
				if (bResult == true) {
					lResult = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aEntry.mLocalID) });
				}
			}
		}
		
		return lResult;
	}	
	
	/**
	 * Returns every GoogleContactSync row as an entry, in cursor order; an empty list when the
	 * table is empty or mSQL is null.
	 */
	public static ArrayList<SyncEntry> querySyncContacts() {		
		ArrayList<SyncEntry> vEntries = new ArrayList<SyncEntry>();
    	
		if (mSQL != null) {
    		SyncEntry stEntry = null;    		
    		
        	Cursor cur = mSQL.rawQuery("SELECT * FROM GoogleContactSync", null);
    		
    		if (cur != null) {
    			while (cur.moveToNext()) {
    				stEntry = new SyncEntry();
    				stEntry.mLocalID = cur.getString(SYNC_LOCAL_ID);
    				stEntry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
    				stEntry.mETag = cur.getString(SYNC_ETAG);
    				stEntry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
    				stEntry.mStatus = cur.getInt(SYNC_STATUS);
    				stEntry.mAction = cur.getInt(SYNC_ACTION);
    				stEntry.mPhotoETag = cur.getString(SYNC_PHOTO_ETAG);
    				stEntry.mFrontETag = cur.getString(SYNC_FRONT_ETAG);
    				stEntry.mRearETag = cur.getString(SYNC_REAR_ETAG);
    				stEntry.mExt1 = cur.getString(SYNC_EXT1);
    				
    				vEntries.add(stEntry);
    			}
    			
    			cur.close();
    		}
    	}
    			
		return vEntries;			
	}

	/**
	 * Counts rows waiting for upload (Status 1) by loading them all into a list and returning its
	 * size.
	 */
	public static int querySyncUploadContact() {		
		ArrayList<SyncEntry> vEntries = new ArrayList<SyncEntry>();
    	
		if (mSQL != null) {
    		SyncEntry stEntry = null;    		
    		
        	Cursor cur = mSQL.rawQuery("SELECT * FROM GoogleContactSync WHERE Status=1", null);
    		
    		if (cur != null) {
    			while (cur.moveToNext()) {
    				stEntry = new SyncEntry();
    				stEntry.mLocalID = cur.getString(SYNC_LOCAL_ID);
    				stEntry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
    				stEntry.mETag = cur.getString(SYNC_ETAG);
    				stEntry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
    				stEntry.mStatus = cur.getInt(SYNC_STATUS);
    				stEntry.mAction = cur.getInt(SYNC_ACTION);
    				stEntry.mPhotoETag = cur.getString(SYNC_PHOTO_ETAG);
    				stEntry.mFrontETag = cur.getString(SYNC_FRONT_ETAG);
    				stEntry.mRearETag = cur.getString(SYNC_REAR_ETAG);
    				stEntry.mExt1 = cur.getString(SYNC_EXT1);
    				
    				vEntries.add(stEntry);
    			}
    			
    			cur.close();
    		}
    	}
    			
		return vEntries.size();			
	}
	
	//Query sync records
	public static ArrayList<SyncEntry> querySyncContact() {		
		// Returns every GoogleContactSync row, reading the same columns as querySyncContacts.
		ArrayList<SyncEntry> vEntries = new ArrayList<SyncEntry>();
    	
		if (mSQL != null) {
    		SyncEntry stEntry = null;    		
    		
        	Cursor cur = mSQL.rawQuery("SELECT * FROM GoogleContactSync", null);
    		
    		if (cur != null) {
    			while (cur.moveToNext()) {
    				stEntry = new SyncEntry();
    				stEntry.mLocalID = cur.getString(SYNC_LOCAL_ID);
    				stEntry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
    				stEntry.mETag = cur.getString(SYNC_ETAG);
    				stEntry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
    				stEntry.mStatus = cur.getInt(SYNC_STATUS);
    				stEntry.mAction = cur.getInt(SYNC_ACTION);
    				stEntry.mPhotoETag = cur.getString(SYNC_PHOTO_ETAG);
    				stEntry.mFrontETag = cur.getString(SYNC_FRONT_ETAG);
    				stEntry.mRearETag = cur.getString(SYNC_REAR_ETAG);
    				stEntry.mExt1 = cur.getString(SYNC_EXT1);
    				
    				vEntries.add(stEntry);
    			}
    			
    			cur.close();
    		}
    	}
    			
		return vEntries;			
	}
	
	/**
	 * Returns the first row for aCardID, or null when none exists; the card-level helpers use null
	 * to choose between inserting and updating.
	 */
	public static SyncEntry querySyncContact(String aCardID) {		
		SyncEntry entry = null;
		if(mSQL != null){
			Cursor cur = mSQL.rawQuery("SELECT * FROM GoogleContactSync WHERE CardID=?", new String[] { String.valueOf(aCardID) });
			
			if(cur != null){
				if (cur.moveToNext()) {
					entry = new SyncEntry();
					entry.mLocalID = cur.getString(SYNC_LOCAL_ID);
					entry.mGoogleID = cur.getString(SYNC_GOOGLE_ID);
    				entry.mETag = cur.getString(SYNC_ETAG);
    				entry.mModifiedTime = cur.getString(SYNC_MODIFIED_TIME);
					entry.mStatus = cur.getInt(SYNC_STATUS);
    				entry.mAction = cur.getInt(SYNC_ACTION);
    				entry.mPhotoETag = cur.getString(SYNC_PHOTO_ETAG);
    				entry.mFrontETag = cur.getString(SYNC_FRONT_ETAG);
    				entry.mRearETag = cur.getString(SYNC_REAR_ETAG);
    				entry.mExt1 = cur.getString(SYNC_EXT1);
				}
				cur.close();
			}
	    	
		}
		
		return entry;
	}	
	
	/**
	 * Queues a card for upload after a local edit. A new row starts as Status 1, Action 2 (add).
	 * An existing row gets a fresh timestamp and Status 1, and if its last sync finished (Action
	 * 0) it becomes an update when it has a GoogleID and an add otherwise; pending actions 1, 2
	 * and 3 are kept.
	 */
	public static void insertSyncContact(String aCardID) {
		SyncEntry stSyncEntry = querySyncContact(aCardID);
		if (stSyncEntry == null) {
			stSyncEntry = new SyncEntry();
			stSyncEntry.mLocalID = aCardID;
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();			
			stSyncEntry.mStatus = 1; //Need to upload
			stSyncEntry.mAction = 2; //Add new action
			// With Status 1 and Action 2 the insert first checks that the card exists.
			insertSyncContact(stSyncEntry);
		} else {  
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
									
			if (stSyncEntry.mAction == 0) { //Was sync success
				if (stSyncEntry.mGoogleID != null && stSyncEntry.mGoogleID.length() != 0) {
					stSyncEntry.mAction = 1; //Update
				} else {
					stSyncEntry.mAction = 2; //Add
				}
			}
			
			// updateSyncContactByLocal re-reads the stored row and writes the new time only if it
			// sorts after the stored one.
			updateSyncContactByLocal(stSyncEntry);
		}
	}
	
	//Insert sync table from contacts
	public static void insertSyncContact(String aCardID, String aContactsRawId, String aGoogleID, 
			String aContactsImageDir, boolean aSyncFromGoogle, Context ctx, String aExt1) {
		
	
		// Registers a card that came from device contacts or from Google. A new row is written as
		// already in sync (Status 0, Action 0); an existing row becomes a pending update carrying
		// the derived GoogleID and aContactsRawId.
		SyncEntry stSyncEntry = querySyncContact(aCardID);

		String strRealGoogleID="";
		//save real googleid
		if(aGoogleID!=null&&!aGoogleID.equals("")&&aSyncFromGoogle){//suppose there is directory in googleid
			String[] strTokens = aGoogleID.split("/");
			for(int i = 0 ; i <strTokens.length-2;i++){
				strRealGoogleID = strRealGoogleID + strTokens[i]+"/";
			
			}
			strRealGoogleID = strRealGoogleID + "full/" + strTokens[strTokens.length-1];
		}

		
		// A mapping row is added only for a local change without Ext1, and only when the first
		// element returned by queryRawId is empty; aExt1 must not be null.
		if(aExt1.equals("") && !aSyncFromGoogle && DBManager.mMapping.queryRawId(aCardID, aContactsImageDir, ctx)[0].equals("")){	
			DBManager.mMapping.insertMappingTable(aCardID, aContactsRawId, aGoogleID, aContactsImageDir, ctx);
		}

		if (stSyncEntry == null) {
			stSyncEntry = new SyncEntry();
			stSyncEntry.mLocalID = aCardID;
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mGoogleID = strRealGoogleID;			
			stSyncEntry.mStatus = 0; //nothing to upload
			stSyncEntry.mAction = 0; //nothing
			// Status 0 means this insert skips the missing-card check.
			insertSyncContact(stSyncEntry, aContactsRawId);
		} else {		
			stSyncEntry.mGoogleID = strRealGoogleID;	
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
									
			// Any existing row becomes an update, whatever its last action was.
			stSyncEntry.mAction = 1; //Update
			
			updateSyncContactByLocal(stSyncEntry, aContactsRawId);
		}
	}	
	
	/**
	 * Queues a card after an edit using the same rules as insertSyncContact(String); when
	 * aIsChangeImage is true the stored contact photo ETag is also cleared.
	 */
	public static void updateSyncContact(String aCardID, boolean aIsChangeImage) {
		SyncEntry stSyncEntry = querySyncContact(aCardID);
		Log.i("ZenveTia", "updateSyncContact getSyncEntry="+stSyncEntry+",aIsChangeImage=" + aIsChangeImage);
		
		if (stSyncEntry == null) {
			stSyncEntry = new SyncEntry();
			stSyncEntry.mLocalID = aCardID;
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
			stSyncEntry.mAction = 2; //Add new action
			insertSyncContact(stSyncEntry);
		} else {			
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
									
			if (stSyncEntry.mAction == 0) { //Was sync success
				if (stSyncEntry.mGoogleID != null && stSyncEntry.mGoogleID.length() != 0) {
					stSyncEntry.mAction = 1; //Update
				} else {
					stSyncEntry.mAction = 2; //Add
				}
			}
			
			if (aIsChangeImage == true) {
				// The empty photo ETag is written with the rest of the row by
				// updateSyncContactByLocal.
				stSyncEntry.mPhotoETag = "";
			}
			
			Log.i("ZenveTia", "updateSyncContact mPhotoETag="+stSyncEntry.mPhotoETag+",mFrontETag="+stSyncEntry.mFrontETag+",mRearETag="+stSyncEntry.mRearETag);
			updateSyncContactByLocal(stSyncEntry);
		}
	}	
	
	//Update Contacts
	public static void updateSyncContactImage(String aCardID, boolean aIsFront) {
		// Queues the card like updateSyncContact, but clears the front or rear card ETag, chosen
		// by aIsFront.
		SyncEntry stSyncEntry = querySyncContact(aCardID);
		
		if (stSyncEntry == null) {
			stSyncEntry = new SyncEntry();
			stSyncEntry.mLocalID = aCardID;
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
			stSyncEntry.mAction = 2; //Add new action
			insertSyncContact(stSyncEntry);
		} else {			
			stSyncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
			stSyncEntry.mStatus = 1; //Need to upload
									
			if (stSyncEntry.mAction == 0) { //Was sync success
				if (stSyncEntry.mGoogleID != null && stSyncEntry.mGoogleID.length() != 0) {
					stSyncEntry.mAction = 1; //Update
				} else {
					stSyncEntry.mAction = 2; //Add
				}
			}
			
			if (aIsFront == true) {
				stSyncEntry.mFrontETag = "";
			} else {
				stSyncEntry.mRearETag = "";
			}
			
			updateSyncContactByLocal(stSyncEntry);
		}
	}
	
	/**
	 * Saves a card received from sync. Returns -1 if mSQL is null or the card insert fails, 0 if
	 * the card was saved but is not in group 3, and otherwise the value returned by the batch
	 * save.
	 */
	public static long saveSyncFieldToDatabase(Context context, CardModel aCard, int aOperation) {
		long card_id = -1;		
		
		if (mSQL != null) {
			//Insert comleted card
			if (DBManager.mCard.insertCompletedCard(context, aCard, false, false, true) == true) {
				card_id = 0;
				
				//Insert card to contact group
            	boolean inContact = false;
            	// Looks for group 3 in the card's groups and stops at the first match.
            	for(GroupModel gModel : aCard.mGroups){
            		if(gModel.mID == 3){
            			inContact = true;
            			break;
            		}
            	}    
            	
            	if(inContact == true){            		
            		//Save to the contact group batch
            		card_id = DBManager.mBatch.saveCardModelToBatchBySync(context, aCard, 
                			3, 0, 1, true);
            		
            		// For operation 2 the batch save runs a second time with its last argument
            		// false, and card_id becomes that second result.
            		if (aOperation == 2) {
                		card_id = DBManager.mBatch.saveCardModelToBatchBySync(context, aCard, 
                			3, 0, 1, false);
                	}
            	}	
			}
		}
	
		return card_id;
	}
	
	/**
	 * Removes the card's sync and mapping rows outright, even when the contact exists remotely;
	 * only the GoogleContactSync delete count is returned.
	 */
	public static long deleteSyncContactByCardID(String aCardID) {
		long lRst = -1;
		
		if (mSQL != null) {
			lRst = mSQL.delete("GoogleContactSync", "CardID=?", new String[] { String.valueOf(aCardID) });
			mSQL.delete("Mapping_Table", "CardID=?", new String[] { String.valueOf(aCardID) });
		}
		
		return lRst;
	}
	
	/**
	 * Handles a local card delete. A contact with a GoogleID keeps its row as a pending delete
	 * (Status 1, Action 3) so the removal can be uploaded, while one with no GoogleID loses its
	 * row. The mapping row is removed in both cases, and the update or delete count is returned.
	 */
	public static long deleteSyncContact(String aCardID) {
		long lRst = -1;
		
		if (mSQL != null) {
			SyncEntry stEntry = querySyncContact(aCardID);
			if (stEntry != null && stEntry.mGoogleID != null && stEntry.mGoogleID.length() != 0) {
				//Set upload action
				ContentValues cv = new ContentValues();
				cv.put("Status", 1); //Need to upload
				cv.put("Action", 3); //Delete action
				

				lRst = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aCardID) });
				mSQL.delete("Mapping_Table", "CardID=?", new String[] { String.valueOf(aCardID) });
			} else { //Google ID was empty
				//Directly remove from table				
				lRst = mSQL.delete("GoogleContactSync", "CardID=?", new String[] { String.valueOf(aCardID) });
				mSQL.delete("Mapping_Table", "CardID=?", new String[] { String.valueOf(aCardID) });
			}
		}
		
		return lRst;
	}	
	
	/**
	 * With aCheckGoogleID false both rows are deleted. With it true, an empty aGoogleID deletes
	 * only the sync row, an aGoogleID equal to aCardID marks the row as a pending delete and drops
	 * its mapping row, and any other value, including null, changes nothing and returns -1.
	 */
	public static long deleteSyncContact(String aCardID, String aGoogleID, boolean aCheckGoogleID) {
		long lRst = -1;
		
		if (mSQL != null) {
			if (aCheckGoogleID == true) {
				if (aGoogleID != null && aGoogleID.length() == 0) {
					//Directly remove from table				
					lRst = mSQL.delete("GoogleContactSync", "CardID=?", new String[] { String.valueOf(aCardID) });
				} else if (aGoogleID != null && aGoogleID.compareTo(aCardID) == 0) {
					//Set upload action
					ContentValues cv = new ContentValues();
					cv.put("Status", 1); //Need to upload
					cv.put("Action", 3); //Delete action	
					
					
					lRst = mSQL.update("GoogleContactSync", cv, "CardID=?", new String[] { String.valueOf(aCardID) });
					mSQL.delete("Mapping_Table", "CardID=?", new String[] { String.valueOf(aCardID) });
				}
			} else {
				lRst = mSQL.delete("GoogleContactSync", "CardID=?", new String[] { String.valueOf(aCardID) });
				mSQL.delete("Mapping_Table", "CardID=?", new String[] { String.valueOf(aCardID) });
			}
		}
		
		return lRst;
	}	
	
	/**
	 * Returns the CardID of each PicasaSync row whose Ext1 is the text '1'; a card with several
	 * such rows appears more than once.
	 */
	public static ArrayList<String> querySyncPicasaExt1() {		
		ArrayList<String> entrys = new ArrayList<String>();
    	
		if (mSQL != null) {
        	Cursor cur = mSQL.rawQuery("SELECT * FROM " + "PicasaSync WHERE Ext1='1'" , null);
    		
    		if (cur != null) {
    			while (cur.moveToNext()) {
    				entrys.add(cur.getString(PICASA_CARD_ID));
    			}
    			
    			cur.close();
    		}
    	}
    			
		return entrys;		
	}
	
	/**
	 * Returns the first PicasaSync row for the card and side, or null when there is none;
	 * mRecordID is left unset.
	 */
	public static PicasaInfo querySyncPicasa(String aCardID, int aSide) {		
		PicasaInfo entry = null;
    	
		if (mSQL != null) {
        	Cursor cur = mSQL.rawQuery("SELECT * FROM " + 
        			"PicasaSync WHERE CardID=? AND Side=" + aSide
        			, new String[] { String.valueOf(aCardID) });
    		
    		if (cur != null) {
    			if (cur.getCount() > 0) {
    				cur.moveToNext();
    				
    				entry = new PicasaInfo();
    				
    				entry.mCardID = cur.getString(PICASA_CARD_ID);
    				entry.mAlbumID = cur.getString(PICASA_ALBUM_ID);
    				entry.mPhotoID = cur.getString(PICASA_PHOTO_ID);
    				entry.mSelfLink = cur.getString(PICASA_SELF_LINK);
    				entry.mSide = cur.getInt(PICASA_SIDE);
    				entry.mExt1 = cur.getString(PICASA_EXT1);
    			}
    			
    			cur.close();
    		}
    	}
    			
		return entry;		
	}	
	
	/**
	 * Returns the last of the card's Side 1 rows, but only when there are two or more of them; a
	 * single row gives null. Unlike querySyncPicasa it fills mRecordID from column 0, which
	 * updateSyncPicasaByRecordID uses.
	 */
	public static PicasaInfo querySyncRearPicasa(String aCardID) {		
		PicasaInfo entry = null;
    	
		if (mSQL != null) {
        	Cursor cur = mSQL.rawQuery("SELECT * FROM " + 
        			"PicasaSync WHERE CardID=? AND Side=1"
        			, new String[] { String.valueOf(aCardID) });
    		
    		if (cur != null) {
    			if (cur.getCount() > 1) {
    				cur.moveToLast();
    				
    				entry = new PicasaInfo();
    				
    				entry.mRecordID = cur.getString(0);
    				entry.mCardID = cur.getString(PICASA_CARD_ID);
    				entry.mAlbumID = cur.getString(PICASA_ALBUM_ID);
    				entry.mPhotoID = cur.getString(PICASA_PHOTO_ID);
    				entry.mSelfLink = cur.getString(PICASA_SELF_LINK);
    				entry.mSide = cur.getInt(PICASA_SIDE);
    				entry.mExt1 = cur.getString(PICASA_EXT1);
    				
    			}
    			
    			cur.close();
    		}
    	}
    			
		return entry;		
	}	
	
	/**
	 * Returns each distinct non-empty CardID among PicasaSync rows whose AlbumID is not null and
	 * not empty.
	 */
	public static ArrayList<String> queryAllPicasa() {	
		ArrayList<String> vCardID = new ArrayList<String>();
		String strCardID = null;
    	
		if (mSQL != null) {
        	Cursor cur = mSQL.rawQuery("SELECT DISTINCT CardID" + 
        			" FROM PicasaSync" + 		
        			" WHERE AlbumID IS NOT NULL AND " +
        			"AlbumID!=\""
					+ "\""
        			, 
        			null);
    		
    		if (cur != null && cur.getCount() > 0) {
    			while (cur.moveToNext()) {
    				strCardID = cur.getString(0);
    				if (strCardID != null && strCardID.length() > 0) {
    					vCardID.add(strCardID);
    				}
    			}
    			
    			cur.close();
    		}
    	}
    			
		return vCardID;	
	}
	
	/**
	 * Adds one row for a card side without checking for an existing one, so calling it twice for
	 * the same side leaves two rows, the case querySyncRearPicasa looks for.
	 */
	public static long insertSyncPicasa(PicasaInfo aEntry) {
		long lRtn = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("CardID", aEntry.mCardID);
			cv.put("AlbumID", aEntry.mAlbumID);
			cv.put("PhotoID", aEntry.mPhotoID);
			cv.put("SelfLink", aEntry.mSelfLink);
			cv.put("Side", aEntry.mSide);
			cv.put("Ext1", aEntry.mExt1);

			lRtn = mSQL.insert("PicasaSync", null, cv);
			
			cv.clear();
		}
		
		return lRtn;
	}
	
	/**
	 * Deletes every row for the card and side and returns the count.
	 */
	public static long deleteSyncPicasa(String aCardID, int aSide) {
		long lRst = -1;
		
		if (mSQL != null) {
			lRst = mSQL.delete("PicasaSync", 
					"CardID=? AND " +
					"Side=" + aSide
					, new String[] { String.valueOf(aCardID) });
		}
		
		return lRst;
	}
	
	/**
	 * Changes only Ext1, on every row matching the card and side.
	 */
	public static long updateSyncPicasa(PicasaInfo aEntry) {
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("Ext1", aEntry.mExt1);

			lResult = mSQL.update("PicasaSync", cv, 
					"CardID=? AND " +
					"Side=" + aEntry.mSide					
					, new String[] { String.valueOf(aEntry.mCardID) });
		}
		
		return lResult;
	}
	
	/**
	 * Changes Ext1 on the single row named by mRecordID, as set by querySyncRearPicasa; with a
	 * null mRecordID the condition reads RecordID=null, which matches no row.
	 */
	public static long updateSyncPicasaByRecordID(PicasaInfo aEntry) {
		long lResult = -1;
		
		if (mSQL != null) {
			ContentValues cv = new ContentValues();
			cv.put("Ext1", aEntry.mExt1);

			lResult = mSQL.update("PicasaSync", cv, 
					"RecordID=" + aEntry.mRecordID
					, null);
		}
		
		return lResult;
	}	
	
	
	
	/*
	 * Resets the sync tables so that contacts and groups are uploaded again
	 */
	public static void rebuildSyncTable(Context context) {
		// Pending deletes are dropped first, because the reset below turns every remaining row
		// into a fresh add (Status 1, Action 2) with no GoogleID, ETags or time.
		if (mSQL != null) {
			//Delete sync action
			mSQL.delete("GoogleContactSync", "Action=3", null);
			//Reset contacts sync
			mSQL.execSQL("UPDATE GoogleContactSync SET Status=1, Action=2, GoogleID='', " +
					"ETag='', ModifiedTime='', ContactPhotoETag='', FrontCardETag='', " +
					"GoogleID='', RearCardETag=''");					
			
			// Group IDs come from WCGroup, the group table, not from GoogleGroupSync, so the
			// rebuilt sync rows follow the groups that exist.
			ArrayList<String> vAvalGroups = new ArrayList<String>();
			
	    	Cursor cursor = mSQL.rawQuery("SELECT DISTINCT " + 
	    			"GroupID FROM WCGroup", null);
	    	// The condition checks the cursor for null on each pass, so a null cursor leaves the
	    	// list empty and only the default groups are added below.
	    	while (cursor != null && cursor.moveToNext()) {
	    		String groupID = cursor.getString(cursor.getColumnIndex("GroupID"));
	    		if (groupID != null && groupID.length() > 0) {
	    			vAvalGroups.add(groupID);
	    		}	    		
	    	}
	    	
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    	
			
			
			//Delete all group sync records
			mSQL.delete("GoogleGroupSync", null, null);
			
			// Flags which of the default groups 4 to 7 already exist; each missing one is
			// recreated in WCGroup and added to the list.
			boolean bMyContacts = false;
			boolean bFriends = false;
			boolean bFamily = false;
			boolean bCoWorkers = false;
			for (String groupID: vAvalGroups) {
				if (groupID.equals(String.valueOf(4))) {
					bMyContacts = true;
					continue;
				}
				if (groupID.equals(String.valueOf(5))) {
					bFriends = true;
					continue;
				}				
				if (groupID.equals(String.valueOf(6))) {
					bFamily = true;
					continue;
				}				
				if (groupID.equals(String.valueOf(7))) {
					bCoWorkers = true;
					continue;
				}				
			}
			
			if (bMyContacts == false) {
				ContentValues cv = new ContentValues();
				cv.put("GroupID", String.valueOf(4));
				cv.put("GroupNameExt", context.getResources().getString(R.string.Com_DefaultGroup_MyContacts));
				// GroupName gets the current time in milliseconds appended to the localized name,
				// while GroupNameExt keeps the plain name.
				cv.put("GroupName", context.getResources().getString(R.string.Com_DefaultGroup_MyContacts) +
						(new Date().getTime()));
				
				mSQL.insert("WCGroup", null, cv);
				
				// Adding the ID here makes the loop below create the group's idle sync row.
				vAvalGroups.add(String.valueOf(4));
			}
			
			if (bFriends == false) {
				ContentValues cv = new ContentValues();
				cv.put("GroupID", String.valueOf(5));
				cv.put("GroupNameExt", context.getResources().getString(R.string.Com_DefaultGroup_Friends));
				cv.put("GroupName", context.getResources().getString(R.string.Com_DefaultGroup_Friends) +
						(new Date().getTime()));
				
				mSQL.insert("WCGroup", null, cv);			
				
				vAvalGroups.add(String.valueOf(5));
			}
			
			if (bFamily == false) {
				ContentValues cv = new ContentValues();
				cv.put("GroupID", String.valueOf(6));
				cv.put("GroupNameExt", context.getResources().getString(R.string.Com_DefaultGroup_Family));
				cv.put("GroupName", context.getResources().getString(R.string.Com_DefaultGroup_Family) +
						(new Date().getTime()));
				
				mSQL.insert("WCGroup", null, cv);				
				
				vAvalGroups.add(String.valueOf(6));
			}
			
			if (bCoWorkers == false) {
				ContentValues cv = new ContentValues();
				cv.put("GroupID", String.valueOf(7));
				cv.put("GroupNameExt", context.getResources().getString(R.string.Com_DefaultGroup_Coworkers));
				cv.put("GroupName", context.getResources().getString(R.string.Com_DefaultGroup_Coworkers) +
						(new Date().getTime()));
				
				mSQL.insert("WCGroup", null, cv);
				
				vAvalGroups.add(String.valueOf(7));
			}
			
			//Insert group sync
			for (String groupID: vAvalGroups) {
				// Groups 1, 2, 3 and 100 get no sync row. Default groups 4 to 7 get an idle row
				// (Status 0, Action 0), and every other group gets a pending add (Status 1, Action
				// 2); all rows start with empty GoogleID, ETag and ModifiedTime.
				if (groupID.compareTo(String.valueOf(1)) != 0 &&
						groupID.compareTo(String.valueOf(2)) != 0 &&
						groupID.compareTo(String.valueOf(3)) != 0 &&
						groupID.compareTo(String.valueOf(100)) != 0) {
					if (groupID.compareTo(String.valueOf(4)) != 0 &&
							groupID.compareTo(String.valueOf(5)) != 0 &&
							groupID.compareTo(String.valueOf(6)) != 0 &&
							groupID.compareTo(String.valueOf(7)) != 0) {
					ContentValues cv = new ContentValues();
					cv.put("GroupID", groupID);
					cv.put("Status", 1); //Need upload
					cv.put("Action", 2); //Create new group
					
					cv.put("GoogleID", "");
					cv.put("ETag", "");
					cv.put("ModifiedTime", "");
					
					mSQL.insert("GoogleGroupSync", null, cv);
					} else {
							ContentValues cv = new ContentValues();
							cv.put("GroupID", groupID);
							cv.put("Status", 0); //No Need upload
							cv.put("Action", 0); //nothing group
							
							cv.put("GoogleID", "");
							cv.put("ETag", "");
							cv.put("ModifiedTime", "");
							
							mSQL.insert("GoogleGroupSync", null, cv);
					}
				}
			}
			
			//Delete picasa table
			mSQL.delete("PicasaSync", null, null);
		}
	}	
	
	/*
	 * Removes pending delete records and clears the Picasa table
	 */
	public static void deleteSyncTable() {
		// Drops rows waiting for a remote delete from both sync tables and empties PicasaSync; all
		// other group and contact rows stay as they are.
		if (mSQL != null) {
			//Delete sync action
			mSQL.delete("GoogleGroupSync", "Action=3", null);
			mSQL.delete("GoogleContactSync", "Action=3", null);
			mSQL.delete("PicasaSync", null, null);
		}
	}
	
}
