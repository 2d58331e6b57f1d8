/*
 * Maintains Mapping_Table, which links a CardID to RawId values together with TargetGoogle and
 * GoogleId columns, and checks whether a card exists in WCCard. Apart from queryCardExist, each
 * method first opens the shared database through DatabaseBase when the handle is null, and returns
 * an empty or false value if it is still unavailable. Lookups return an empty string, or a
 * one-element array holding it, rather than null when nothing matches.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class Mapping extends DatabaseBase {

    /**
     * groupID 1 finds the card in any group; any other value also requires a matching GroupID,
     * which is placed into the SQL as an integer. Returns false without opening the database when
     * the handle is null.
     */
    public static boolean queryCardExist(String cardID, int groupID) {
        if (mSQL != null) {
            if (groupID != 1) {
                Cursor cu = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=? AND GroupID = " + groupID,
                        new String[]{String.valueOf(cardID)});
                if (cu != null && cu.getCount() > 0) {
                    cu.close();
                    return true;
                }
                cu.close();
            } else {
                Cursor cu = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?",
                        new String[]{String.valueOf(cardID)});
                if (cu != null && cu.getCount() > 0) {
                    cu.close();
                    return true;
                }
                cu.close();
            }

        }
        return false;
    }


    /**
     * Collects every RawId stored for the card and target into an array sized from the row count.
     * When there are none, the result is a single empty string rather than an empty array, so each
     * returned array has at least one element.
     */
    public static String[] queryRawId(String id, String targetGoogle, Context context) {
        int i = 0;
        if (mSQL == null)
            openDatabase(context);
        if (mSQL != null) {
            Cursor cu = mSQL.rawQuery("SELECT RawId FROM Mapping_Table WHERE CardID = ? AND TargetGoogle=?",
                    new String[]{String.valueOf(id), String.valueOf(targetGoogle)});
            if (cu != null) {
                String[] rawIdReturn;
                rawIdReturn = new String[cu.getCount()];
                while (cu.moveToNext()) {
                    rawIdReturn[i] = cu.getString(0);
                    i++;
                }
                cu.close();
                if (i == 0) {
                    String[] temp = {""};
                    return temp;
                } else
                    return rawIdReturn;
            }
            cu.close();
        }
        String[] temp = {""};
        return temp;

    }

    /**
     * Deletes the mapping rows of this RawId for every card at once; true when any row was
     * removed.
     */
    public static boolean deleteRawId(String RawId, Context context) {
        boolean result = false;
        if (mSQL == null)
            openDatabase(context);

        if (mSQL != null) {
            Log.v("mappingtest", "delete" + RawId);
            int affectedRows = mSQL.delete("Mapping_Table", "RawId = ?", new String[]{String.valueOf(RawId)});
            result = (affectedRows > 0);
        }
        return result;

    }

    /**
     * targetGoogle must not be null. An empty value matches on RawId alone; otherwise the row must
     * also have GoogleId equal to targetGoogle, and if none does, the lookup falls back to RawId
     * alone. Returns the CardID of the first row found, or an empty string.
     */
    public static String queryCardId(String id, String targetGoogle, Context context) {
        if (mSQL == null)
            openDatabase(context);
        if (mSQL != null) {
            Cursor cu;
            if (targetGoogle.equals(""))
                cu = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?",
                        new String[]{String.valueOf(id)});
            else
                cu = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ? AND GoogleId = ?",
                        new String[]{String.valueOf(id), targetGoogle});

            if (cu != null) {
                if (cu.moveToNext())
                {
                    String cardID = cu.getString(0);
                    cu.close();
                    return cardID;
                }
                if(!targetGoogle.equals("")) {
                    Log.v("mappingtest", "secondRound");
                    cu = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?",
                            new String[]{String.valueOf(id)});
                    if (cu.moveToNext()) {
                        String cardID = cu.getString(0);
                        Log.v("mappingtest", "secondRoundGet" + cardID);
                        cu.close();
                        return cardID;
                    }

                }
                cu.close();
                }

                if(!cu.isClosed())
                    cu.close();
            }

            return "";
    }

    /**
     * Returns the GoogleId of the first row with this RawId and CardID, or an empty string when
     * none matches.
     */
    public static String queryTargetGoogleId(String id, String RawId,  Context context) {

        if (mSQL == null)
            openDatabase(context);
        if (mSQL != null) {
            Cursor cu = mSQL.rawQuery("SELECT GoogleId FROM Mapping_Table WHERE RawId = ? AND CardID = ?",
                    new String[]{String.valueOf(RawId), String.valueOf(id)});
            String GoogleId;
            if (cu != null && cu.moveToNext()) {
                GoogleId = cu.getString(0);
                Log.v("mappingtest", "query Google Id:" + GoogleId);
                cu.close();
                return GoogleId;
            }
            cu.close();
        }
        return "";
    }

    /**
     * Sets GoogleId on every row with this CardID and RawId; when no such row exists, nothing is
     * inserted and the result is false.
     */
    public static boolean updateTargetGoogleId(String id, String RawId, String googleId,  Context context) {
        boolean result = false;
        if (mSQL == null)
            openDatabase(context);
        if (mSQL != null) {
            ContentValues values = new ContentValues();
            values.put("GoogleId", googleId);
            long affectedRows = mSQL.update("Mapping_Table", values, "CardID=? AND RawId = ?",
                    new String[]{String.valueOf(id), String.valueOf(RawId)});
            result = (affectedRows > 0);
        }
        return result;
    }

    /**
     * Adds one row for the card and RawId; true when insert returns a row id above zero.
     */
    public static boolean insertMappingTable(String id, String RawId, String googleId, String targetGoogle, Context context) {

        boolean result = false;
        if (mSQL == null)
            openDatabase(context);
        if (mSQL != null ) {
            ContentValues values = new ContentValues();

            values.put("CardID", id);
            values.put("RawId", RawId);
            values.put("TargetGoogle", targetGoogle);
            values.put("GoogleId", googleId);
            result = mSQL.insert("Mapping_Table", null, values) > 0;
        }
        return result;
    }
}
