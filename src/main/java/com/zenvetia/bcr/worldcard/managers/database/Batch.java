/*
 * Reads and writes the two batch tables through the handle shared from DatabaseBase: WCCard_Batch
 * holds one row per card side with a Status column, and WCCardField_Batch holds a card's field
 * rectangles keyed by a sync string. Side rows come either from a BatchModel, one row per
 * ModelInfo, or from a synced CardModel, one side at a time. queryBatchCardCount folds the Status
 * 0 rows back into one BatchModel per CardID. Field rows are written from a CardModel's normalized
 * field groups, and querytBatchCardField matches them back onto its fields. Each method returns a
 * failure value when the handle is null, and only queryBatchCardCount tries to open it first.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

/**
 * WorldCard database Batch table operation class.
 *
 */
public class Batch extends DatabaseBase {

    /**
     * Writes one WCCard_Batch row per entry in mInfos, reusing a single ContentValues. The
     * card-level columns stay the same, and each pass overwrites only Data2, Angle, ImageProcess,
     * Language and ZoomSize, so a card with two infos yields two rows sharing CardID, Status and
     * GroupID. When mInfos is null or empty, nothing is inserted and true is returned. Otherwise
     * the result is false if any insert returned -1, and the later inserts still run.
     */
    public static boolean insertBatchCard(BatchModel model) {

        boolean result = true;
        if (mSQL == null || model.mCardID == null || model.mCardID.length() <= 0) {
            result = false;
            return result;
        }

        ContentValues values = new ContentValues();

        values.put("CardID", model.mCardID);
        values.put("Status", model.mStatus);
        values.put("GroupID", model.mGroupID);
        values.put("Data1", String.valueOf(model.mTransLang));
        // Data1 and Data3 are stored as text. Only image sources 1 and 2 are kept, and any other
        // value is saved as 0; queryBatchCardCount reads all three cases back the same way.
        if (model.mImageSource == 1) {
            values.put("Data3", "1");
        } else if (model.mImageSource == 2) {
            values.put("Data3", "2");
        } else {
            values.put("Data3", "0");
        }
        if (model.mInfos != null && model.mInfos.size() > 0) {
            for (ModelInfo mi : model.mInfos) {
                values.put("Data2", mi.mCardSide);
                values.put("Angle", mi.mAngle);
                values.put("ImageProcess", String.valueOf(mi.mImageProcessType));
                values.put("Language", mi.mRecogLang);
                values.put("ZoomSize", mi.mZoomSize);
                result &= (mSQL.insert("WCCard_Batch", null, values) >= 0);
            }
        }
        return result;
    }

    // Saves one side of a synced card into the batch table.
    public static long saveCardModelToBatchBySync(Context context, CardModel card, int iBatchType, int ImageProcessType, int iStatus, boolean bFrontData) {
        // Returns the row id from insert, or -1 when the handle or card is null or the insert
        // fails. Angle 0, ZoomSize 1 and image source 0 are fixed defaults, and Data1 comes from
        // the export language preference rather than from the card.
        if (mSQL == null || card == null)
            return -1;

        long saveStatus;
        ContentValues values = new ContentValues();

        values.put("CardID", card.mID);
        values.put("Status", iStatus);
        values.put("Angle", 0);
        values.put("ZoomSize", 1);
        // Data2 records the side, 1 for the front and 2 for the rear, each paired with that side's
        // recognition language; queryBatchCardCount reads it back as mCardSide.
        if (bFrontData == true) {
            values.put("Language", card.mFrontRecognizedLang);
            values.put("Data2", 1);
        } else {
            values.put("Language", card.mRearRecognizedLang);
            values.put("Data2", 2);
        }
        values.put("Data3", "0");
        values.put("ImageProcess", ImageProcessType);
        // Batch types 1 and 3 are both stored as GroupID 100; any other value is stored unchanged,
        // so 2 stays 2.
        if (iBatchType == 3 || iBatchType == 1) {
            iBatchType = 100;
        }
        values.put("GroupID", iBatchType);
        values.put("Data1", AppPreferenceManager.getInstance().getExportLang(context));
        saveStatus = mSQL.insert("WCCard_Batch", null, values);
        return saveStatus;
    }

