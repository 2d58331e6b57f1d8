package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Iterator;

public class Card extends DatabaseBase {

    /**
     * Builds a card from the current row of the given cursor, then loads its field rows and merges
     * name, department and job title fields into combined entries of type 100. The cursor must
     * already be positioned on a row. If the database handle is null, an empty model is returned;
     * if the cursor is null, no fields are loaded.
     */
    public static CardModel querySimpleCardField(final Context context, final Cursor cursor) {
        final CardModel card = new CardModel();
        if (mSQL != null) {
            boolean success = false;
            if (cursor != null) {
                card.mID = cursor.getString(cursor.getColumnIndex("CardID"));
                card.mDisplayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                card.mFirstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                card.mLastName = cursor.getString(cursor.getColumnIndex("LastName"));
                card.mDisplayCompany = cursor.getString(cursor.getColumnIndex("DisplayCompany"));
                card.mCreatedTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
                card.mModifiedTime = cursor.getString(cursor.getColumnIndex("ModifiedTime"));
                // A missing or empty display name is replaced by the first and last names joined,
                // with an empty middle name.
                if ((card.mDisplayName == null) || (card.mDisplayName.length() == 0)) {
                    card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
                }
                success = true;
            }

            if (success) {
                final ArrayList<CardFieldModel> otherFields = new ArrayList<CardFieldModel>();
                // combined personal info fields (type 100) built from name, department and job title fields
                final ArrayList<CardFieldModel> customerFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> nameFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> departmentFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> jobtitleFields = new ArrayList<CardFieldModel>();

                // The card ID is passed as a bound argument; a null ID becomes the text "null"
                // through String.valueOf.
                Cursor cardFieldCursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?",
                        new String[] { String.valueOf(card.mID) });
                // If the field query returns no cursor, the normalized fields are built from an
                // empty list.
                if (cardFieldCursor != null) {
                    while (cardFieldCursor.moveToNext()) {
                        final CardFieldModel cardField = queryField(cardFieldCursor);
                        // Only types 1, 6 and 7 are kept as they are. Types 2, 4 and 5 are
                        // gathered for merging, and all other types are dropped.
                        switch (cardField.mType) {
                            case 2:
                                nameFields.add(cardField);
                                break;
                            case 4:
                                departmentFields.add(cardField);
                                break;
                            case 5:
                                jobtitleFields.add(cardField);
                                break;
                            case 1:
                            case 6:
                            case 7:
                                otherFields.add(cardField);
                                break;
                        }
                    }
                    // The field cursor is closed before merging, because everything needed has
                    // been copied into the models.
                    cardFieldCursor.close();

                    boolean allValid = true;
                    // Name fields are grouped first, so a combined entry built from a name carries
                    // that name's source and main flag. Department and job title entries only take
                    // these when they start a new group.
                    for (CardFieldModel nameField : nameFields) {
                        // A single name without a valid key stops this pass and skips the
                        // department and job title key passes, because allValid is checked before
                        // each.
                        if (StringUtil.isValid(nameField.mData[10])) {
                            boolean foundMatching = false;
                            for (CardFieldModel customerField : customerFields) {
                                // Fields that share the same mData[10] value belong to one
                                // combined entry; the first match wins, and a later name with the
                                // same key overwrites that entry's name slots.
                                if (nameField.mData[10].equals(customerField.mData[10])) {
                                    customerField.mSource = nameField.mSource;
                                    customerField.mIsMain = nameField.mIsMain;
                                    // Slots 0 to 2 of a combined entry hold the name field's ID,
                                    // value and first data item; slots 3 and 4 hold department,
                                    // and 5 and 6 hold job title.
                                    customerField.mData[0] = String.valueOf(nameField.mID);
                                    customerField.mData[1] = nameField.mValue;
                                    customerField.mData[2] = nameField.mData[0];
                                    customerField.mSyncData[0] = nameField.mSyncData[0];
                                    foundMatching = true;
                                    break;
                                }
                            }
                            if (!foundMatching) {
                                CardFieldModel combinedCardField = new CardFieldModel();
                                combinedCardField.mCardID = card.mID;
                                combinedCardField.mSource = nameField.mSource;
                                combinedCardField.mType = 100;
                                combinedCardField.mIsMain = nameField.mIsMain;
                                combinedCardField.mData[0] = String.valueOf(nameField.mID);
                                combinedCardField.mData[1] = nameField.mValue;
                                combinedCardField.mData[2] = nameField.mData[0];
                                combinedCardField.mData[10] = nameField.mData[10];
                                combinedCardField.mValueType = 4;
                                combinedCardField.mSyncData[0] = nameField.mSyncData[0];
                                customerFields.add(combinedCardField);
                            }
                        } else {
                            allValid = false;
                            break;
                        }
                    }

                    if (allValid) {
                        // Department fields fill slots 3 and 4 of the entry whose key matches. An
                        // unmatched key starts an entry that has no name data.
                        for (CardFieldModel departmentField : departmentFields) {
                            if (StringUtil.isValid(departmentField.mData[10])) {
                                boolean foundMatching = false;
                                for (CardFieldModel customerField : customerFields) {
                                    if (departmentField.mData[10].equals(customerField.mData[10])) {
                                        customerField.mData[3] = String.valueOf(departmentField.mID);
                                        customerField.mData[4] = departmentField.mValue;
                                        customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                        foundMatching = true;
                                        break;
                                    }
                                }
                                if (!foundMatching) {
                                    CardFieldModel combinedCardField = new CardFieldModel();
                                    combinedCardField.mCardID = card.mID;
                                    combinedCardField.mSource = departmentField.mSource;
                                    combinedCardField.mType = 100;
                                    combinedCardField.mData[3] = String.valueOf(departmentField.mID);
                                    combinedCardField.mData[4] = departmentField.mValue;
                                    combinedCardField.mData[10] = departmentField.mData[10];
                                    combinedCardField.mValueType = 4;
                                    combinedCardField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                    customerFields.add(combinedCardField);
                                }
                            } else {
                                allValid = false;
                                break;
                            }
                        }
                    }

                    if (allValid) {
                        // Job title fields fill slots 5 and 6 of the entry whose key matches, or
                        // start a new entry that has only a job title.
                        for (CardFieldModel jobtitleField : jobtitleFields) {
                            if (StringUtil.isValid(jobtitleField.mData[10])) {
                                boolean foundMatching = false;
                                for (CardFieldModel customerField : customerFields) {
                                    if (jobtitleField.mData[10].equals(customerField.mData[10])) {
                                        customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                        customerField.mData[6] = jobtitleField.mValue;
                                        customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                        foundMatching = true;
                                        break;
                                    }
                                }
                                if (!foundMatching) {
                                    CardFieldModel combinedCardField = new CardFieldModel();
                                    combinedCardField.mCardID = card.mID;
                                    combinedCardField.mSource = jobtitleField.mSource;
                                    combinedCardField.mType = 100;
                                    combinedCardField.mData[5] = String.valueOf(jobtitleField.mID);
                                    combinedCardField.mData[6] = jobtitleField.mValue;
                                    combinedCardField.mData[10] = jobtitleField.mData[10];
                                    combinedCardField.mValueType = 4;
                                    combinedCardField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                    customerFields.add(combinedCardField);
                                }
                            } else {
                                allValid = false;
                                break;
                            }
                        }
                    }

                    // If any name, department or job title field lacks a group key in mData[10],
                    // all key-based grouping is discarded and the fields are paired by their
                    // position in query order instead.
                    if (!allValid) {
                        customerFields.clear();

                        int index = 0;
                        // The list was just cleared, so every name field creates a new combined
                        // entry here; the reuse branch only applies to the department and job
                        // title passes that follow.
                        for (CardFieldModel nameField : nameFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mSource = nameField.mSource;
                                customerField.mIsMain = nameField.mIsMain;
                                customerField.mData[0] = String.valueOf(nameField.mID);
                                customerField.mData[1] = nameField.mValue;
                                customerField.mData[2] = nameField.mData[0];
                                customerField.mSyncData[0] = nameField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                // Entries built by position from a name field take source 0, not
                                // the name field's own source; the key-matched path copies the
                                // name field's source.
                                customerField.mSource = 0;
                                customerField.mType = 100;
                                customerField.mIsMain = nameField.mIsMain;
                                customerField.mData[0] = String.valueOf(nameField.mID);
                                customerField.mData[1] = nameField.mValue;
                                customerField.mData[2] = nameField.mData[0];
                                // The synthetic group key is the card ID followed by the position,
                                // so card "12" at index 3 gets "123".
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mSyncData[0] = nameField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }

                        index = 0;
                        // The nth department field is merged into the nth combined entry, and any
                        // extra department fields get entries of their own.
                        for (CardFieldModel departmentField : departmentFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mData[3] = String.valueOf(departmentField.mID);
                                customerField.mData[4] = departmentField.mValue;
                                customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                customerField.mSource = departmentField.mSource;
                                customerField.mType = 100;
                                customerField.mData[3] = String.valueOf(departmentField.mID);
                                customerField.mData[4] = departmentField.mValue;
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }

                        index = 0;
                        // The nth job title field joins the nth combined entry in the same way, so
                        // a card with two names and one job title attaches that title to the first
                        // name only.
                        for (CardFieldModel jobtitleField : jobtitleFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                customerField.mData[6] = jobtitleField.mValue;
                                customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                customerField.mSource = jobtitleField.mSource;
                                customerField.mType = 100;
                                customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                customerField.mData[6] = jobtitleField.mValue;
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }
                    }

                    // append the combined personal info fields
                    otherFields.addAll(customerFields);

                }
                // Normalized fields are set whenever the card row was read, even if the field
                // query gave nothing.
                card.mNormalizedFields = CardModelManager.createNormalizedFields(otherFields);
            }
        }

