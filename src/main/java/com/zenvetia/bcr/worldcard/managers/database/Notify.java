/*
 * Keeps pending notifications in the Notify table. insertNotify filters duplicates before
 * inserting. queryNotify turns each row into a NotifyModel and attaches a card loaded through
 * Card.querySimpleCard. The has* helpers answer existence checks, and the delete* methods prune
 * rows by ID, type, age or all at once. Every method goes through the shared mSQL handle and does
 * nothing while it is null.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;

import java.util.ArrayList;

/**
 * Notify Table
 */
public class Notify extends DatabaseBase {

	/**
	 * Reserved notify ID: a new notification with this ID replaces the stored one instead of being
	 * kept alongside it.
	 */
	public static final String BACKUP_NOTIFY_ID = "BACKUP_NOTIFY_ID";
    /**
     * Ignores a null or empty notifyID. Otherwise the row is written or skipped according to the
     * two rules below.
     */
    public static void insertNotify(final String notifyID,final String cardID,
                                    final String fieldValue,final String createDate,
                                    final int type)
    {

        if (mSQL != null && notifyID != null && notifyID.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("NotifyID", notifyID);
            values.put("CardID", cardID);
            values.put("FieldValue", fieldValue);
            values.put("CreateDate", createDate);
            values.put("Type", type);

            //若一推送一個ID相關的通知時,則可以接受
            if(notifyID.compareToIgnoreCase(BACKUP_NOTIFY_ID) == 0) {
                // Delete-then-insert leaves one row for this ID rather than stacking copies.
                boolean bHasNotifyByID = hasNotifyByID(notifyID);
                if(bHasNotifyByID) {
                    deleteNotifyByNotifyID(notifyID);
                }
                mSQL.insert("Notify", null, values);
            } else {
                //若是和cardID,fieldValue,type都相關,則不接受
                boolean bHas = hasNotifyByCardID(cardID, type, fieldValue);
                if(!bHas) {
                    mSQL.insert("Notify", null, values);
                }
            }
        }
    }

	public static int queryNotifyCount()
	{
		String query = null;
		Cursor cursor = null;
		int iCount = 0;
		if (mSQL != null )
		{
			query = "SELECT * FROM Notify";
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
	 * Returns an empty list, never null, when there is no database or no rows.
	 */
	public static ArrayList<NotifyModel> queryNotify(Context context) {

		NotifyModel notifyModel = null;
        ArrayList<NotifyModel> notifyModelList = new ArrayList<NotifyModel>();
		Cursor cursor = null;
		String query = null;
		if (mSQL != null )
		{
			query = "SELECT * FROM Notify";
			cursor = mSQL.rawQuery(query, null);
			if(cursor != null) {

				while(cursor.moveToNext()) {
					notifyModel = new NotifyModel();
					notifyModel.mNotifyCardID = getStringByColumnName(cursor, "CardID");
					notifyModel.mNotifyID = getStringByColumnName(cursor, "NotifyID");
                    notifyModel.mNotifyValue = getStringByColumnName(cursor, "FieldValue");
                    notifyModel.mCreateDate = getStringByColumnName(cursor, "CreateDate");
					notifyModel.mNotifyType = getIntByColumnName(cursor, "Type");
					// Issues one extra card query per notification row, so the cost grows with the
					// table.
					notifyModel.mCardModel = Card.querySimpleCard(context, notifyModel.mNotifyCardID);
                    notifyModelList.add(notifyModel);
				}

				cursor.close();
			}

		}
		return notifyModelList;
	}

    /**
     * True when at least one row has exactly this NotifyID.
     */
    public static boolean hasNotifyByID(String notifyID) {
        boolean bHas = false;
        if (mSQL != null )
        {
            String query = "SELECT * FROM Notify WHERE NotifyID=?";

            // String.valueOf turns a null notifyID into the text "null", which is then matched
            // literally.
            Cursor cursor = mSQL.rawQuery(query , new String[] { String.valueOf(notifyID) });
            if(cursor != null)
            {
                if(cursor.getCount() > 0) {
                    bHas = true;
                }
                cursor.close();
            }
        }
        return bHas;
    }

	public static boolean hasNotifyByCardID(final String cardID, final int type,final String fieldValue) {
		boolean bHas = false;
		if (mSQL != null )
		{
			String query = "SELECT * FROM Notify WHERE CardID=?";
            query = query + " AND FieldValue=?";
			// Type is an int, so it is appended as a number, while cardID and fieldValue are bound
			// as arguments; a null in either becomes the text "null".
			query = query + " AND Type=" + type;

			Cursor cursor = mSQL.rawQuery(query , new String[] { String.valueOf(cardID), String.valueOf(fieldValue) });
			if(cursor != null)
			{
				if(cursor.getCount() > 0) {
					bHas = true;
				}
				cursor.close();
			}

		}
		return bHas;
	}

	public static void deleteNotifyByNotifyID(final String notifyID)
	{

        if (mSQL != null) {

            String whereClause = "NotifyID=?";

            mSQL.delete("Notify", whereClause, new String[] { String.valueOf(notifyID) });
        }
    }

	/**
	 * The type is written as a quoted literal, for example Type='2' when type is 2.
	 */
	public static void deleteNotifyByType(final int type)
	{
		
        if (mSQL != null) {

            String whereClause = "Type='" + type + "'";

            mSQL.delete("Notify", whereClause, null);
        }
    }

    /**
     * Removes rows whose CreateDate sorts before the given value. When dates are stored as text,
     * this matches chronological order only if they use a fixed, sortable format.
     */
    public static void deleteNotifyByCreateDate(final String createDate)
    {

        if (mSQL != null) {

            String whereClause = "CreateDate<?";

            mSQL.delete("Notify", whereClause, new String[] { String.valueOf(createDate) });
        }
    }

    /**
     * Null arguments make delete remove every row.
     */
    public static void deleteAllNotify() {
        if (mSQL != null) {

            mSQL.delete("Notify", null, null);
        }
    }

}
