package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.lite.JNISDK_LITE;
import java.util.ArrayList;

public class Card extends DatabaseBase
{

    /**
     * Writes a card, its fields and one WCCard row per group into the database and returns false
     * if any insert fails, though it keeps going after a failure. With forceUpdate set, the
     * encoded-ID and per-field export steps are skipped, so an update rewrites the card as given.
     * The card model is changed in place: IDs, orders, sync data and display values are filled in.
     */
    public static boolean insertCompletedCard(Context context, CardModel card, boolean isParity, boolean isSecondActivate,
                                              boolean forceUpdate)
    {
        if (mSQL == null) return false;
        boolean ret = true;

        // New field IDs are handed out by pre-incrementing this value, so every field written here
        // gets an ID above the largest one already stored.
        int maxFieldID = getMaxFieldID();

        int actNum = VersionManager.getLiteLanguage(context);
        String bcard = "";
        if (VersionManager.isAmazonMarket(context))
        { // If running Amazon-IAP
            bcard = AppPreferenceManager.getInstance().getIAPAccount(context);
        }
        else
        {
            bcard = VersionManager.getBuyAccount(context);
        }
        if (!forceUpdate)
        {
            // mEncodedID starts as the plain ID and is replaced only when the license check passes
            // or this is not a second activation. The Protection call below reads it either way.
            card.mEncodedID = card.mID;
            if ((ProtectionUtil.checkLicense(context)) || (!isSecondActivate))
            {
                // The output buffer is a fixed 22 chars and is turned into a String whole, so any
                // unused trailing chars stay in mEncodedID.
                char[] OutputEncodID = new char[22];
                JNISDK_LITE.EncodeID(card.mID.toCharArray(), card.mID.length(), OutputEncodID);
                card.mEncodedID = String.valueOf(OutputEncodID);
            }
        }
        // The first entry of normalized list 9 is copied into slot 8 of every name field, so each
        // name keeps that text. An empty list 9 leaves the name fields as they are.
        if (card.mNormalizedFields.get(9).size() > 0)
        {
            String rawText = card.mNormalizedFields.get(9).get(0).mValue;
            for (CardFieldModel nameField : card.mNormalizedFields.get(0))
            {
                nameField.mData[8] = rawText;
            }
        }
        ArrayList<CardFieldModel> fields = new ArrayList<CardFieldModel>();
        String value = null;
        int encodeFlag = 0;

        int syncId = 0;
        boolean isPpext1Field = false;
        for (int normalizedType = 0; normalizedType < card.mNormalizedFields.size(); ++normalizedType)
        {
            ArrayList<CardFieldModel> modelList = card.mNormalizedFields.get(normalizedType);
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(normalizedType);
            for (int fieldIndex = 0; fieldIndex < modelList.size(); ++fieldIndex)
            {
                CardFieldModel fieldModel = modelList.get(fieldIndex);
                fieldModel.mCardID = card.mID;
                fieldModel.mOrder = fieldIndex;
                fieldModel.mIsMain = (fieldModel.mOrder == 0);

                encodeFlag = 0;
                //if this field data has more than one group we do not encode it.
                if (fieldModel.mType == 1 || fieldModel.mType == 3 || fieldModel.mType == 100)
                {
                    value = "";
                    //we have no way to identify how many data in according field,so we check all data here.
                    for (int i = 0; i < 13; ++i)
                    {
                        // Once value is valid, later slots are ignored, so the lowest-indexed
                        // valid slot wins.
                        if (!StringUtil.isValid(value))
                        {
                            value = StringUtil.filterNull(fieldModel.mData[i]);
                        }
                    }
                    encodeFlag = 1;
                }
                else
                {
                    value = StringUtil.filterNull(fieldModel.mValue);
                }

                int success = 0;
                short validFlag = 0;
                boolean forceFullVersion = ProtectionUtil.checkLicense(context);
                if ((!forceFullVersion) && (!forceUpdate))
                {
                    // One extra char is reserved because the export writes a status flag into
                    // OutputData[0] and the converted text starts at index 1.
                    char[] OutputData = new char[value.length() + 1];
                    String logPath = FileManager.PRIVATE_ROOT_PATH;

                    if (AppPreferenceManager.getInstance().getActivationMode(context) == 1)
                    {
                        String activateUserID = AppPreferenceManager.getInstance().getActivationAccount(context);
                        activateUserID = activateUserID.toUpperCase();
                        success = JNISDK_LITE.ExportFieldEx2(logPath.getBytes(), activateUserID.toCharArray(),
                                value.toCharArray(), OutputData,
                                VersionManager.getLiteLanguage(context));
                        if (encodeFlag == 0)
                        {
                            // For a 5-char value, OutputData has 6 chars, and chars 1 to 5 become
                            // the new mValue.
                            fieldModel.mValue = String.valueOf(OutputData, 1, value.length());
                        }
                        validFlag = (short) OutputData[0];
                        // Flags 1 and 3 are treated as success. Any other nonzero flag, or a
                        // negative return, drops the field without storing it.
                        if (validFlag == 1 || validFlag == 3)
                        {
                            validFlag = 0;
                        }
                    }
                }
                // A skipped field gets no ID and no sync data and goes into neither table.
                if (success < 0 || validFlag != 0)
                {
                    continue;
                }
                switch (fieldType)
                {
                    case 1:
                        // Every name field passes through here, not just the main one, and the
                        // mIsMain flag is passed so the callee can tell them apart.
                        updateDisplayNameByNameField(context, card, fieldModel, fieldModel.mIsMain);

                        fieldModel.mID = ++maxFieldID;
                        // Sync IDs are the card ID with a counter appended. The counter is shared
                        // by all fields of the card, so for card "ABC" they run "ABC0", "ABC1",
                        // and so on in loop order.
                        fieldModel.mSyncData[0] = card.mID + syncId++;
                        fields.add(fieldModel);
                        if (!insertField(fieldModel))
                        {
                            ret = false;
                        }
                        break;
                    case 100:
                        if (fieldModel.mIsMain)
                        {
                            updateDisplayCompanyByOrganizationField(context, card, fieldModel);
                        }

                        /** We convert the organization field to real fields.
                         We should gen a company field, department field and title field for it **/
                        //we make this field ID to CARDID + SortID
                        String pseudoFieldID = card.mID + String.valueOf(fieldModel.mOrder);

                        CardFieldModel companyField = new CardFieldModel();
                        companyField.mCardID = card.mID;
                        // Each split-out field takes its own new ID. The organization field itself
                        // never gets an ID here; it is kept only in the batch list.
                        companyField.mID = ++maxFieldID;
                        companyField.mSource = fieldModel.mSource;
                        companyField.mType = 2;
                        companyField.mOrder = fieldModel.mOrder;
                        companyField.mIsMain = fieldModel.mIsMain;
                        companyField.mRect = fieldModel.mRect;
                        companyField.mValue = fieldModel.mData[1];
                        companyField.mData[0] = fieldModel.mData[2];
                        companyField.mData[10] = pseudoFieldID;
                        companyField.mValueType = 4;
                        fieldModel.mSyncData[0] = card.mID + syncId++;
                        // The organization's three sync slots mirror the company, department and
                        // title sync IDs in that order, so the split-out rows can be matched back.
                        companyField.mSyncData[0] = fieldModel.mSyncData[0];
                        if (!insertField(companyField))
                        {
                            ret = false;
                        }
                        //replace the first data element with CompanyField ID.
                        fieldModel.mData[0] = String.valueOf(companyField.mID);

                        CardFieldModel departmentField = new CardFieldModel();
                        departmentField.mCardID = card.mID;
                        departmentField.mID = ++maxFieldID;
                        departmentField.mSource = fieldModel.mSource;
                        departmentField.mType = 4;
                        departmentField.mOrder = fieldModel.mOrder;
                        departmentField.mIsMain = fieldModel.mIsMain;
                        departmentField.mRect = fieldModel.mDepartmentRect;
                        departmentField.mValue = fieldModel.mData[4];
                        departmentField.mData[10] = pseudoFieldID;
                        departmentField.mValueType = 1;
                        fieldModel.mSyncData[1] = card.mID + syncId++;
                        departmentField.mSyncData[0] = fieldModel.mSyncData[1];
                        if (!insertField(departmentField))
                        {
                            ret = false;
                        }
                        //replace the 4th data element with DepartmentField ID.
                        fieldModel.mData[3] = String.valueOf(departmentField.mID);

                        CardFieldModel titleField = new CardFieldModel();
                        titleField.mCardID = card.mID;
                        titleField.mID = ++maxFieldID;
                        titleField.mSource = fieldModel.mSource;
                        titleField.mType = 5;
                        titleField.mOrder = fieldModel.mOrder;
                        titleField.mIsMain = fieldModel.mIsMain;
                        titleField.mRect = fieldModel.mJobTitleRect;
                        titleField.mValue = fieldModel.mData[6];
                        titleField.mData[10] = pseudoFieldID;
                        titleField.mValueType = 1;
                        fieldModel.mSyncData[2] = card.mID + syncId++;
                        titleField.mSyncData[0] = fieldModel.mSyncData[2];

                        // The organization field is added to the batch list before the title is
                        // inserted. mData[5] is set only afterwards, but the list holds the same
                        // object, so the batch write later sees the title ID.
                        fields.add(fieldModel);
                        if (!insertField(titleField))
                        {
                            ret = false;
                        }
                        //replace the 6th data element with TitleField ID.
                        fieldModel.mData[5] = String.valueOf(titleField.mID);
                        break;//end of convert the organization field to real fields
                    case 3:
                        if (fieldModel.mIsMain)
                        {
                            // The main address sets the display address and POI type here. Both
                            // are written again after the loop from normalized list 4.
                            card.mDisplayAddress = CardModelManager.getMapSearchableAddress(fieldModel.mData);
                            card.mDisplayGPS = String.valueOf(0);
                            card.mReserved1 = String.valueOf(0);
                            //store the POI type into Reserved2 field.
                            card.mReserved2 = fieldModel.mData[5];
                        }
                        fieldModel.mID = ++maxFieldID;
                        fieldModel.mSyncData[0] = card.mID + syncId++;
                        fields.add(fieldModel);
                        if (!insertField(fieldModel))
                        {
                            ret = false;
                        }
                        break;
                    case 102:
                        // Type 102 entries are checked by mData[0], and this throws if mData[0] is
                        // null. Only a "[ppext1]" entry, matched without regard to case, gets its
                        // hide-field value rebuilt from group membership.
                        if (fieldModel.mData[0].compareToIgnoreCase("[ppext1]") == 0)
                        {
                            boolean isInBusinessCard = false;
                            boolean isInContact = false;
                            for (GroupModel group : card.mGroups)
                            {
                                if (2 == group.mID)
                                {
                                    isInBusinessCard = true;
                                }
                                else if (3 == group.mID)
                                {
                                    isInContact = true;
                                }
                            }
                            // An existing ppext1 field keeps its ID, and a new ID is used only
                            // when the ID is -1. Other type 102 fields are inserted with whatever
                            // ID they already have.
                            if (fieldModel.mID == -1)
                            {
                                fieldModel.mID = ++maxFieldID;
                            }
                            fieldModel.mValue = SyncUtil
                                    .getHideField(card, isInBusinessCard, isInContact,
                                            SyncUtil.parserHideFieldInfo(fieldModel.mValue));
                            if (!insertField(fieldModel))
                            {
                                ret = false;
                            }
                            isPpext1Field = true;
                        }
                        else
                        {
                            if (!insertField(fieldModel))
                            {
                                ret = false;
                            }
                        }
                        break;
                    case 104:
                        fieldModel.mID = ++maxFieldID;
                        // This type is stored under field type 10 with subtype 1001 rather than
                        // its own type.
                        fieldModel.mType = 10;
                        fieldModel.mSubtype = 1001;
                        fieldModel.mSyncData[0] = card.mID + syncId++;
                        if (!insertField(fieldModel))
                        {
                            ret = false;
                        }
                        break;
                    case 105:
                        //not stored
                        break;
                    default:
                        fieldModel.mID = ++maxFieldID;
                        fieldModel.mSyncData[0] = card.mID + syncId++;
                        // Only these default types are added to the batch list as well. All other
                        // default types go only into WCCardField.
                        if (fieldType == 7 ||
                                fieldType == 14 ||
                                fieldType == 9 ||
                                fieldType == 6 ||
                                fieldType == 8)
                        {
                            fields.add(fieldModel);
                        }
                        if (!insertField(fieldModel))
                        {
                            ret = false;
                        }
                        break;
                }
            }//end of for (int fieldIndex = 0; fieldIndex < modelList.size(); ++fieldIndex)
        }//end of for (int normalizedType = 0; normalizedType < card.mNormalizedFields.size(); ++normalizedType)

        //Add ppext1 field to card if it does not exist
        if (!isPpext1Field)
        {
            CardFieldModel pext1Field = new CardFieldModel();
            pext1Field.mCardID = card.mID;
            pext1Field.mID = ++maxFieldID;
            pext1Field.mSource = 0;
            pext1Field.mType = 102;
            pext1Field.mOrder = 0;
            pext1Field.mIsMain = true;
            pext1Field.mValueType = 1;

            boolean isInBusinessCard = false;
            boolean isInContact = false;
            for (GroupModel group : card.mGroups)
            {
                if (2 == group.mID)
                {
                    isInBusinessCard = true;
                }
                else if (3 == group.mID)
                {
                    isInContact = true;
                }
            }
            pext1Field.mValue = SyncUtil.getHideField(card, isInBusinessCard, isInContact, "");
            pext1Field.mData[0] = "[ppext1]";
            if (!insertField(pext1Field))
            {
                ret = false;
            }
        }

        // The name, company and address display values are taken from the first entry of
        // normalized lists 0, 3 and 4. That entry is read even if it was skipped by the export
        // check above. An empty list clears the display values.
        if (card.mNormalizedFields.get(0).size() > 0)
        {
            card.mFirstName = card.mNormalizedFields.get(0).get(0)
                    .mData[1];
            card.mLastName = card.mNormalizedFields.get(0).get(0)
                    .mData[3];
            card.mDisplayName = CardModelManager.getCombinedFullName(
                    context, card.mFirstName,
                    card.mNormalizedFields.get(0).get(0)
                            .mData[2],
                    card.mLastName);
        }
        else
        {
            card.mDisplayName = "";
            card.mFirstName = "";
            card.mLastName = "";
            card.mFirstNameSectionTitle = "";
            card.mLastNameSectionTitle = "";
        }

        if (card.mNormalizedFields.get(3).size() > 0)
        {
            card.mDisplayCompany = card.mNormalizedFields.get(3)
                    .get(0).mData[1];
            card.mDisplayJobTitle = card.mNormalizedFields.get(3)
                    .get(0).mData[6];
        }
        else
        {
            card.mDisplayCompany = "";
            card.mDisplayJobTitle = "";
            card.mCompanySectionTitle = "";
        }
        if (card.mNormalizedFields.get(4).size() > 0)
        {
            CardFieldModel fieldModel = card.mNormalizedFields.get(4).get(0);
            card.mDisplayAddress = CardModelManager.getMapSearchableAddress(fieldModel.mData);
            //store the POI type into Reserved2 field.
            card.mReserved2 = fieldModel.mData[5];
        }
        else
        {
            card.mDisplayAddress = "";
            card.mReserved2 = "";
        }
        // The GPS values are always reset to "0" on insert; updateGPSOfCard sets them later.
        card.mDisplayGPS = String.valueOf(0);
        card.mReserved1 = String.valueOf(0);

        card.mModifiedTime = DateTimeUtil
                .convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");

        // The created time is kept across an update and is filled in only for a card that has
        // none.
        if (card.mCreatedTime == null || card.mCreatedTime.length() == 0)
        {
            card.mCreatedTime = card.mModifiedTime;
        }

        if (!forceUpdate)
        {
            if (!ProtectionUtil.checkLicense(context))
            {
                // The 9-char output is never read here. The call is made only for its side effect
                // in the native code, with an 8-char fixed input.
                char[] OutputData = new char[9];
                String LogPath = FileManager.PRIVATE_ROOT_PATH;
                if (AppPreferenceManager.getInstance().getActivationMode(context) == 1)
                { // If activation by-account...
                    String activateUserID = AppPreferenceManager.getInstance().getActivationAccount(context);
                    activateUserID = activateUserID.toUpperCase();
                    JNISDK_LITE.ExportFieldEx2(LogPath.getBytes(), activateUserID.toCharArray(),
                            "ZenveTia".toCharArray(), OutputData,
                            VersionManager.getLiteLanguage(context));
                }
                else
                {
                    int mode = isParity ? 2 : 1;
                    JNISDK_LITE.Protection(LogPath.getBytes(), bcard.getBytes(), actNum,
                            "ZenveTia".toCharArray(), 8, card.mEncodedID.toCharArray(),
                            card.mEncodedID.length(), OutputData, mode);
                }
            }
        }

        ContentValues args = new ContentValues();
        args.put("CardID", card.mID);
        args.put("DisplayName", card.mDisplayName);
        args.put("FirstName", card.mFirstName);
        args.put("LastName", card.mLastName);
        args.put("DisplayCompany", card.mDisplayCompany);
        args.put("DisplayAddress", card.mDisplayAddress);
        args.put("DisplayGPS", card.mDisplayGPS);
        args.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
        args.put("LastNameSectionTitle", card.mLastNameSectionTitle);
        args.put("CompanySectionTitle", card.mCompanySectionTitle);
        args.put("CreateTime", card.mCreatedTime);
        args.put("ModifiedTime", card.mModifiedTime);
        args.put("RecognizedTime", card.mRecognizedTime);
        args.put("FrontRecogLang", card.mFrontRecognizedLang);
        args.put("RearRecogLang", card.mRearRecognizedLang);
        args.put("LastAction", card.mLastAction);
        args.put("LastActionTime", card.mLastActionTime);
        args.put("DisplayJobTitle", card.mDisplayJobTitle);
        args.put("RawContactID", card.mRawContactID);
        args.put("Reserved1", card.mReserved1);
        args.put("Reserved2", card.mReserved2);
        // WCCard holds one row per group, all with the same card data. Cards with no groups are
        // stored under group 100.
        if (card.mGroups != null && card.mGroups.size() > 0)
        {
            for (GroupModel group : card.mGroups)
            {
                args.put("GroupID", group.mID);
                // The same ContentValues is reused, so only GroupID changes between rows.
                if (mSQL.insert("WCCard", null, args) <= 0)
                {
                    ret = false;
                }
                // Membership in group 2 also creates a Favorites entry if none exists yet.
                if (group.mID == 2)
                {
                    insertFavoritePrefIfNotExist(card.mID);
                }
            }
        }
        else
        {
            args.put("GroupID", 100);
            if (mSQL.insert("WCCard", null, args) <= 0)
            {
                ret = false;
            }
        }
        // The batch write runs after all direct inserts. Its result does not affect the return
        // value.
        Batch.insertBatchCardField(fields);
        return ret;
    }