    /**
     * Removes every WCCard_Batch row of the card, so all of its sides go at once. Returns false
     * both when nothing matched and when the handle is null; String.valueOf turns a null id into
     * the text "null".
     */
    public static boolean deleteBatchCard(String id) {
        int affectedRows = 0;
        if (mSQL != null)
            affectedRows = mSQL.delete("WCCard_Batch", "CardID=?", new String[]{String.valueOf(id)});
        return affectedRows > 0;
    }

    /**
     * Sets the same Status on every side row of the card, rewriting CardID with its own value;
     * true only when at least one row changed.
     */
    public static boolean updateBatchCard(String id, int status) {
        if (mSQL == null) {
            return false;
        }
        boolean result = false;
        ContentValues values = new ContentValues();

        values.put("CardID", id);
        values.put("Status", status);
        long affectedRows = mSQL.update("WCCard_Batch", values, "CardID=?", new String[]{String.valueOf(id)});
        result = (affectedRows > 0);
        return result;
    }

    /**
     * Returns every Status 0 row, grouped into one BatchModel per CardID in order of first
     * RecordID, each model carrying one ModelInfo per row. Rows with a null or empty CardID are
     * skipped. Opens the database first if needed, and returns an empty list if that fails.
     */
    public static ArrayList<BatchModel> queryBatchCardCount(Context context) {
        Cursor cu;
        String data1;
        String data3;

        ArrayList<BatchModel> batchList = new ArrayList<BatchModel>();
        if (mSQL == null)
            openDatabase(context);
        if (mSQL == null)
            return batchList;

        // Columns are read by position, so this depends on the table's column order. Card-level
        // values come from positions 1, 7, 8 and 10, and per-side values from positions 3 to 6 and
        // 9; card-level values are taken only from a card's first row.
        cu = mSQL.rawQuery("SELECT * FROM WCCard_Batch WHERE Status=0 ORDER BY RecordID COLLATE NOCASE ASC", null);
        if (cu != null && cu.getCount() > 0) {
            while (cu.moveToNext()) {
                boolean isExisted = false;
                String tmpID = cu.getString(1);
                if (tmpID == null || tmpID.length() <= 0)
                    continue;

                for (BatchModel batchModel : batchList) {
                    if (batchModel.mCardID.equals(tmpID)) {
                        isExisted = true;
                        break;
                    }
                }
                BatchModel tmpBatch = null;
                if (!isExisted) {
                    tmpBatch = new BatchModel();
                    tmpBatch.mCardID = cu.getString(1);

                    data1 = cu.getString(8);

                    if (data1 != null && data1.length() > 0) {
                        // A non-empty value that is not an integer throws NumberFormatException;
                        // the same holds for the side at position 9.
                        tmpBatch.mTransLang = Integer.valueOf(cu.getString(8));
                    }
                    data3 = cu.getString(10);
                    if (data3 != null && data3.length() > 0 && data3.compareToIgnoreCase("1") == 0) {
                        tmpBatch.mImageSource = 1;
                    } else if (data3 != null && data3.length() > 0 && data3.compareToIgnoreCase("2") == 0) {
                        tmpBatch.mImageSource = 2;
                    } else {
                        tmpBatch.mImageSource = 0;
                    }
                    tmpBatch.mGroupID = cu.getInt(7);
                }

                ModelInfo modelInfo = new ModelInfo();
                modelInfo.mImageProcessType = cu.getInt(6);
                modelInfo.mAngle = cu.getInt(3);
                modelInfo.mZoomSize = cu.getInt(4);
                modelInfo.mRecogLang = cu.getInt(5);
                data1 = cu.getString(9);
                if (data1 != null && data1.length() > 0) {
                    modelInfo.mCardSide = (Integer.parseInt(data1));
                }

                // A new card gets the info directly; otherwise the info is appended to the model
                // found earlier for the same CardID. For example, rows A side 1, A side 2 and B
                // side 1 give two models, A with two infos and B with one.
                if (tmpBatch != null) {
                    tmpBatch.mInfos.add(modelInfo);
                } else {
                    for (BatchModel batchModel : batchList) {
                        if (batchModel.mCardID.equals(tmpID)) {
                            batchModel.mInfos.add(modelInfo);
                            break;
                        }
                    }
                }

                if (!isExisted) {
                    batchList.add(tmpBatch);
                }
            }
        }
        if (cu != null) {
            cu.close();
            cu = null;
        }

        return batchList;
    }

