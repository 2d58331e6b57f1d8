/*
 * Reads and writes the WCGroup table through the shared mSQL handle inherited from DatabaseBase,
 * and counts cards per group from WCCard. Every method first checks mSQL and returns an empty,
 * false, zero or fixed fallback result when it is null. Group 1 is handled as the all-cards group:
 * its count covers every distinct card instead of one GroupID. IDs 1, 2, 3 and 100 are seeded by
 * initGroupToDatabase and IDs 4 to 7 by updateGroupToDatabase, and the resort methods list those
 * fixed groups in a set order ahead of the named groups.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Only static methods; the one piece of state they share is the inherited mSQL handle.
 */
public class Group extends DatabaseBase{
	
	/**
	 * Returns null when mSQL is null or no row has this GroupID; otherwise the first matching row
	 * fills only the ID and the two name fields, leaving mNumberOfCards and mOrder unset.
	 */
	public static GroupModel queryGroup(int groupID){
		if(mSQL == null)
			return null;
		GroupModel g = null;
		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + groupID + "'",null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				g=new GroupModel();
				g.mID = groupID;
				g.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
				g.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
			}
			// Closed whether or not a row was found, so the model is built before this point.
			cursor.close();
		}

		return g;
	}
	
	/**
	 * Counts distinct CardID values, so a card with several WCCard rows in one group counts once;
	 * the long result is narrowed to int.
	 */
	public static int queryGroupSize(int groupID){
		if(mSQL == null)
			return 0;
		
		// Group 1 drops the WHERE clause and counts every distinct card in WCCard, regardless of
		// which group each card row names.
		if ( groupID != 1 ) 
			return (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + groupID + "'", null);
		else
			return (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
	}
	
	/**
	 * Builds the list in GroupOrder order and sets each mOrder to the model's position in the
	 * returned list, not to the stored GroupOrder. With bAll false, IDs 4 to 7 are dropped and the
	 * positions after them close up; e.g. stored rows 1, 4, 5, 8 give group 1 order 0 and group 8
	 * order 1.
	 */
	public static ArrayList<GroupModel> queryGroups(boolean bAll){
		
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		if(mSQL == null)
			return groups;

		// Position of group 1 in the returned list, kept so its card count can be filled in once
		// the cursor loop is done.
		int index_all_group= 0;	

		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC",null);
		if(cursor != null){
			int index = 0;
			while(cursor.moveToNext()){
				int groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
				GroupModel g = new GroupModel();
				g.mID = groupID;
				g.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
				g.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
				
				// Group 1 gets no per-group count here; its all-cards total is set after the loop.
				if(groupID != 1){
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + g.mID + "'",null);
					
				} else {
					// Since index only advances when a model is added, it equals the position
					// group 1 is about to take, and group 1 is never filtered out.
					index_all_group = index;
				}

				// Taken before the increment below, so positions start at 0.
				g.mOrder = index;
				
				// The index only counts groups that are added to the list
				if (! bAll ) {
					if ( (g.mID != 7) &&  // Coworker
							(g.mID != 6) &&  // Family	
							(g.mID != 5) &&  // Friend
							(g.mID != 4)) {  // My contact
						groups.add(g);
						index++;
					}
				}
				else {
					groups.add(g);
					index++;
				}

			}
			cursor.close();
		}

		// set the total group all size
		if ( index_all_group < groups.size()) {
			// One COUNT over all of WCCard, the same total queryGroupSize gives for group 1.
			int countForAll = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
			groups.get(index_all_group).mNumberOfCards = countForAll;
		}
		
		return groups;
	}
	
	/**
	 * Unlike queryGroups(boolean), keeps every row, counts cards for each group inside the loop,
	 * and copies the stored GroupOrder into mOrder. Only the display name of groups 1 and 100 is
	 * swapped for a localized resource string; mNameExt still holds the stored text.
	 */
	public static ArrayList<GroupModel> queryGroups(Context ctx){

		/*
		 * All(AllContacts) and Unfiled(UnFiled) are special groups, Group ID is 1 and 100
		 */
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		if(mSQL == null)
			return groups;
		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC",null);
		if(cursor != null){
			while(cursor.moveToNext()){
				int groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
				GroupModel g = new GroupModel();
				g.mID = groupID;
				
				if ( g.mID == 1 ) // All
					g.mName = ctx.getResources().getString(R.string.Com_AllContacts);
				else if (g.mID == 100) // Unfiled
					g.mName = ctx.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
				else
					g.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
				
				g.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
				
				// Group 1 counts every distinct card; other groups count only cards tagged with
				// their GroupID.
				if(groupID != 1){
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + g.mID + "'", null);
				} else {
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
				}
						
				g.mOrder = cursor.getInt(cursor.getColumnIndex("GroupOrder"));
				groups.add(g);
			}
			cursor.close();
		}
		return groups;
	}
	
	/**
	 * Appends one group with GroupOrder one past the current maximum, so it sorts last in the
	 * GroupOrder queries; e.g. a maximum of 4 gives the new row order 5. The caller supplies the
	 * GroupID, for instance from getMaxGroupID.
	 */
	public static boolean insertGroup(GroupModel g){
		// Set group order after the current max group order
		if(mSQL == null)
			return false;
		boolean bResult = true;
		
		ContentValues values = new ContentValues();
		values.put("GroupID", g.mID);
		values.put("GroupName", g.mName);
		values.put("GroupNameExt", g.mNameExt);
		values.put("GroupOrder", getMaxGroupOrder()+1);
		
		try{
			// insertOrThrow returns the new row ID; a value of 0 or below is the only path that
			// sets the result to false.
			if(mSQL.insertOrThrow("WCGroup", null, values)<=0)
				bResult = false;
		}catch(SQLException e){
			Log.d("DBManager", "SQLException: " + e.getMessage());
		}catch(Exception e){
			e.printStackTrace();
			Log.d("DBManager", "Exception: " + e.getMessage());
		}
		return bResult;
	}
	
	/**
	 * Inserts the models with GroupOrder equal to their list index, so list order becomes display
	 * order and the models' own mOrder is not read. A failed row makes the result false, but the
	 * remaining rows are still tried.
	 */
	public static boolean insertGroups(ArrayList<GroupModel> groups){
		if(mSQL == null)
			return false;
		boolean bResult = true;
		
		for(int i=0;i<groups.size();i++){
			GroupModel g = groups.get(i);
			ContentValues values = new ContentValues();
			values.put("GroupID", g.mID);
			values.put("GroupName", g.mName);
			values.put("GroupNameExt", g.mNameExt);
			values.put("GroupOrder", i);
			try{
				if(mSQL.insertOrThrow("WCGroup", null, values)<=0)
					bResult = false;
			}catch(SQLException e){
				Log.d("DBManager", "SQLException: " + e.getMessage());
			}catch(Exception e){
				e.printStackTrace();
				Log.d("DBManager", "Exception: " + e.getMessage());
			}
		}
		return bResult;
	}
	
	/**
	 * True when at least one row with this GroupID was removed, false when none matched. Only
	 * WCGroup is changed; WCCard rows naming this GroupID stay as they are.
	 */
	public static boolean deleteGroup(int groupID){
		if(mSQL == null)
			return false;
		int deleteRet = mSQL.delete("WCGroup", "GroupID='" + groupID + "'", null);	
		if(deleteRet > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Empties WCGroup; returns false when the table already had no rows, since the delete count is
	 * then 0.
	 */
	public static boolean deleteGroups(){
		if(mSQL == null)
			return false;
		// "1" removes all rows and still returns the count
		int deleteRet = mSQL.delete("WCGroup", "1", null);	
		if(deleteRet > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Renumbers GroupOrder as 0, 1, 2 and so on in the row order SQLite returns for a SELECT with
	 * no ORDER BY. Returns false when mSQL or the cursor is null or when any update touched no
	 * row; the other rows are still renumbered.
	 */
	public static boolean initGroupsOrder(){

		if(mSQL == null)
			return false;
		
		boolean bResult = true; 
		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup",null);
		int index = 0;
		if(cursor != null){
			while(cursor.moveToNext()){
				int groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
				ContentValues values = new ContentValues();
				values.put("GroupOrder", index);
				// Each row is matched by its own GroupID, so one update changes one group's order.
				int updateRet = mSQL.update("WCGroup", values, "GroupID='" + groupID + "'", null);
				if(updateRet <= 0) bResult = false;
				index ++;
			}
			cursor.close();
			return bResult;
		}
		return false;
	}
	
	/**
	 * Writes each model's list index as its GroupOrder, e.g. IDs [7, 1, 100] give 7 order 0, 1
	 * order 1 and 100 order 2. An ID with no row makes the result false without stopping the loop;
	 * mOrder is not read.
	 */
	public static boolean updateGroupsOrder(ArrayList<GroupModel> groups){

		if(mSQL == null)
			return false;
		
		boolean bResult = true; 

		for(int i=0;i<groups.size();i++){
			GroupModel g = groups.get(i);
			ContentValues values = new ContentValues();
			values.put("GroupOrder", i);
			int updateRet = mSQL.update("WCGroup", values, "GroupID='" + g.mID + "'", null);
			if ( updateRet <= 0) {
				bResult =false ;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Overwrites both name columns of one group; true only if a row with g.mID existed to update.
	 */
	public static boolean updateGroupName(GroupModel g) {
		if(mSQL == null)
			return false;
		boolean bResult = false;
		ContentValues values = new ContentValues();
		values.put("GroupName", g.mName);
		values.put("GroupNameExt", g.mNameExt);
		int updateRet = mSQL.update("WCGroup", values, "GroupID='" + g.mID +"'", null);
		if(updateRet > 0) {
			bResult = true;
		}
		
		return bResult;
	}
	
	
	/**
	 * Batch form of updateGroupName: every model is tried, and the result is false if any ID had
	 * no matching row.
	 */
	public static boolean updateGroupsName(ArrayList<GroupModel> groups){

		if(mSQL == null)
			return false;
		
		boolean bResult = true; 

		for(int i=0;i<groups.size();i++){
			GroupModel g = groups.get(i);
			ContentValues values = new ContentValues();
			values.put("GroupName", g.mName);
			values.put("GroupNameExt", g.mNameExt);
			int updateRet = mSQL.update("WCGroup", values, "GroupID='" + g.mID +"'", null);
			if(updateRet <= 0) {
				
				
				bResult = false;
			}

		}
		
		return bResult;
	}
	
	/**
	 * Returns the number of rows updated, 0 when g or mSQL is null. GroupName becomes the extended
	 * name with the current time in milliseconds appended, the same scheme initGroupToDatabase
	 * uses for seeded rows, while GroupNameExt keeps the plain name.
	 */
	public static long updateGroupRecord(GroupModel g){
		if( g == null || mSQL == null)
			return 0;
		
		ContentValues values = new ContentValues();
		String name = g.mNameExt + (new Date()).getTime(); 
		values.put("GroupName", name);
		values.put("GroupNameExt", g.mNameExt);
		
		return mSQL.update("WCGroup", values, "GroupID=" + String.valueOf(g.mID), null);
	}

	
	/**
	 * Highest GroupID stored. The 101 fallback applies when mSQL is null or no result row is read;
	 * an aggregate query on an empty table still returns one row.
	 */
	public static int getMaxGroupID(){
		if(mSQL == null)
			return 101;
		Cursor cursor = mSQL.rawQuery("SELECT MAX(GroupID) FROM WCGroup", null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				int ret = cursor.getInt(0);
				cursor.close();
				return ret;
				
			}
			cursor.close();
		}
		return 101;
	}
	
	/**
	 * Used by insertGroup to place a new group after all others; falls back to 0 when mSQL is null
	 * or no result row is read.
	 */
	public static int getMaxGroupOrder(){
		if(mSQL == null)
			return 0;
		//MAX(GroupOrder)
		Cursor cursor = mSQL.rawQuery("SELECT MAX(GroupOrder) FROM WCGroup", null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				int ret = cursor.getInt(0);
				cursor.close();
				return ret;
				
			}
			cursor.close();
		}
		return 0;
	}
	
	/**
	 * True when any row has this GroupID; getCount runs the whole query, so the result does not
	 * depend on the cursor's position.
	 */
	public static boolean queryGroupExist(int groupID)
	{
		if(mSQL == null)
			return false;
		boolean bResult = false;
		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID = " + groupID, null);
		if(cursor != null){
			if(cursor.getCount() > 0)
				bResult = true;
			cursor.close();
		}
		return bResult;
	}
	
	
	/**
	 * The method reads all groups and orders them:
	 * 1. 'All Contacts'  
	 * 2. 'My Contacts'       
	 * 3. 'Starred'    
	 * 4. 'Coworkers' 
	 * 5. 'Friends'       
	 * 6. 'Family' 
	 * 7. 'Unfiled'
	 * 8. the other groups in stored order.
	 * Favorites and Unverified are left out.
	 * 
	 * @return
	 */
	public static ArrayList<GroupModel> resortDefaultGroups() {
		
		// The result is built from specGroups, which holds the fixed IDs and the starred group,
		// followed by latinGroups, which holds every other group in stored GroupOrder order with
		// no further sorting.
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		
		if(mSQL == null)
			return groups;
		
		ArrayList<GroupModel> latinGroups = new ArrayList<GroupModel>();
		ArrayList<GroupModel> specGroups = new ArrayList<GroupModel>();

		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC",null);
		if(cursor != null){
			int index = 0;
			while(cursor.moveToNext()){
				int groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
				GroupModel g = new GroupModel();
				g.mID = groupID;
				g.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
				g.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));				
				// Group 1 counts all distinct cards, other groups only their own; the counts are
				// computed before the filtering below, so the rows for 2 and 3 are counted too.
				if(groupID == 1){
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
				} else
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + g.mID + "'", null);
				// The continue for IDs 2 and 3 skips the index increment, so dropped groups take
				// no position; e.g. rows 1, 2, 8 give group 1 order 0 and group 8 order 1.
				g.mOrder = index;
				// Special groups
				if ( (g.mID == 7) || (g.mID == 6) || (g.mID == 5) || (g.mID == 4) || (g.mID == 2) || 
					 (g.mID == 1) || (g.mID == 3) || (g.mID == 100) || (g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID))) {
					// Favorites and Unverified are not listed
					if ((g.mID == 2) || (g.mID == 3))
						continue;
					specGroups.add(g);
				}
				else {
					latinGroups.add(g);
				}
				index++;
			}
			cursor.close();
		}
		
		// Each of these loops takes the first special group that matches one rule, so the output
		// follows the loop order rather than GroupOrder. A group that is absent is skipped, and a
		// second group matching the starred name is left out.
		for(GroupModel g: specGroups){
			if(g.mID == 1){groups.add(g); break;} // Sort 'All Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 4){groups.add(g); break;} // Sort 'My Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)){groups.add(g); break;} // Sort 'Starred' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 7){groups.add(g); break;} // Sort 'Coworkers' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 5){groups.add(g); break;} // Sort 'Friends' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 6){groups.add(g); break;} // Sort 'Family' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 100){groups.add(g); break;} // Sort 'Unfiled' to array list.
		}

		// Non-special groups follow, keeping the GroupOrder order in which the cursor returned
		// them.
		for(GroupModel g: latinGroups)
			groups.add(g);
		
		return groups;
				
	}
	
	/**
	 * Uses the same special-group handling as resortDefaultGroups, but splits the other groups by
	 * the first character of mNameExt: code point 0x3000 or above goes to CJKgroups and lower
	 * values to latinGroups. Each bucket is sorted with CategoryNameComparator, and bResortCJK
	 * chooses which bucket comes first.
	 */
	public static ArrayList<GroupModel> resortGroups(boolean bResortCJK) {
		
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		if(mSQL == null)
			return groups;
		
		ArrayList<GroupModel> CJKgroups = new ArrayList<GroupModel>();
		ArrayList<GroupModel> latinGroups = new ArrayList<GroupModel>();
		ArrayList<GroupModel> specGroups = new ArrayList<GroupModel>();

		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC",null);
		if(cursor != null){
			int index = 0;
			while(cursor.moveToNext()){
				int groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
				GroupModel g = new GroupModel();
				g.mID = groupID;
				g.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
				g.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));				
				if(groupID == 1){
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
				} else
					g.mNumberOfCards = (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + g.mID + "'", null);
				// Set before the special-group test, so the IDs 2 and 3 skipped below do not
				// advance the position.
				g.mOrder = index;
				// Special groups
				if ( (g.mID == 7) || (g.mID == 6) || (g.mID == 5) || (g.mID == 4) || (g.mID == 2) || 
					 (g.mID == 1) || (g.mID == 3) || (g.mID == 100) || (g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID))) {
					// Favorites and Unverified are not listed
					if ((g.mID == 2) || (g.mID == 3))
						continue;
					specGroups.add(g);
				}
				else if (g.mNameExt != null) {
					if (g.mNameExt.charAt(0)>=0x3000)
						CJKgroups.add(g);
					else
						latinGroups.add(g);
				}
				index++;
			}
			cursor.close();
		}
		// All, My Contacts, Starred, Coworkers, Friends, Family, Unfiled
		
		for(GroupModel g: specGroups){
			if(g.mID == 1){groups.add(g); break;} // Sort 'All Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 4){groups.add(g); break;} // Sort 'My Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)){groups.add(g); break;} // Sort 'Starred' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 7){groups.add(g); break;} // Sort 'Coworkers' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 5){groups.add(g); break;} // Sort 'Friends' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 6){groups.add(g); break;} // Sort 'Family' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 100){groups.add(g); break;} // Sort 'Unfiled' to array list.
		}

		// The comparator's ordering replaces the GroupOrder order read from the cursor; mOrder
		// keeps the read position.
		Collections.sort(CJKgroups, new CategoryNameComparator());// Sort Non-Latin Category list
		
		Collections.sort(latinGroups, new CategoryNameComparator());// Sort Latin Category list
		
		// E.g. latin buckets [A, B] and CJK bucket [X] give A, B, X when the flag is false and X,
		// A, B when it is true, always after the special groups.
		if(bResortCJK) {
			for(GroupModel g: CJKgroups)
				groups.add(g);
			for(GroupModel g: latinGroups)
				groups.add(g);
		}
		else {
			for(GroupModel g: latinGroups)
				groups.add(g);
			for(GroupModel g: CJKgroups)
				groups.add(g);
		}
		return groups;
				
	}
	
	/**
	 * Sorts a caller-supplied list rather than reading WCGroup, yet still returns an empty list
	 * when mSQL is null. It differs from the other resortGroups in three ways: a name counts as
	 * CJK if any character is 0x3000 or above, a null name goes to latinGroups, and latin names
	 * are sorted with CategoryNameComparatorNoCase. The caller's models are modified and returned,
	 * not copied.
	 */
	public static ArrayList<GroupModel> resortGroups(ArrayList<GroupModel> groupsUnSorted, boolean bResortCJK) {
		
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		
		if(mSQL == null)
			return groups;
		
		ArrayList<GroupModel> CJKgroups = new ArrayList<GroupModel>();
		ArrayList<GroupModel> latinGroups = new ArrayList<GroupModel>();
		ArrayList<GroupModel> specGroups = new ArrayList<GroupModel>();

		int index = 0;
		for(GroupModel g: groupsUnSorted){			
			// Written before the continue below, so a skipped group 2 or 3 is stamped with the
			// same value as the next kept group; e.g. IDs 1, 2, 8 give 1 order 0, 2 order 1 and 8
			// order 1.
			g.mOrder = index;
			// Special groups
			if ( (g.mID == 7) || (g.mID == 6) || (g.mID == 5) || (g.mID == 4) || (g.mID == 2) || 
				 (g.mID == 1) || (g.mID == 3) || (g.mID == 100) || (g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID))) {
				// Favorites and Unverified are not listed
				if ((g.mID == 2) || (g.mID == 3))
					continue;
				specGroups.add(g);
			}
			else {
				boolean bHasCJK = false;
				if (g.mNameExt != null) {
					// Scans the whole name, so a Latin name with one trailing character at or
					// above 0x3000 lands in CJKgroups here, while the database-reading
					// resortGroups would sort it as latin.
					for ( char c : g.mNameExt.toCharArray()) {
						if (c >= 0x3000) {
							bHasCJK = true;
							break;
						}
					}
				}
				if (bHasCJK) {
					CJKgroups.add(g);
				}
				else {
					latinGroups.add(g);
				}
			}
			index++;
		}
		// All, My Contacts, Starred, Coworkers, Friends, Family, Unfiled
		
		for(GroupModel g: specGroups){
			if(g.mID == 1){groups.add(g); break;} // Sort 'All Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 4){groups.add(g); break;} // Sort 'My Contacts' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mNameExt != null && g.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)){groups.add(g); break;} // Sort 'Starred' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 7){groups.add(g); break;} // Sort 'Coworkers' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 5){groups.add(g); break;} // Sort 'Friends' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 6){groups.add(g); break;} // Sort 'Family' to array list.
		}
		for(GroupModel g: specGroups){
			if(g.mID == 100){groups.add(g); break;} // Sort 'Unfiled' to array list.
		}
		
		Collections.sort(CJKgroups, new CategoryNameComparator());// Sort Non-Latin Category list
		// Latin names use a separate comparator from CJK names here, unlike the database-reading
		// resortGroups.
		Collections.sort(latinGroups, new CategoryNameComparatorNoCase());// Sort Latin Category list

		if(bResortCJK) {
			for(GroupModel g: CJKgroups)
				groups.add(g);
			for(GroupModel g: latinGroups)
				groups.add(g);
		}
		else {
			for(GroupModel g: latinGroups)
				groups.add(g);
			for(GroupModel g: CJKgroups)
				groups.add(g);
		}
		return groups;
				
	}	
	
	/**
	 * Seeds default groups. An empty WCGroup gets IDs 1, 100, 2 and 3; a non-empty table without
	 * ID 3 gets only ID 3; otherwise nothing is written. Each GroupName is its label with the
	 * current time in milliseconds appended, and GroupNameExt holds the plain label.
	 */
	public static void initGroupToDatabase(Context ctx){
		int groupID;
	
		if(mSQL == null ) return;
		
		boolean bUnverified = false;
		// Checked separately first so that an existing table can still gain group 3 in the else
		// branch below.
		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID=3",null);
		if (cursor != null) {
			if ( cursor.getCount() > 0 )
				bUnverified = true;
		}	
		if (cursor != null)
			cursor.close();				
		
		
		cursor = mSQL.rawQuery("SELECT * FROM WCGroup",null);
		if(cursor != null){
			ContentValues values;
			// Stored as fixed English text; queryGroups(Context) shows localized names for IDs 1
			// and 100 when it reads them back.
			String group_all = "All";
			String group_unfiled = "Unfiled";
			String group_favorites=ctx.getResources().getString(R.string.Com_DefaultGroup_Favorites);
			String group_unverified=ctx.getResources().getString(R.string.Com_DefaultGroup_UnVerified);
			// The row count alone decides which branch runs, so a table with any rows at all never
			// receives IDs 1, 100 or 2 here.
			int nums = cursor.getCount();
			if(nums==0){
				// All
				values = new ContentValues();
				values.put("GroupName", group_all+(new Date()).getTime());
				values.put("GroupNameExt", "All");
				values.put("GroupID", 1);
				mSQL.insert("WCGroup", null, values);
				values.clear();

				// Unfiled
				groupID = 100;
				values = new ContentValues();
				values.put("GroupName", group_unfiled+(new Date()).getTime());
				values.put("GroupNameExt", "Unfiled");
				values.put("GroupID", groupID);
				mSQL.insert("WCGroup", null, values);
				values.clear();				

				// Favorites
				groupID = 2;
				values = new ContentValues();
				values.put("GroupName", group_favorites+(new Date()).getTime());
				values.put("GroupNameExt", group_favorites);
				values.put("GroupID", groupID);
				mSQL.insert("WCGroup", null, values);
				values.clear();

				// Unverified
				groupID=3;
				values = new ContentValues();
				values.put("GroupName", group_unverified+(new Date()).getTime());
				values.put("GroupNameExt", group_unverified);
				values.put("GroupID", groupID);
				mSQL.insert("WCGroup", null, values);
				values.clear();		
			}
			else if ( !bUnverified ) {
				// Unverified
				groupID=3;
				values = new ContentValues();
				values.put("GroupName", group_unverified+(new Date()).getTime());
				values.put("GroupNameExt", group_unverified);
				values.put("GroupID", groupID);
				mSQL.insert("WCGroup", null, values);
				values.clear();					
			}
			
			cursor.close();
		}		
	}

	/**
	 * Assumes the rows from initGroupToDatabase exist. Fills blank GroupNameExt values from
	 * GroupName, adds any missing groups 4 to 7 with localized labels, then checks every group
	 * except 1, 2, 3 and 100 against the entries from Sync.querySyncGroup and calls
	 * Sync.insertGroupSync for each group that no entry's mLocalID matches.
	 */
	public static void updateGroupToDatabase(Context ctx){
		
		if(mSQL == null ) return;
		
		Cursor cursor;
		
		// Read once before any inserts, so the lookups below compare against the sync entries that
		// existed on entry.
		List<SyncEntry> arraySync = Sync.querySyncGroup();		
		ArrayList<String> arrayStrID = new ArrayList<String> ();
		ContentValues ctvContentValues ;
		int groupID ;

			// Collect group IDs and fill empty extended names
			cursor = mSQL.rawQuery("SELECT * FROM WCGroup",null);
			if(cursor != null){
				while (cursor.moveToNext()) {
					groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
					String groupName = cursor.getString(cursor.getColumnIndex("GroupName"));
				
					// The ID is collected as text from the first column of SELECT *, and the
					// checks below compare it with strings such as "4".
					arrayStrID.add(cursor.getString(0));

					// A missing extended name is filled with the group name
					String groupNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
					// Both columns get the current GroupName, so a row with a blank extended name
					// afterwards carries the same text in both.
					if ((groupNameExt == null) || (groupNameExt.length() == 0)) {
						ctvContentValues = new ContentValues();
						ctvContentValues.put("GroupName",groupName);
						ctvContentValues.put("GroupNameExt",groupName);
						mSQL.update("WCGroup", ctvContentValues, "GroupID=" + groupID, null);
						ctvContentValues.clear();
						ctvContentValues = null;
					}
				}
				
				boolean bContact = false;
				boolean bFriend = false;
				boolean bFamily = false;
				boolean bCoworker = false;
				
				// Records which of the IDs 4 to 7 already exist so that only the missing ones are
				// inserted.
				for (String strID : arrayStrID) {
					if (strID.compareTo(String.valueOf(4)) == 0)
						bContact = true;
					else if (strID.compareTo(String.valueOf(5)) == 0)
						bFriend = true;
					else if (strID.compareTo(String.valueOf(6)) == 0)
						bFamily = true;
					else if (strID.compareTo(String.valueOf(7)) == 0)
						bCoworker = true;
				}
				
				
				// Each inserted ID is also appended to arrayStrID, so the sync loop below
				// registers it in the same call.
				if (!bContact) {
					arrayStrID.add( String.valueOf(4));
					ctvContentValues = new ContentValues();
					ctvContentValues.put("GroupID", String.valueOf(4));
					ctvContentValues.put("GroupNameExt", ctx.getResources().getString(R.string.Com_DefaultGroup_MyContacts) );
					ctvContentValues.put("GroupName", ctx.getResources().getString(R.string.Com_DefaultGroup_MyContacts) + (new Date()).getTime());
					mSQL.insert("WCGroup", null, ctvContentValues);
				}
				if (!bFriend) {
					arrayStrID.add( String.valueOf(5));
					ctvContentValues = new ContentValues();
					ctvContentValues.put("GroupID", String.valueOf(5));
					ctvContentValues.put("GroupNameExt", ctx.getResources().getString(R.string.Com_DefaultGroup_Friends) );
					ctvContentValues.put("GroupName", ctx.getResources().getString(R.string.Com_DefaultGroup_Friends) + (new Date()).getTime());
					mSQL.insert("WCGroup", null, ctvContentValues);
				}
				if (!bFamily) {
					arrayStrID.add( String.valueOf(6) );
					ctvContentValues = new ContentValues();
					ctvContentValues.put("GroupID", String.valueOf(6) );
					ctvContentValues.put("GroupNameExt", ctx.getResources().getString(R.string.Com_DefaultGroup_Family) );
					ctvContentValues.put("GroupName", ctx.getResources().getString(R.string.Com_DefaultGroup_Family) + (new Date()).getTime());
					mSQL.insert("WCGroup", null, ctvContentValues);										
				}
				if (!bCoworker) {
					arrayStrID.add( String.valueOf(7) );
					ctvContentValues = new ContentValues();
					ctvContentValues.put("GroupID", String.valueOf(7) );
					ctvContentValues.put("GroupNameExt", ctx.getResources().getString(R.string.Com_DefaultGroup_Coworkers) );
					ctvContentValues.put("GroupName", ctx.getResources().getString(R.string.Com_DefaultGroup_Coworkers) + (new Date()).getTime());
					mSQL.insert("WCGroup", null, ctvContentValues);				
				}
				
				
				// Groups 4 to 7 are registered with arguments 0, 0 and all other non-special
				// groups with 1, 2, in each case only when no sync entry's mLocalID equals the ID.
				for (String strID : arrayStrID) {					
				
					if(strID.compareTo(String.valueOf(4)) == 0){
						boolean bInsertNamCard = true;
						// Entries with a null mLocalID are passed over and can never count as a
						// match.
						for(SyncEntry e: arraySync)
							if(e.mLocalID != null){
								if(e.mLocalID.equals(String.valueOf(4)))
								{
									bInsertNamCard = false;
									break;
								}
							}
						if(bInsertNamCard)
							Sync.insertGroupSync(strID, 0, 0);	
					} else if(strID.compareTo(String.valueOf(5)) == 0){
						boolean bInsertNamCard = true;
						for(SyncEntry e: arraySync)
							if(e.mLocalID != null){
								if(e.mLocalID.equals(String.valueOf(5)))
								{
									bInsertNamCard = false;
									break;
								}
							}
						if(bInsertNamCard)
							Sync.insertGroupSync(strID, 0, 0);				
					} else if(strID.compareTo(String.valueOf(6)) == 0){
						boolean bInsertNamCard = true;
						for(SyncEntry e: arraySync)
							if(e.mLocalID != null){
								if(e.mLocalID.equals(String.valueOf(6)))
								{
									bInsertNamCard = false;
									break;
								}
							}
						if(bInsertNamCard)
							Sync.insertGroupSync(strID, 0, 0);								
					} else if(strID.compareTo(String.valueOf(7)) == 0){
						boolean bInsertNamCard = true;
						for(SyncEntry e: arraySync)
							if(e.mLocalID != null){
								if(e.mLocalID.equals(String.valueOf(7)))
								{
									bInsertNamCard = false;
									break;
								}
							}
						if(bInsertNamCard)
							Sync.insertGroupSync(strID, 0, 0);
					} else if (	(strID.compareTo(String.valueOf(1)) == 0) ||
								(strID.compareTo(String.valueOf(2)) == 0) ||
								(strID.compareTo(String.valueOf(3)) == 0) ||
								(strID.compareTo(String.valueOf(100)) == 0) ) {
						// Special groups are not synced
					}

					else {		
						boolean bInsertNamCard = true;// Treated as a newly added group
						for(SyncEntry e: arraySync)
							if(e.mLocalID != null){
								if(e.mLocalID.equals(strID))
								{
									bInsertNamCard = false;
									break;
								}
							}
						if(bInsertNamCard)
							Sync.insertGroupSync(strID, 1, 2);								
					}
				}	
				
				// Closed only after all the inserts and sync calls, although the row data was
				// already copied into arrayStrID in the first loop.
				cursor.close();
			}
	}

	/**
	 * Counts every distinct GroupID, including 2 and 3, which the resort methods leave out, so
	 * this can exceed the length of their lists.
	 */
	public static int queryAllGroupCount(){
		if(mSQL == null)
			return 0;
		return (int)DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT GroupID) FROM WCGroup", null);
	}
}
