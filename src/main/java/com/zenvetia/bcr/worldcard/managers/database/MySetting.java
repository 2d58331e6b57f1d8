/*
 * Stores named settings in the Setting table, one row per DataID code. init seeds rows for four of
 * the codes when the table is empty. updateData then writes a Name into an existing row, queryData
 * reads it back, and deleteData removes rows by DataType. Every method goes through the shared
 * mSQL handle and does nothing, returning its default, while that handle is null.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MySetting extends DatabaseBase
{
	/**
	 * Each code is used as both DataID and DataType of its row. DATABASE is never seeded by init,
	 * so updateData on it changes nothing until a row exists.
	 */
	public static final int GOOGLE_ACCOUNT = 100;
	public static final int SYNC_FINISH_TIME = 101;
	public static final int PP_ACCOUNT = 102;
	
      
	public static final int DATABASE = 103;
	
	public static final int SYNC_START_TIME = 104;
	
	
	/**
	 * Seeds the four rows only on an empty table, so repeat calls add nothing; it returns 0
	 * whatever happens.
	 */
	public static long init()
	{
		if (mSQL != null)
		{
			// SELECT DISTINCT returns at least one row for any non-empty table, NULL names
			// included, so 0 here means no rows at all.
			int iSetting = queryDataCount();
			if (iSetting == 0)
			{
				ContentValues values = new ContentValues();
				values.put("DataID", MySetting.GOOGLE_ACCOUNT);
				values.put("DataType", MySetting.GOOGLE_ACCOUNT);
				mSQL.insert("Setting", null, values);
				
				values.clear();
				values.put("DataID", MySetting.SYNC_FINISH_TIME);
				values.put("DataType", MySetting.SYNC_FINISH_TIME);
				mSQL.insert("Setting", null, values);
				
				values.clear();
				values.put("DataID", MySetting.PP_ACCOUNT);
				values.put("DataType", MySetting.PP_ACCOUNT);
				mSQL.insert("Setting", null, values);
				
				values.clear();
				values.put("DataID", MySetting.SYNC_START_TIME);
				values.put("DataType", MySetting.SYNC_START_TIME);
				mSQL.insert("Setting", null, values);
				
				values.clear();
			}
		}
		return 0;
	}
	
	public static int queryDataCount()
	{
		String query = null;
		Cursor cursor = null;
		int iCount = 0;
		if (mSQL != null )
		{
			query = "SELECT DISTINCT Name FROM Setting";
			cursor = mSQL.rawQuery(query , null);
			if(cursor != null)
			{
				iCount = cursor.getCount();
				cursor.close();
			}
		}
		return iCount;
	}
	

	/**
	 * Returns the Name of the first row matching the DataID, or "" when there is no row, no name
	 * or no database.
	 */
	public static String queryData(int id)
	{
		String query = null;
		Cursor cursor = null;
		String sData = null;
		if (mSQL != null )
		{
			query = "SELECT * FROM Setting WHERE DataID=" + id;
			cursor = mSQL.rawQuery(query , null);
			if(cursor != null)
			{
				if(cursor.getCount() > 0 && cursor.moveToNext())
				{
				    sData = cursor.getString(cursor.getColumnIndex("Name"));
				}
				cursor.close();
			}
		}
		return sData != null ? sData : "";
	}
	
	/**
	 * Only updates: if no row has this DataID, nothing is inserted and 0 rows affected is
	 * returned, so init must have run first.
	 */
	public static long updateData(int dataID,final String name)
	{
		long state = 0;
		if (mSQL != null)
		{
			final ContentValues values = new ContentValues();
			values.put("DataType", dataID);
			values.put("Name", name);
			state = mSQL.update("Setting", values,
					"DataID=" + dataID, null);
		}
		return state;
	}

	/**
	 * Matches on DataType, which equals DataID for seeded and updated rows, so passing a code
	 * removes that code's row.
	 */
	public static long deleteData(int dataType)
	{
		long state = 0;
		if (mSQL != null)
		{
			state = mSQL.delete("Setting",
					"DataType=" + dataType,null);
		}		
		
		return state;
	}
}
