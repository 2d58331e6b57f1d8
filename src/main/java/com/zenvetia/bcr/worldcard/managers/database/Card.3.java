package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;

public class Card extends DatabaseBase {
    //===============================================================================
    // Query
    //===============================================================================

    /* Query card data by CardID. */
    public static CardModel queryCompletedCard(Context context, String mCardID) {
        CardModel cardModel = new CardModel();
        if (mSQL != null) {
            // Set once the card row has been found
            boolean isQueryCardList = false;
            // Get simple card data
            {
                Cursor c = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?",
                        new String[]{String.valueOf(mCardID)});
                if (c != null) {
                    // Each WCCard row with this CardID contributes one group, so a card in several
                    // groups gives several rows but only the first fills the card data.
                    while (c.moveToNext()) {
                        // Only query the first data!
                        if (!isQueryCardList) {
                            // Query simple card data
                            querySimpleCard(cardModel, context, c);
                            isQueryCardList = true;
                        }
                        // Get group information
                        GroupModel groupInfo = new GroupModel();
                        groupInfo.mID = c.getInt(c.getColumnIndex("GroupID"));
                        // The group ID is an int read from the cursor and is concatenated into the
                        // query text rather than bound.
                        Cursor cgroup = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" +
                                groupInfo.mID + "'", null);
                        if (cgroup != null) {
                            // A missing group row still adds a GroupModel holding only the ID,
                            // with no name.
                            if (cgroup.moveToFirst()) {
                                groupInfo.mName =
                                        cgroup.getString(cgroup.getColumnIndex("GroupName"));
                                groupInfo.mNameExt =
                                        cgroup.getString(cgroup.getColumnIndex("GroupNameExt"));
                            }
                            cgroup.close();
                        }
                        // Add into group list
                        cardModel.mGroups.add(groupInfo);
                    }
                    // Close cursor
                    c.close();
                }
                Cursor gc = mSQL.rawQuery(
                        "SELECT GoogleID,ContactsRawId FROM GoogleContactSync WHERE CardID=?",
                        new String[]{String.valueOf(mCardID)});
                if (gc != null) {
                    // If several sync rows exist, the last non-null value of each column wins.
                    while (gc.moveToNext()) {
                        if (gc.getString(0) != null) {
                            cardModel.mSync1 = gc.getString(0);
                        }
                        if (gc.getString(1) != null) {
                            cardModel.mRawId = gc.getString(1);
                        }
                    }
                    // Close cursor
                    gc.close();
                }
            }
            // Get card fields
            {
                // Query field by CardID
                if (isQueryCardList) {
                    // Fields for specials
                    ArrayList<CardFieldModel> fieldListOthers = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListOrgs = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListOrigOrgs = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListDepts = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListTitles = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListPhones = new ArrayList<>();
                    ArrayList<CardFieldModel> fieldListUrls = new ArrayList<>();
                    // Other field
                    CardFieldModel displayNameField = new CardFieldModel();
                    // Query
                    Cursor cursor = mSQL.rawQuery(
                            "SELECT * FROM WCCardField WHERE CardID=?",
                            new String[]{String.valueOf(cardModel.mID)});
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Card field model
                            CardFieldModel cardField = queryField(cursor);
                            // For field sorting, organization split as 3 fields, phone numbers split as one.
                            // ===========================================================================
                            switch (cardField.mType) {
                                // Display name
                                case 1:
                                    // Index 8 of a name field holds its display name; only the
                                    // first valid one across all type 1 rows is kept.
                                    String dName = cardField.mData[8]; // Display name
                                    if (!StringUtil.isValid(displayNameField.mValue) &&
                                            StringUtil.isValid(dName)) {
                                        displayNameField.mValue = dName;
                                        // Set source for display name field
                                        displayNameField.mSource = cardField.mSource;
                                    }
                                    // The name field itself stays in the list; the display name is
                                    // added separately as a type 105 field near the end.
                                    fieldListOthers.add(cardField);
                                    break;
                                // Org (title & company held in one value, sorting can't split into three fields)
                                case 2:
                                    fieldListOrigOrgs.add(cardField);
                                    break;
                                case 3:
                                    // If the country name is empty, fill it in from the country code
                                    if (!StringUtil.isValid(cardField.mData[4]) &&
                                            StringUtil.isValid(cardField.mData[5])) {
                                        cardField.mData[4] =
                                                CardModelManager.getCountryNameByCode(
                                                        context, cardField.mData[5],
                                                        -1);
                                    }
                                    // Update field data
                                    cardField.mValue = CardModelManager.getCombinedFullAddress(cardField.mData);
                                    // Add into list
                                    fieldListOthers.add(cardField);
                                    break;
                                case 4:
                                    fieldListDepts.add(cardField);
                                    break;
                                case 5:
                                    fieldListTitles.add(cardField);
                                    break;
                                case 6:
                                    fieldListPhones.add(cardField);
                                    break;
                                case 10:
                                    // Type 10 fields with subtype 1001 are collected apart so the
                                    // first can become the URL section header below.
                                    if (cardField.mSubtype == 1001) {
                                        fieldListUrls.add(cardField);
                                    } else {
                                        fieldListOthers.add(cardField);
                                    }
                                    // Any other type 10 subtype is kept as an ordinary field.
                                    break;
                                default:
                                    // Other fields
                                    fieldListOthers.add(cardField);
                                    break;
                            }
                        }
                        // Close cursor
                        cursor.close();

                        // Match company fields to org fields by key
                        boolean isNeedAddDept = true;
                        // fieldListOrgs is empty at this point because no switch case adds to it,
                        // so the first keyed org always creates a new row; a later org with an
                        // equal key updates that row, replacing its company values.
                        for (CardFieldModel fieldOrg : fieldListOrigOrgs) {
                            if (!StringUtil.isValid(fieldOrg.mData[10])) {
                                // A single org without a key turns off keyed matching for every
                                // field, including orgs already matched earlier in this loop;
                                // those rows are discarded when the list is cleared below.
                                isNeedAddDept = false;
                                break;
                            } else {
                                // Try find org key in the field list
                                boolean isFound = false;
                                for (CardFieldModel fOrg : fieldListOrgs) {
                                    if (fieldOrg.mData[10].equals(
                                            fOrg.mData[10])) {
                                        isFound = true;
                                        // Update company field
                                        fOrg.mSource = fieldOrg.mSource;
                                        fOrg.mIsMain = fieldOrg.mIsMain;
                                        fOrg.mData[0] =
                                                String.valueOf(fieldOrg.mID);
                                        fOrg.mData[1] =
                                                fieldOrg.mValue;
                                        fOrg.mData[2] =
                                                fieldOrg.mData[0];
                                        // Update sync data
                                        fOrg.mSyncData[0] = fieldOrg.mSyncData[0];
                                        break;
                                    }
                                }
                                // Not found, create a new org field to display separated company and title
                                if (!isFound) {
                                    CardFieldModel newOrg = new CardFieldModel();
                                    // Initialize field data
                                    newOrg.mCardID = mCardID;
                                    newOrg.mSource = fieldOrg.mSource;
                                    // Type 100 marks the combined org row that holds company,
                                    // department and title together; indices 0–2 hold company ID,
                                    // value and phonetic, 3–4 department, 5–6 title, 10 the
                                    // matching key.
                                    newOrg.mType = 100;
                                    newOrg.mIsMain = fieldOrg.mIsMain;
                                    newOrg.mData[0] =
                                            String.valueOf(fieldOrg.mID);
                                    newOrg.mData[1] = fieldOrg.mValue;
                                    newOrg.mData[2] =
                                            fieldOrg.mData[0];
                                    // The field data key should be copy from the default field
                                    newOrg.mData[10] =
                                            fieldOrg.mData[10];
                                    newOrg.mValueType = 4;
                                    // Update sync data
                                    newOrg.mSyncData[0] = fieldOrg.mSyncData[0];
                                    // Add into list
                                    fieldListOrgs.add(newOrg);
                                }
                            }
                        }

                        // Check should create dept field for display or not
                        if (isNeedAddDept) {
                            for (CardFieldModel fieldDept : fieldListDepts) {
                                if (StringUtil.isValid(fieldDept.mData[10])) {
                                    // Try find org key in the field list
                                    boolean isFound = false;
                                    for (CardFieldModel fOrg : fieldListOrgs) {
                                        if (fieldDept.mData[10].equals(
                                                fOrg.mData[10])) {
                                            isFound = true;
                                            // Update department field
                                            fOrg.mData[3] =
                                                    String.valueOf(fieldDept.mID);
                                            fOrg.mData[4] =
                                                    fieldDept.mValue;
                                            // Update sync data
                                            fOrg.mDepartmentSyncData[0] = fieldDept.mSyncData[0];
                                            break;
                                        }
                                    }
                                    // Not found, create a new org field to display separated company and title
                                    if (!isFound) {
                                        CardFieldModel newOrg = new CardFieldModel();
                                        // Initialize field data
                                        newOrg.mCardID = mCardID;
                                        newOrg.mSource = fieldDept.mSource;
                                        newOrg.mType = 100;
                                        newOrg.mData[3] =
                                                String.valueOf(fieldDept.mID);
                                        newOrg.mData[4] =
                                                fieldDept.mValue;
                                        // The field data key should be copy from the default field
                                        newOrg.mData[10] =
                                                fieldDept.mData[10];
                                        newOrg.mValueType = 4;
                                        // Update sync data
                                        newOrg.mDepartmentSyncData[0] = fieldDept.mSyncData[0];
                                        // Add into list
                                        fieldListOrgs.add(newOrg);
                                    }
                                } else {
                                    // A department without a key also forces the positional
                                    // rebuild below, throwing away the keyed rows built so far.
                                    isNeedAddDept = false;
                                    break;
                                }
                            }
                        }
                        // Check should create title field for display or not
                        if (isNeedAddDept) {
                            for (CardFieldModel fieldTitle : fieldListTitles) {
                                if (StringUtil.isValid(fieldTitle.mData[10])) {
                                    // Try find org key in the field list
                                    boolean isFound = false;
                                    for (CardFieldModel fOrg : fieldListOrgs) {
                                        if (fieldTitle.mData[10].equals(
                                                fOrg.mData[10])) {
                                            isFound = true;
                                            // Update title field
                                            fOrg.mData[5] =
                                                    String.valueOf(fieldTitle.mID);
                                            fOrg.mData[6] =
                                                    fieldTitle.mValue;
                                            // Update sync data
                                            fOrg.mJobTitleSyncData[0] = fieldTitle.mSyncData[0];
                                            break;
                                        }
                                    }
                                    // Not found, create a new org field to display separated company and title
                                    if (!isFound) {
                                        CardFieldModel newOrg = new CardFieldModel();
                                        // Initialize field data
                                        newOrg.mCardID = mCardID;
                                        newOrg.mSource = fieldTitle.mSource;
                                        newOrg.mType = 100;
                                        newOrg.mData[5] =
                                                String.valueOf(fieldTitle.mID);
                                        newOrg.mData[6] =
                                                fieldTitle.mValue;
                                        // The field data key should be copy from the default field
                                        newOrg.mData[10] =
                                                fieldTitle.mData[10];
                                        newOrg.mValueType = 4;
                                        // Update sync data
                                        newOrg.mJobTitleSyncData[0] = fieldTitle.mSyncData[0];
                                        // Add into list
                                        fieldListOrgs.add(newOrg);
                                    }
                                } else {
                                    // A title without a key falls back to positional matching in
                                    // the same way.
                                    isNeedAddDept = false;
                                    break;
                                }
                            }
                        }

                        // Create a list with blank fields for all exist fields
                        if (!(isNeedAddDept)) {
                            // When any org, department or title lacks a key, keyed matching is
                            // dropped entirely and org rows are rebuilt by position: the Nth
                            // company, Nth department and Nth title share one row. With 2
                            // companies, 3 departments and 1 title, rows 0 and 1 get company and
                            // department, row 2 gets only a department, and row 0 also gets the
                            // title.
                            fieldListOrgs.clear();
                            // CompanyIndex <--> Original company
                            int i = 0;
                            for (CardFieldModel field : fieldListOrigOrgs) {
                                if (i < fieldListOrgs.size()) {
                                    CardFieldModel existField = fieldListOrgs.get(i);
                                    // Update company field
                                    existField.mSource = field.mSource;
                                    existField.mIsMain = field.mIsMain;
                                    existField.mData[0] =
                                            String.valueOf(field.mID);
                                    existField.mData[1] =
                                            field.mValue;
                                    existField.mData[2] =
                                            field.mData[0];
                                    // Update sync data
                                    existField.mSyncData[0] = field.mSyncData[0];
                                } else {
                                    CardFieldModel newOrg = new CardFieldModel();
                                    // Initialize field data
                                    newOrg.mCardID = mCardID;
                                    // Rows built by position take source 0 here, while the
                                    // department and title branches below copy the source from
                                    // their own field.
                                    newOrg.mSource = 0;
                                    newOrg.mType = 100;
                                    newOrg.mIsMain = field.mIsMain;
                                    newOrg.mData[0] =
                                            String.valueOf(field.mID);
                                    newOrg.mData[1] = field.mValue;
                                    newOrg.mData[2] =
                                            field.mData[0];
                                    // Use blank field's key instead
                                    newOrg.mData[10] =
                                            mCardID + String.valueOf(i);
                                    newOrg.mValueType = 4;
                                    // Update sync data
                                    newOrg.mSyncData[0] = field.mSyncData[0];
                                    // Add into list
                                    fieldListOrgs.add(newOrg);
                                }

                                i += 1;
                            }
                            // CompanyIndex <--> Department
                            i = 0;
                            for (CardFieldModel field : fieldListDepts) {
                                if (i < fieldListOrgs.size()) {
                                    CardFieldModel existField = fieldListOrgs.get(i);
                                    // Update department field
                                    existField.mData[3] =
                                            String.valueOf(field.mID);
                                    existField.mData[4] =
                                            field.mValue;
                                    // Update sync data
                                    existField.mDepartmentSyncData[0] = field.mSyncData[0];
                                } else {
                                    CardFieldModel newOrg = new CardFieldModel();
                                    // Initialize field data
                                    newOrg.mCardID = mCardID;
                                    newOrg.mSource = field.mSource;
                                    newOrg.mType = 100;
                                    newOrg.mData[3] =
                                            String.valueOf(field.mID);
                                    newOrg.mData[4] =
                                            field.mValue;
                                    // Use blank company field's key
                                    newOrg.mData[10] =
                                            mCardID + String.valueOf(i);
                                    newOrg.mValueType = 4;
                                    // Update sync data
                                    newOrg.mDepartmentSyncData[0] = field.mSyncData[0];
                                    // Add into list
                                    fieldListOrgs.add(newOrg);
                                }

                                i += 1;
                            }
                            // CompanyIndex <--> Title
                            i = 0;
                            for (CardFieldModel field : fieldListTitles) {
                                if (i < fieldListOrgs.size()) {
                                    CardFieldModel existField = fieldListOrgs.get(i);
                                    // Update title field
                                    existField.mData[5] =
                                            String.valueOf(field.mID);
                                    existField.mData[6] =
                                            field.mValue;
                                    // Update sync data
                                    existField.mJobTitleSyncData[0] = field.mSyncData[0];
                                } else {
                                    CardFieldModel newOrg = new CardFieldModel();
                                    // Initialize field data
                                    newOrg.mCardID = mCardID;
                                    newOrg.mSource = field.mSource;
                                    newOrg.mType = 100;
                                    newOrg.mData[5] =
                                            String.valueOf(field.mID);
                                    newOrg.mData[6] =
                                            field.mValue;
                                    // Use blank company field's key
                                    newOrg.mData[10] =
                                            mCardID + String.valueOf(i);
                                    newOrg.mValueType = 4;
                                    // Update sync data
                                    newOrg.mJobTitleSyncData[0] = field.mSyncData[0];
                                    // Add into list
                                    fieldListOrgs.add(newOrg);
                                }

                                i += 1;
                            }
                        }
                        // Add organization field list
                        fieldListOthers.addAll(fieldListOrgs);
                        // Add phones and reorder for phone type
                        CardModelManager.addPhoneFieldsInOrder(fieldListPhones, fieldListOthers);
                        // Set specific field type for adding section
                        int itemIndex = 0;
                        for (CardFieldModel field : fieldListUrls) {
                            // Only the first URL becomes the type 104 main entry with order 0; the
                            // rest keep their type and are marked subtype 1003.
                            if (itemIndex == 0) {
                                field.mType = 104;
                                field.mSubtype = 0;
                                field.mOrder = 0;
                                field.mIsMain = true;
                            } else {
                                field.mSubtype = 1003;
                            }
                            itemIndex += 1;
                        }
                        // Add field of URL
                        fieldListOthers.addAll(fieldListUrls);
                        // Add it into position
                        if (StringUtil.isValid(displayNameField.mValue)) {
                            displayNameField.mCardID = mCardID;
                            displayNameField.mType = 105;
                            displayNameField.mSubtype = 0;
                            displayNameField.mOrder = 0;
                            displayNameField.mIsMain = true;
                            fieldListOthers.add(displayNameField);
                        }
                    }
                    // Normalize fields
                    cardModel.mNormalizedFields = CardModelManager.createNormalizedFields(fieldListOthers);