    /**
     * Writes the rectangles of the normalized field groups at indexes 0, 1, 2, 4, 5, 6, 3 and 10,
     * in that order; groups at other indexes are not written. mNormalizedFields must hold an entry
     * at each of these indexes.
     */
    public static boolean insertBatchCard(CardModel model) {
        if (mSQL == null || model.mID == null || model.mID.length() <= 0)
            return false;
        boolean result = true;

        // Every field group is inserted, even after an earlier failure.
        result &= insertBatchCardField(model.mNormalizedFields.get(0));
        result &= insertBatchCardField(model.mNormalizedFields.get(1));
        result &= insertBatchCardField(model.mNormalizedFields.get(2));
        result &= insertBatchCardField(model.mNormalizedFields.get(4));
        result &= insertBatchCardField(model.mNormalizedFields.get(5));
        result &= insertBatchCardField(model.mNormalizedFields.get(6));
        result &= insertBatchCardField(model.mNormalizedFields.get(3));
        result &= insertBatchCardField(model.mNormalizedFields.get(10));

        return result;
    }

    /**
     * Inserts one WCCardField_Batch row per rectangle and returns false if any insert gives a row
     * id of 0 or less, without stopping the loop. An empty list returns true.
     */
    public static boolean insertBatchCardField(ArrayList<CardFieldModel> list) {

        if (mSQL == null)
            return false;
        boolean result = true;
        long lResult;
        for (CardFieldModel field : list) {
            ContentValues values = new ContentValues();
            // A type 100 field can hold three rectangles, each stored as its own row: the main one
            // uses mData[0] and mSyncData[0], the department one mData[3] and mSyncData[1], and
            // the job title one mData[5] and mSyncData[2]. A rectangle is skipped when it or its
            // ID string is null, and an ID string that is not an integer throws
            // NumberFormatException.
            if (field.mType == 100) {
                if (field.mRect != null && field.mData[0] != null) {
                    // The parsed ID is written back into the field's mID, so the caller's model
                    // changes.
                    field.mID = Integer.valueOf(field.mData[0]);
                    values.put("FieldID", field.mID);
                    values.put("CardID", field.mCardID);
                    values.put("Left", field.mRect.left);
                    values.put("Top", field.mRect.top);
                    values.put("Right", field.mRect.right);
                    values.put("Bottom", field.mRect.bottom);
                    values.put("data_sync1", field.mSyncData[0]);
                    lResult = mSQL.insert("WCCardField_Batch", null, values);
                    result = result & (lResult > 0);
                }
                if (field.mDepartmentRect != null && field.mData[3] != null) {
                    int iDepartmentID = Integer.valueOf(field.mData[3]);
                    ContentValues valuesDepartment = new ContentValues();

                    valuesDepartment.put("FieldID", iDepartmentID);
                    valuesDepartment.put("CardID", field.mCardID);
                    valuesDepartment.put("Left", field.mDepartmentRect.left);
                    valuesDepartment.put("Top", field.mDepartmentRect.top);
                    valuesDepartment.put("Right", field.mDepartmentRect.right);
                    valuesDepartment.put("Bottom", field.mDepartmentRect.bottom);
                    valuesDepartment.put("data_sync1", field.mSyncData[1]);
                    lResult = mSQL.insert("WCCardField_Batch", null, valuesDepartment);
                    result = result & (lResult > 0);
                }
                if (field.mJobTitleRect != null && field.mData[5] != null) {
                    int iJobTitleID = Integer.valueOf(field.mData[5]);
                    ContentValues valuesJobTitle = new ContentValues();
                    valuesJobTitle.put("FieldID", iJobTitleID);
                    valuesJobTitle.put("CardID", field.mCardID);
                    valuesJobTitle.put("Left", field.mJobTitleRect.left);
                    valuesJobTitle.put("Top", field.mJobTitleRect.top);
                    valuesJobTitle.put("Right", field.mJobTitleRect.right);
                    valuesJobTitle.put("Bottom", field.mJobTitleRect.bottom);
                    valuesJobTitle.put("data_sync1", field.mSyncData[2]);

                    lResult = mSQL.insert("WCCardField_Batch", null, valuesJobTitle);
                    result = result & (lResult > 0);
                }
            } else {
                values.put("FieldID", field.mID);
                values.put("CardID", field.mCardID);
                // Other field types write one row keyed by mID; a field with no rectangle is
                // skipped and does not count as a failure.
                if (field.mRect == null)
                    continue;
                values.put("Left", field.mRect.left);
                values.put("Top", field.mRect.top);
                values.put("Right", field.mRect.right);
                values.put("Bottom", field.mRect.bottom);
                values.put("data_sync1", field.mSyncData[0]);
                lResult = mSQL.insert("WCCardField_Batch", null, values);
                result = result & (lResult > 0);
            }
        }
        return result;
    }

