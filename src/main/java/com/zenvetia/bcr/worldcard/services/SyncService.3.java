package com.zenvetia.bcr.worldcard.services;
import android.app.Service;
import android.content.Intent;
import android.util.Log;
import com.google.api.services.contact.ContactsSync;
import com.google.api.services.model.SyncEntry;
import com.google.api.services.picasa.OAuthTask;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.util.ServiceException;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

public class SyncService extends Service {

    private OAuthTask mOAuthTask = null;
	private int mSyncStatus = 0;
	/**
	 * Static, so the default group is shared by every instance of the service.
	 */
	private static int mDefaultGroupID = 1;

	/**
	 * Reconciles the local group sync table with Google contact groups, applies the resulting
	 * inserts, updates and deletes on both sides, and returns the merged list. On any caught
	 * exception it returns null and sets mSyncStatus to -2. Work already written to the database
	 * or to Google before the failure is not rolled back.
	 */
	private ArrayList<SyncEntry> doGroupSync( boolean fullSync,
			 String lastSyncDate )
            throws ServiceException, IOException {
		
		ArrayList<SyncEntry> groupSyncList = Sync.querySyncGroup();
		
		try {

			ArrayList<SyncEntry> googleEntryList = new ArrayList<SyncEntry>();
			
			if (fullSync == true) {
				for (ContactGroupEntry entry : ContactsSync.queryGroups(SyncServices.mContactsService)) {
					
					SyncEntry tempEntry = new SyncEntry();
					tempEntry.mName = entry.getTitle().getPlainText();
					tempEntry.mGoogleID = entry.getId();
					tempEntry.mModifiedTime = entry.getUpdated().toString();
					tempEntry.mETag = entry.getEtag();
					
					if( entry.hasSystemGroup() == true )
					{
						tempEntry.mIsSystem = true;
					}
					googleEntryList.add(tempEntry);
					
				}
			}
			else{
				
				long lastSyncTime = DateTimeUtil.convertDateToLong(lastSyncDate);
				DateTime dt = new DateTime(lastSyncTime);
				// query 15 minutes before the last sync
				dt.setValue(lastSyncTime-(1000*60*15));
				for (ContactGroupEntry entry : ContactsSync.queryPartialGroups(SyncServices.mContactsService, dt)) {
					
					SyncEntry tempEntry = new SyncEntry();
					tempEntry.mName = entry.getTitle().getPlainText();
					tempEntry.mGoogleID = entry.getId();
					tempEntry.mModifiedTime = entry.getUpdated().toString();
					tempEntry.mETag = entry.getEtag();
					// A group Google reports as deleted gets status 2, action 3. A matching local
					// group is then removed, unless that local entry is itself already pending
					// deletion.
					if( entry.getDeleted() !=null && entry.getDeleted().getExtensionLocalName().compareToIgnoreCase( "deleted" )==0)
					{
						tempEntry.mStatus = 2;
						tempEntry.mAction = 3;
					}
					
					if( entry.hasSystemGroup() == true )
					{
						tempEntry.mIsSystem = true;
					}
					googleEntryList.add(tempEntry);
					
				}
			}
			
			// match local groups with google groups; these local group IDs are skipped
			for (SyncEntry localEntry : groupSyncList) {
				// Local IDs 1, 2, 3 and 100 are marked found without comparing them to any Google
				// group. They are never linked, never treated as removed, and never create a
				// Google group here.
				if( localEntry.mLocalID.compareTo(String.valueOf(1))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(3))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(100))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(2))==0 )
				{
					localEntry.mIsFound = true;
				}
				else
				{
					for (SyncEntry googleEntry : googleEntryList) {
						
						// Stops scanning once this local group has been matched.
						if( localEntry.mIsFound == true )
						{
							break;
						}
						
						// System groups are matched only to system groups, and user groups only to
						// user groups.
						if(localEntry.mIsSystem == true && googleEntry.mIsSystem== true )
						{
							// Local system groups 4 to 7 are paired with Google system groups by
							// fixed title, ignoring case. Any other local system ID never matches.
							if( localEntry.mLocalID.equals(String.valueOf(4)))
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: My Contacts")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
							}
							else if( localEntry.mLocalID.equals(String.valueOf(5)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Friends")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
							}
							else if( localEntry.mLocalID.equals(String.valueOf(6)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Family")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
								
							}
							else if( localEntry.mLocalID.equals(String.valueOf(7)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Coworkers")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
								
							}
						}
						else if ((localEntry.mIsSystem == false) && (googleEntry.mIsSystem == false)) {
		                	
		                	if(localEntry.mGoogleID != null && localEntry.mGoogleID.length() > 0 )
		                	{
		                		if( localEntry.mGoogleID.equals(googleEntry.mGoogleID) )
		                		{
		                			localEntry.mIsFound = true;
		                			googleEntry.mIsFound = true;
		                			// The Google entry takes the local ID so both entries refer to
		                			// the same local row.
		                			googleEntry.mLocalID = localEntry.mLocalID; 
		                			// A local group already pending deletion (action 3) keeps its
		                			// status and action, so Google changes do not overwrite the
		                			// deletion.
		                			if( localEntry.mAction != 3 )
		                			{
		                				SyncUtil.doSyncStatus(localEntry, googleEntry);
		                				// When the status ends up 2 and the action is 1, the local
		                				// name takes Google's name before the local update is
		                				// applied.
		                				if( localEntry.mStatus == 2 )
		                				{
		                					if( localEntry.mAction == 1 ){
		                						localEntry.mName = googleEntry.mName;
		                					}
		                				}
		                			}
		                			break;
		                		}
		                	}
		                	else
		                	{
			                	// An unlinked local group is marked found before the name search.
			                	// This keeps it out of the "removed on Google" pass below whether
			                	// or not a name match is found.
			                	localEntry.mIsFound = true;
			                	boolean matched = false;
			                	// not linked yet: look for a google group with the same name
			                	for (SyncEntry googleEntryChild : googleEntryList) {
			                		Log.i("ZenveTia", "Google Group mIsFound="+googleEntryChild.mIsFound);
			                		// Skipping system groups and already matched groups means one
			                		// Google group links to at most one local group.
			                		if (googleEntryChild.mIsSystem == true || googleEntryChild.mIsFound == true)
										continue;
			                		if (googleEntryChild.mName.equals(localEntry.mName)) {
			                			localEntry.mIsFound = true;
			                			googleEntryChild.mIsFound = true;
			                			localEntry.mGoogleID = googleEntryChild.mGoogleID;
			                			localEntry.mETag = googleEntryChild.mETag;
			                			// Modified times are compared as strings. Google's time,
			                			// ETag and link are adopted and the entry is marked in
			                			// sync only when the local time is empty or sorts before
			                			// Google's. Otherwise the link is kept in memory and the
			                			// status is left as doSyncStatus or earlier code set it.
			                			if (localEntry.mModifiedTime == null || localEntry.mModifiedTime.length() == 0) {
			                				localEntry.mModifiedTime = googleEntryChild.mModifiedTime;
			                				localEntry.mStatus = 0;
			                				localEntry.mAction = 0;
			                				Sync.updateGroupSyncByLocal(localEntry.mLocalID, localEntry.mGoogleID, localEntry.mETag ,localEntry.mModifiedTime);
			                			}
			                			else if(localEntry.mModifiedTime.compareTo(googleEntryChild.mModifiedTime)<0)
			                			{
			                				localEntry.mModifiedTime = googleEntryChild.mModifiedTime;
			                				
			                				localEntry.mStatus = 0;
			                				localEntry.mAction = 0;
			                				Sync.updateGroupSyncByLocal(localEntry.mLocalID, localEntry.mGoogleID,localEntry.mETag , localEntry.mModifiedTime);
			                			}
			                			matched = true;
			                			break;
			                		}
			                	}
			                	// No Google group has this name, so it must be created on Google.
			                	// The action becomes 2 unless the entry already carries an update
			                	// (1) or delete (3) action.
			                	if (matched == false) {
			                		localEntry.mStatus = 1;
			                		if(localEntry.mAction != 1 && localEntry.mAction != 3)
			    					{
			    						localEntry.mAction = 2;
			    					}
			                	}
			                	// This break leaves the outer Google loop after a single name
			                	// search. An unlinked group is handled once, no matter which
			                	// Google entry came first.
			                	break;
		                	}
		                }
					}
				}
                
            }
			
			// local groups linked to google that google no longer returns
			for (SyncEntry localEntry : groupSyncList) {
				if(localEntry.mIsFound == true){
					continue;
				}
				if( localEntry.mGoogleID != null && localEntry.mGoogleID.length() > 0 )
				{
					localEntry.mIsFound = true;
					localEntry.mStatus = 2;
					localEntry.mAction = 3;
				}
			}
			
			// google groups without a local group
			int localMaxID = DBManager.mGroup.getMaxGroupID()+1;
			for (SyncEntry googleEntry : googleEntryList) {
				if(googleEntry.mIsFound == false){
					googleEntry.mStatus = 2;
					if( googleEntry.mAction != 3 )
					{
						googleEntry.mLocalID = String.valueOf(localMaxID);
						googleEntry.mAction = 2;
						localMaxID ++;
					}
					groupSyncList.add(googleEntry);
				}
			}

            // Update to local or Google.
            for (SyncEntry object : groupSyncList) {
            	// A full sync is the only mode that deletes local groups that are still unfound
            	// with status 0.
            	if( fullSync == true )
            	{
            		if( object.mStatus == 0 )
            		{
            			if( object.mIsFound == false )
            			{
            				object.mStatus = 2;
            				object.mAction = 3;
            				// delete local record
            				GroupModel groupModel = new GroupModel();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				DBManager.mGroup.deleteGroup(groupModel.mID);
            				Sync.deleteGroupSyncByLocal(object.mLocalID);
            			}
            		}
            		else if( object.mStatus == 2 )
                	{
            			if( object.mAction == 2 )
            			{
            				// insert local record
            				GroupModel groupModel = new GroupModel();
            				// The stored name gets the current Unix time appended, presumably to
            				// keep it distinct. mNameExt keeps the plain title.
            				groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
            				groupModel.mNameExt = object.mName;
            				Log.d("ZenveTia", "object.mName="+groupModel.mName);
            				// The local ID assigned in the unmatched-Google pass is used when
            				// present. Otherwise a new ID one past the maximum is taken and
            				// written back to the entry.
            				if( object.mLocalID !=null && object.mLocalID.length() >0)
            				{
            					groupModel.mID = Integer.valueOf(object.mLocalID);
            				}
            				else
            				{
            					groupModel.mID = DBManager.mGroup.getMaxGroupID() + 1;
            					object.mLocalID = String.valueOf(groupModel.mID);
            				}
            				Log.d("ZenveTia", "object.mID="+groupModel.mID);
            				DBManager.mGroup.insertGroup(groupModel);
            				Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
            			}
            			else if( object.mAction == 1 )
            			{
            				// update local record
            				GroupModel groupModel = new GroupModel();
            				groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				// When the row is missing, an update becomes an insert so the sync
            				// table still gets a row.
            				if( DBManager.mGroup.queryGroupExist(groupModel.mID) == true )
            				{
            					DBManager.mGroup.updateGroupRecord(groupModel);
            					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
            				}
            				else
            				{
            					DBManager.mGroup.insertGroup(groupModel);
            					Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
            				}
            				
            				// If the updated group was the static default group, the default
            				// reverts to group 1 and receivers are told the new group_id.
            				if( SyncService.mDefaultGroupID == groupModel.mID ){
            					SyncService.mDefaultGroupID = 1;
        						Intent intentGroup = new Intent();
        						intentGroup.setAction("com.zenvetia.update");
        						intentGroup.putExtra("group_id", SyncService.mDefaultGroupID);
        						SyncService.this.sendBroadcast(intentGroup);
        					}
            			}
            			else if( object.mAction == 3)
            			{
            				// delete local records
            				GroupModel groupModel = new GroupModel();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				DBManager.mGroup.deleteGroup(groupModel.mID);
            				Sync.deleteGroupSyncByLocal(object.mLocalID);
            				// Card memberships in the deleted group are removed too, and the
            				// deleted ID is broadcast as card_category.
            				DBManager.mCard.deleteGroupOfCardByGroupID(groupModel.mID);
            				String []cardCategory = {object.mLocalID};
            				
            				Intent intentCard = new Intent();
    						intentCard.setAction("com.zenvetia.update");
    						intentCard.putExtra( "card_category", cardCategory );
    						SyncService.this.sendBroadcast(intentCard);
            			}
                	}
                	else
                	{
                		if( object.mAction == 2 )
                		{
                			// create google group
                			GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
                			// If the local group is gone or Google returns no group, nothing is
                			// written for this entry.
                			if( groupModel != null )
                			{
                				object.mName = groupModel.mNameExt;
                				ContactGroupEntry googleGroup = ContactsSync.createContactGroup(object.mName, SyncServices.mContactsService);
                				if( googleGroup != null )
                				{
                					object.mGoogleID = googleGroup.getId();
                					object.mETag = googleGroup.getEtag();
                					object.mModifiedTime = googleGroup.getUpdated().toString();
                					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
                				}
                			}
                		}
                		else if( object.mAction == 1 )
                		{
                			// update google group
                			GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
                			if( groupModel != null )
                			{
                				object.mName = groupModel.mNameExt;
                				ContactGroupEntry googleGroup = ContactsSync.updateContactGroup(object.mGoogleID, object.mName, SyncServices.mContactsService);
                				if( googleGroup != null )
                				{
                					object.mETag = googleGroup.getEtag();
                					object.mModifiedTime = googleGroup.getUpdated().toString();
                					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
                				}
                			}
                		}
                		else if( object.mAction == 3 )
                		{
                			// Google is called only when the group was linked. The sync row is
                			// removed either way.
                			if (object.mGoogleID != null && object.mGoogleID.length() > 0) {
                				ContactsSync.deleteContactGroup(object.mGoogleID, SyncServices.mContactsService);
                			}
                			// delete sync record
                			Sync.deleteGroupSyncByLocal(object.mLocalID);
                		}
                	}
            	}
            	else
            	{
	                // Partial-sync path: status-0 entries are left as they are. New local groups
	                // always get a fresh ID one past the maximum.
	                if (object.mStatus == 2)
	                {
	                	if( object.mAction == 2 )
	            		{
	                		// insert local record
	            			GroupModel groupModel = new GroupModel();
	    					groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
	    					groupModel.mNameExt = object.mName;
	            			groupModel.mID = DBManager.mGroup.getMaxGroupID() + 1;
	            			object.mLocalID = String.valueOf(groupModel.mID);
	    					Log.d("ZenveTia", "object.mName="+groupModel.mName);
	    					Log.d("ZenveTia", "object.mID="+groupModel.mID);
	            			DBManager.mGroup.insertGroup(groupModel);
	            			Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
	            		}
	            		else if( object.mAction == 1 )
	            		{
	            			// update local record
	            			GroupModel groupModel = new GroupModel();
	    					groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
	    					groupModel.mNameExt = object.mName;
	            			groupModel.mID = Integer.valueOf(object.mLocalID);
	            			if( DBManager.mGroup.queryGroupExist(groupModel.mID) == true )
	            			{
	            				DBManager.mGroup.updateGroupRecord(groupModel);
	            				Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID ,object.mETag,object.mModifiedTime);
	            			}
	            			else
	            			{
	            				DBManager.mGroup.insertGroup(groupModel);
	            				Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
	            			}
	            			
	            			
	            			if( SyncService.mDefaultGroupID == groupModel.mID ){
		    					SyncService.mDefaultGroupID = 1;
	    						Intent intentGroup = new Intent();
	    						intentGroup.setAction("com.zenvetia.update");
	    						intentGroup.putExtra("group_id", SyncService.mDefaultGroupID);
	    						SyncService.this.sendBroadcast(intentGroup);
	    					}
	            		}
	            		else if( object.mAction == 3 )
	            		{
	            			// delete local records
	                		GroupModel groupModel = new GroupModel();
	    					groupModel.mNameExt = object.mName;
	    					groupModel.mID = Integer.valueOf(object.mLocalID);
	    					DBManager.mGroup.deleteGroup(groupModel.mID);
	    					Sync.deleteGroupSyncByLocal(object.mLocalID);
	    					DBManager.mCard.deleteGroupOfCardByGroupID(groupModel.mID);
	    					String []cardCategory = {object.mLocalID};
							
							Intent intent = new Intent();
    						intent.setAction("com.zenvetia.update");
    						intent.putExtra( "card_category", cardCategory );
    						SyncService.this.sendBroadcast(intent);
	            		}
	                }
	                else if( object.mStatus != 0 )
	            	{
	                	if( object.mAction == 2 )
	                	{
	                		// create google group
	                		object.mName = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID)).mNameExt;
	                		ContactGroupEntry googleGroup = ContactsSync.createContactGroup(object.mName, SyncServices.mContactsService);
	                		object.mModifiedTime = googleGroup.getUpdated().toString();
	                		object.mGoogleID = googleGroup.getId();
	                		// The ETag is stored from the new Google group, but object.mETag
	                		// itself is not updated.
	                		Sync.updateGroupSyncByLocal(object.mLocalID, googleGroup.getId(), googleGroup.getEtag(), object.mModifiedTime);
	                	}
	                	else if( object.mAction == 1 )
	                	{
	                		// update google group
	    					object.mName = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID)).mNameExt;
	    					object.mModifiedTime = ContactsSync.updateContactGroup(object.mGoogleID, object.mName, SyncServices.mContactsService).getUpdated().toString();
	    					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
	                	}
	                	else if( object.mAction == 3 )
	                	{
	                		if (object.mGoogleID != null && object.mGoogleID.length() > 0) {
	                			ContactsSync.deleteContactGroup(object.mGoogleID, SyncServices.mContactsService);
							}
	                		// delete sync record
	                		Sync.deleteGroupSyncByLocal(object.mLocalID);
	                	}
	            	}
            	}
            	
            }

			return groupSyncList;
		} catch (SSLException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync SSLException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (SocketException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync SocketException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (ServiceException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync ServiceException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (IOException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync IOException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (NullPointerException ex) {
			Log.i( "ZenveTia", "doGroupSync NullPointerException="+ex.getMessage());
			groupSyncList = null;
			// A NullPointerException also drops mOAuthTask.
			mOAuthTask = null;
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (Exception ex) {
			Log.i( "ZenveTia", "doGroupSync Exception="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
			groupSyncList = null;
		}
		return groupSyncList;
	}
	
}