    /**
     * Returns true if any of the three main tables lost a row. Batch-table deletes run always but
     * do not affect the result.
     */
    public static boolean deleteCompletedCard(String cardID)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        String[] whereArgs = new String[]{String.valueOf(cardID)};
        // We dont have to filter group since we have to remove all related data with this cardID.
        if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
        {
            ret = true;
        }
        if (mSQL.delete("WCCard", "CardID=?", whereArgs) > 0)
        {
            ret = true;
        }
        if (mSQL.delete("Favorites", "CardID=?", whereArgs) > 0)
        {
            ret = true;
        }

        //Delete the related data in batch table.
        mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
        mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);
        return ret;
    }

    /**
     * GPSType 1 writes DisplayGPS. Any other value writes Reserved1, which insertCompletedCard
     * also resets to "0". All group rows of the card are updated.
     */
    public static boolean updateGPSOfCard(String cardID, int GPSType, String gpsData)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        ContentValues args = new ContentValues();
        // We dont have to filter group since we have to modify all related data with this cardID.
        if (GPSType == 1)
        {
            args.put("DisplayGPS", gpsData);
        }
        else
        {
            args.put("Reserved1", gpsData);
        }

        if (mSQL.update("WCCard", args, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * This deletes the card and then reinserts it with forceUpdate set, so encoding and export
     * checks are skipped and the stored fields match the model. Favorites rows are kept. Returns
     * true if the reinsert succeeded or if anything was deleted.
     */
    public static boolean updateCompletedCard(Context context, CardModel card)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        String[] whereArgs = new String[]{String.valueOf(card.mID)};
        // We dont have to filter group since we have to remove all related data with this cardID.
        if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
        {
            ret = true;
        }
        if (mSQL.delete("WCCard", "CardID=?", whereArgs) > 0)
        {
            ret = true;
        }

        //Delete the related data in batch table.
        mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
        mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);
        if (!insertCompletedCard(context, card, false, false, true))
        {
            return ret;
        }
        return true;
    }

    /**
     * Adds one group row for a card only if the group exists. The display values are stored as
     * they are already held in the model.
     */
    private static boolean insertCard(CardModel card, int groupId)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        // Insert new association between card & WC group
        if (Group.queryGroupExist(groupId))
        {
            ContentValues args = new ContentValues();
            args.put("CardID", card.mID);
            args.put("GroupID", groupId);
            args.put("DisplayName", card.mDisplayName);
            args.put("FirstName", card.mFirstName);
            args.put("LastName", card.mLastName);
            args.put("DisplayCompany", card.mDisplayCompany);
            args.put("DisplayAddress", card.mDisplayAddress);
            args.put("DisplayGPS", card.mDisplayGPS);
            args.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
            args.put("LastNameSectionTitle", card.mLastNameSectionTitle);
            args.put("CompanySectionTitle", card.mCompanySectionTitle);
            args.put("CreateTime", card.mCreatedTime);
            args.put("ModifiedTime", card.mModifiedTime);
            args.put("RecognizedTime", card.mRecognizedTime);
            args.put("FrontRecogLang", card.mFrontRecognizedLang);
            args.put("RearRecogLang", card.mRearRecognizedLang);
            args.put("LastAction", card.mLastAction);
            args.put("LastActionTime", card.mLastActionTime);
            args.put("DisplayJobTitle", card.mDisplayJobTitle);
            args.put("RawContactID", card.mRawContactID);
            args.put("Reserved1", card.mReserved1);
            args.put("Reserved2", card.mReserved2);
            // A return of 0 counts as success here, unlike the "<= 0" failure check in
            // insertCompletedCard.
            if (mSQL.insert("WCCard", null, args) >= 0)
            {
                ret = true;
            }
        }
        return ret;
    }

    //================= Favorites =====================================

    public static boolean insertFavoritePrefIfNotExist(String cardID)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        Cursor cursor = mSQL.rawQuery(
                "SELECT * FROM Favorites WHERE CardID=?",
                new String[]{String.valueOf(cardID)});
        if (null != cursor)
        {
            if (!cursor.moveToFirst())
            {
                ContentValues args = new ContentValues();
                args.put("CardID", cardID);
                args.put("FavoritesOrder", getMaxFavoritesOrder() + 1);
                args.put("PrefAction", 0);
                if (mSQL.insert("Favorites", null, args) >= 0)
                {
                    ret = true;
                }
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns false when the card has no Favorites row, since nothing is updated.
     */
    public static boolean updateFavoritePref(String cardID, int state)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        ContentValues args = new ContentValues();
        args.put("PrefAction", state);
        if (mSQL.update("Favorites", args, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
        {
            ret = true;
        }
        return ret;
    }

    public static boolean deleteFavoritePref(String cardID)
    {
        if (mSQL == null) return false;

        boolean ret = false;
        if (mSQL.delete("Favorites", "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
        {
            ret = true;
        }
        return ret;
    }
}