                    // Update card information by normalized fields
                    if (cardModel.mNormalizedFields.get(0).size() > 0) {
                        cardModel.mFirstName = cardModel.mNormalizedFields.get(0).get(0).mData[1];
                        cardModel.mLastName = cardModel.mNormalizedFields.get(0).get(0).mData[3];
                        cardModel.mDisplayName = CardModelManager.getCombinedFullName(
                                context, cardModel.mFirstName,
                                cardModel.mNormalizedFields.get(0).get(0).mData[2],
                                cardModel.mLastName);
                    }
                    // Group 3 is read as the org rows; only the first one sets the shown company
                    // and title.
                    if (cardModel.mNormalizedFields.get(3).size() > 0) {
                        cardModel.mDisplayCompany =
                                cardModel.mNormalizedFields.get(3).get(0).mData[1];
                        cardModel.mDisplayJobTitle =
                                cardModel.mNormalizedFields.get(3).get(0).mData[6];
                    } else {
                        cardModel.mDisplayCompany = "";
                        cardModel.mDisplayJobTitle = "";
                    }
                    // With no group 4 entries the address, GPS and reserved values are reset, with
                    // "0" for the GPS and first reserved value.
                    if (cardModel.mNormalizedFields.get(4).size() <= 0) {
                        cardModel.mDisplayAddress = "";
                        cardModel.mDisplayGPS = String.valueOf(0);
                        cardModel.mReserved1 = String.valueOf(0);
                        cardModel.mReserved2 = "";
                    }
                }
            }
        }
        // Return
        return cardModel;
    }

    /* For name field auto-update. */
    private static void updateDisplayNameByNameField(Context context, CardModel card,
                                                     CardFieldModel nameField,
                                                     boolean isUpdateSection) {
        // Does nothing unless both objects exist and the field is a name (type 1).
        if ((card != null) && (nameField != null) &&
                (nameField.mType == 1)) {
            // Update first name & last name
            card.mFirstName = nameField.mData[1];
            card.mLastName = nameField.mData[3];
            // Section titles and display name are refreshed only on request, but names and the
            // field value are always updated.
            if (isUpdateSection) {
                // Update display name
                card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName,
                        nameField.mData[2],
                        card.mLastName);
                // Update section title of first name
                if (StringUtil.isValid(card.mFirstName)) {
                    String phoneticToCheck =
                            nameField.mData[5];
                    card.mFirstNameSectionTitle =
                            CardModelManager.getPhoneticSection(context, card.mFirstName.toCharArray(),
                                    StringUtil.isValid(phoneticToCheck) ? phoneticToCheck.charAt(0) : (char) -1);
                } else {
                    card.mFirstNameSectionTitle = "";
                }
                // Update section title of last name
                if (StringUtil.isValid(card.mLastName)) {
                    String phoneticToCheck =
                            nameField.mData[7];
                    card.mLastNameSectionTitle =
                            CardModelManager.getPhoneticSection(context, card.mLastName.toCharArray(),
                                    StringUtil.isValid(phoneticToCheck) ? phoneticToCheck.charAt(0) : (char) -1);
                } else {
                    card.mLastNameSectionTitle = "";
                }
            }
            // Stores two name orderings joined by "|", built with modes 0 and 1.
            nameField.mValue =
                    CardModelManager.getCombinedFullName(context, card.mFirstName,
                            nameField.mData[2],
                            card.mLastName, 0) + "|" +
                            CardModelManager.getCombinedFullName(context, card.mFirstName,
                                    nameField.mData[2],
                                    card.mLastName, 1);
        }
    }

    /* For organization field auto-update. */
    private static void updateDisplayCompanyByOrganizationField(Context context, CardModel card,
                                                               CardFieldModel orgField) {
        // Does nothing unless both objects exist and the field is a combined org row (type 100).
        if ((card != null) && (orgField != null) &&
                (orgField.mType == 100)) {
            // Refresh company & job title
            card.mDisplayCompany = orgField.mData[1];
            card.mDisplayJobTitle = orgField.mData[6];
            // Update section title of the company
            if (StringUtil.isValid(card.mDisplayCompany)) {
                // filterNull is applied so the length check below works even when the phonetic
                // entry is null.
                String phoneticToCheck = StringUtil.filterNull(
                        orgField.mData[2]);
                card.mCompanySectionTitle =
                        CardModelManager.getPhoneticSection(context, CardModelManager.getTrimCompany(card.mDisplayCompany).toCharArray(),
                                (char) ((phoneticToCheck.length() > 0) ? phoneticToCheck.charAt(0) : (char) -1));
            } else {
                card.mCompanySectionTitle = "";
            }
        }
    }

}