    /**
     * Restores rectangles onto the card's fields from its WCCardField_Batch rows, comparing each
     * row's data_sync1 case-insensitively with the fields' sync keys. Each row updates only the
     * first matching field, scanning the groups in index order. Returns true whenever the handle
     * is open, even if no row matched.
     */
    public static boolean querytBatchCardField(CardModel model) {
        if (mSQL == null)
            return false;

        Cursor cur = mSQL.query("WCCardField_Batch", null, "CardID=?", new String[]{model.mID}, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String iSyncData = cur.getString(cur.getColumnIndex("data_sync1"));
                int iLeft = cur.getInt(cur.getColumnIndex("Left"));
                int iTop = cur.getInt(cur.getColumnIndex("Top"));
                int iRight = cur.getInt(cur.getColumnIndex("Right"));
                int iBottom = cur.getInt(cur.getColumnIndex("Bottom"));
                boolean bFound = false;
                for (int i = 0; i < model.mNormalizedFields.size(); i++) {
                    // Set by a match in the inner loop, so the remaining groups are not scanned
                    // for this row.
                    if (bFound == true)
                        break;
                    for (CardFieldModel field : model.mNormalizedFields.get(i)) {
                        if (field.mType == 100) {
                            // Whether or not mData[0] is set, the main rectangle is matched on
                            // mSyncData[0]. Only when that fails are the department key and then
                            // the job title key tried, each only when its ID string mData[3] or
                            // mData[5] is set.
                            if (field.mData[0] != null) {
                                if (field.mSyncData[0] != null && field.mSyncData[0].equalsIgnoreCase(iSyncData)) {
                                    field.mRect = new Rect(iLeft, iTop, iRight, iBottom);
                                    bFound = true;
                                    break;
                                }
                            } else {
                                if (field.mSyncData[0] != null && field.mSyncData[0].equalsIgnoreCase(iSyncData)) {
                                    field.mRect = new Rect(iLeft, iTop, iRight, iBottom);
                                    bFound = true;
                                    break;
                                }
                            }
                            if (field.mData[3] != null && field.mDepartmentSyncData[0] != null
                                    && field.mDepartmentSyncData[0].equalsIgnoreCase(iSyncData)) {
                                field.mDepartmentRect = new Rect(iLeft, iTop, iRight, iBottom);
                                bFound = true;
                                break;
                            }

                            if (field.mData[5] != null && field.mJobTitleSyncData[0] != null
                                    && field.mJobTitleSyncData[0].equalsIgnoreCase(iSyncData)) {
                                field.mJobTitleRect = new Rect(iLeft, iTop, iRight, iBottom);
                                bFound = true;
                                break;
                            }
                        } else {
                            if (field.mSyncData[0] != null && field.mSyncData[0].equalsIgnoreCase(iSyncData)) {
                                field.mRect = new Rect(iLeft, iTop, iRight, iBottom);
                                bFound = true;
                                break;
                            }
                        }
                    }
                }
            }
            cur.close();
        }
        return true;
    }

    /**
     * Removes every field row of the card; false when nothing matched or the handle is null.
     */
    public static boolean deleteBatchCardField(String id) {
        int affectedRows = 0;
        if (mSQL != null)
            affectedRows = mSQL.delete("WCCardField_Batch", "CardID=?", new String[]{String.valueOf(id)});
        return affectedRows > 0;
    }

    /**
     * Removes only the row whose data_sync1 equals syncData, such as one department rectangle, and
     * leaves the card's other field rows in place.
     */
    public static boolean deleteBatchCardField(String id, String syncData) {
        int affectedRows = 0;
        if (mSQL != null)
            affectedRows = mSQL.delete("WCCardField_Batch", "CardID=? AND data_sync1=?",
                    new String[]{String.valueOf(id), String.valueOf(syncData)});
        return affectedRows > 0;
    }


}