        return card;
    }

    /**
     * Same loading and merging as querySimpleCardField, but for duplicate checking. Types 1 and 7
     * are always kept. Type 6 and every other type not merged are kept only when isVcard is true.
     */
    public static CardModel queryCardForCheckingDuplication(final Context context, final Cursor cursor, boolean isVcard) {
        final CardModel card = new CardModel();
        if (mSQL != null) {
            boolean success = false;
            if (cursor != null) {
                card.mID = cursor.getString(cursor.getColumnIndex("CardID"));
                card.mDisplayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                card.mFirstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                card.mLastName = cursor.getString(cursor.getColumnIndex("LastName"));
                card.mDisplayCompany = cursor.getString(cursor.getColumnIndex("DisplayCompany"));
                card.mCreatedTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
                card.mModifiedTime = cursor.getString(cursor.getColumnIndex("ModifiedTime"));
                // Same fallback as above: an empty display name is built from the first and last
                // names.
                if ((card.mDisplayName == null) || (card.mDisplayName.length() == 0)) {
                    card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
                }
                success = true;
            }

            if (success) {
                final ArrayList<CardFieldModel> otherFields = new ArrayList<CardFieldModel>();
                // combined personal info fields (type 100) built from name, department and job title fields
                final ArrayList<CardFieldModel> customerFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> nameFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> departmentFields = new ArrayList<CardFieldModel>();
                final ArrayList<CardFieldModel> jobtitleFields = new ArrayList<CardFieldModel>();

                Cursor cardFieldCursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?",
                        new String[] { String.valueOf(card.mID) });
                if (cardFieldCursor != null) {
                    while (cardFieldCursor.moveToNext()) {
                        final CardFieldModel cardField = queryField(cardFieldCursor);
                        // Unlike the simple query, type 6 is not listed here, so it falls to the
                        // default branch and depends on isVcard.
                        switch (cardField.mType) {
                            case 2:
                                nameFields.add(cardField);
                                break;
                            case 4:
                                departmentFields.add(cardField);
                                break;
                            case 5:
                                jobtitleFields.add(cardField);
                                break;
                            case 1:
                            case 7:
                                otherFields.add(cardField);
                                break;
                            default:
                                // For vCard checks, every field type outside the merged name,
                                // department and job title groups is compared, not only the core
                                // types.
                                if (isVcard) {
                                    otherFields.add(cardField);
                                }
                                break;
                        }
                    }
                    // The cursor is closed once all rows are copied; merging below works only on
                    // the collected lists.
                    cardFieldCursor.close();

                    // Key-based grouping follows the same rules as the simple query, so duplicate
                    // checks see the same combined entries.
                    boolean allValid = true;
                    for (CardFieldModel nameField : nameFields) {
                        if (StringUtil.isValid(nameField.mData[10])) {
                            boolean foundMatching = false;
                            for (CardFieldModel customerField : customerFields) {
                                if (nameField.mData[10].equals(customerField.mData[10])) {
                                    customerField.mSource = nameField.mSource;
                                    customerField.mIsMain = nameField.mIsMain;
                                    customerField.mData[0] = String.valueOf(nameField.mID);
                                    customerField.mData[1] = nameField.mValue;
                                    customerField.mData[2] = nameField.mData[0];
                                    customerField.mSyncData[0] = nameField.mSyncData[0];
                                    foundMatching = true;
                                    break;
                                }
                            }
                            if (!foundMatching) {
                                CardFieldModel combinedCardField = new CardFieldModel();
                                combinedCardField.mCardID = card.mID;
                                combinedCardField.mSource = nameField.mSource;
                                combinedCardField.mType = 100;
                                combinedCardField.mIsMain = nameField.mIsMain;
                                combinedCardField.mData[0] = String.valueOf(nameField.mID);
                                combinedCardField.mData[1] = nameField.mValue;
                                combinedCardField.mData[2] = nameField.mData[0];
                                combinedCardField.mData[10] = nameField.mData[10];
                                combinedCardField.mValueType = 4;
                                combinedCardField.mSyncData[0] = nameField.mSyncData[0];
                                customerFields.add(combinedCardField);
                            }
                        } else {
                            // A name without a group key makes the whole card fall back to
                            // grouping by position.
                            allValid = false;
                            break;
                        }
                    }

                    if (allValid) {
                        for (CardFieldModel departmentField : departmentFields) {
                            if (StringUtil.isValid(departmentField.mData[10])) {
                                boolean foundMatching = false;
                                for (CardFieldModel customerField : customerFields) {
                                    if (departmentField.mData[10].equals(customerField.mData[10])) {
                                        customerField.mData[3] = String.valueOf(departmentField.mID);
                                        customerField.mData[4] = departmentField.mValue;
                                        customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                        foundMatching = true;
                                        break;
                                    }
                                }
                                if (!foundMatching) {
                                    CardFieldModel combinedCardField = new CardFieldModel();
                                    combinedCardField.mCardID = card.mID;
                                    combinedCardField.mSource = departmentField.mSource;
                                    combinedCardField.mType = 100;
                                    combinedCardField.mData[3] = String.valueOf(departmentField.mID);
                                    combinedCardField.mData[4] = departmentField.mValue;
                                    combinedCardField.mData[10] = departmentField.mData[10];
                                    combinedCardField.mValueType = 4;
                                    combinedCardField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                    customerFields.add(combinedCardField);
                                }
                            } else {
                                allValid = false;
                                break;
                            }
                        }
                    }

                    if (allValid) {
                        for (CardFieldModel jobtitleField : jobtitleFields) {
                            if (StringUtil.isValid(jobtitleField.mData[10])) {
                                boolean foundMatching = false;
                                for (CardFieldModel customerField : customerFields) {
                                    if (jobtitleField.mData[10].equals(customerField.mData[10])) {
                                        customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                        customerField.mData[6] = jobtitleField.mValue;
                                        customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                        foundMatching = true;
                                        break;
                                    }
                                }
                                if (!foundMatching) {
                                    CardFieldModel combinedCardField = new CardFieldModel();
                                    combinedCardField.mCardID = card.mID;
                                    combinedCardField.mSource = jobtitleField.mSource;
                                    combinedCardField.mType = 100;
                                    combinedCardField.mData[5] = String.valueOf(jobtitleField.mID);
                                    combinedCardField.mData[6] = jobtitleField.mValue;
                                    combinedCardField.mData[10] = jobtitleField.mData[10];
                                    combinedCardField.mValueType = 4;
                                    combinedCardField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                    customerFields.add(combinedCardField);
                                }
                            } else {
                                allValid = false;
                                break;
                            }
                        }
                    }

                    // Fallback pairing by position: names create the entries, and departments and
                    // job titles attach to them in order.
                    if (!allValid) {
                        customerFields.clear();

                        int index = 0;
                        for (CardFieldModel nameField : nameFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mSource = nameField.mSource;
                                customerField.mIsMain = nameField.mIsMain;
                                customerField.mData[0] = String.valueOf(nameField.mID);
                                customerField.mData[1] = nameField.mValue;
                                customerField.mData[2] = nameField.mData[0];
                                customerField.mSyncData[0] = nameField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                // Source is forced to 0 for position-built name entries, matching
                                // the simple query.
                                customerField.mSource = 0;
                                customerField.mType = 100;
                                customerField.mIsMain = nameField.mIsMain;
                                customerField.mData[0] = String.valueOf(nameField.mID);
                                customerField.mData[1] = nameField.mValue;
                                customerField.mData[2] = nameField.mData[0];
                                // The key is the card ID plus the position, for example ID "7" and
                                // index 0 give "70".
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mSyncData[0] = nameField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }

                        index = 0;
                        for (CardFieldModel departmentField : departmentFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mData[3] = String.valueOf(departmentField.mID);
                                customerField.mData[4] = departmentField.mValue;
                                customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                customerField.mSource = departmentField.mSource;
                                customerField.mType = 100;
                                customerField.mData[3] = String.valueOf(departmentField.mID);
                                customerField.mData[4] = departmentField.mValue;
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }

                        index = 0;
                        for (CardFieldModel jobtitleField : jobtitleFields) {
                            if (index < customerFields.size()) {
                                CardFieldModel customerField = customerFields.get(index);
                                customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                customerField.mData[6] = jobtitleField.mValue;
                                customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                            } else {
                                CardFieldModel customerField = new CardFieldModel();
                                customerField.mCardID = card.mID;
                                customerField.mSource = jobtitleField.mSource;
                                customerField.mType = 100;
                                customerField.mData[5] = String.valueOf(jobtitleField.mID);
                                customerField.mData[6] = jobtitleField.mValue;
                                customerField.mData[10] = card.mID + String.valueOf(index);
                                customerField.mValueType = 4;
                                customerField.mJobTitleSyncData[0] = jobtitleField.mSyncData[0];
                                customerFields.add(customerField);
                            }
                            index++;
                        }
                    }

                    // append the combined personal info fields
                    otherFields.addAll(customerFields);

                }
                // Set whenever the card row was read, even when no field rows were found.
                card.mNormalizedFields = CardModelManager.createNormalizedFields(otherFields);
            }
        }

        return card;
    }

}
