package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Card extends DatabaseBase
{
    /**
     * Field IDs are shared between WCCardField and WCCardField_Batch, so the maximum is taken over
     * both tables. A new field should take this value plus one to avoid colliding with either
     * table.
     */
    public static int getMaxFieldID()
    {
        if (mSQL != null)
        {
            Cursor cursor = mSQL.rawQuery("SELECT MAX(FieldID) FROM (SELECT FieldID FROM WCCardField UNION ALL SELECT FieldID FROM WCCardField_Batch)", null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // MAX over empty tables yields SQL NULL, which getInt reads as 0, so the first
                    // new ID becomes 1.
                    int maxID = cursor.getInt(0);
                    cursor.close();
                    return maxID;
                }
                cursor.close();
            }
        }

        // Default when the query gives no result
        return 1;
    }

    /**
     * Updates the row matching both the field ID and the card ID. Null strings are stored through
     * StringUtil.filterNull. mData must hold at least 13 entries and mSyncData at least 4, or
     * indexing throws.
     */
    public static void updateField(CardFieldModel field)
    {
        if (mSQL != null && field != null)
        {
            ContentValues values = new ContentValues();
            values.put("CardID", field.mCardID);
            values.put("FieldID", field.mID);
            values.put("FieldSource", field.mSource);
            values.put("FieldType", field.mType);
            values.put("FieldSubtype", field.mSubtype);
            values.put("FieldOrder", field.mOrder);
            values.put("MainField", field.mIsMain);
            values.put("FieldValue", StringUtil.filterNull(field.mValue));
            values.put("Data1", StringUtil.filterNull(field.mData[0]));
            values.put("Data2", StringUtil.filterNull(field.mData[1]));
            values.put("Data3", StringUtil.filterNull(field.mData[2]));
            values.put("Data4", StringUtil.filterNull(field.mData[3]));
            values.put("Data5", StringUtil.filterNull(field.mData[4]));
            values.put("Data6", StringUtil.filterNull(field.mData[5]));
            values.put("Data7", StringUtil.filterNull(field.mData[6]));
            values.put("Data8", StringUtil.filterNull(field.mData[7]));
            values.put("Data9", StringUtil.filterNull(field.mData[8]));
            values.put("Data10", StringUtil.filterNull(field.mData[9]));
            values.put("Data11", StringUtil.filterNull(field.mData[10]));
            values.put("Data12", StringUtil.filterNull(field.mData[11]));
            values.put("Data13", StringUtil.filterNull(field.mData[12]));
            values.put("ValueType", field.mValueType);
            values.put("data_sync1", StringUtil.filterNull(field.mSyncData[0]));
            values.put("data_sync2", StringUtil.filterNull(field.mSyncData[1]));
            values.put("data_sync3", StringUtil.filterNull(field.mSyncData[2]));
            values.put("data_sync4", StringUtil.filterNull(field.mSyncData[3]));

            mSQL.update("WCCardField",
                    values,
                    "FieldID=? AND CardID=?",
                    new String[]{String.valueOf(field.mID), String.valueOf(field.mCardID)});
        }
    }

    public static String queryCardNote(String cardID)
    {
        String cardNote = "";
        if (mSQL != null)
        {
            // A field of type 11 holds the card note. Only the first matching row is read, and ""
            // is returned when there is none.
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='11'",
                    new String[]{String.valueOf(cardID)});
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    cardNote = cursor.getString(cursor.getColumnIndex("FieldValue"));
                }

                cursor.close();
            }
        }

        return cardNote;
    }

    /**
     * Removes every field of type 11 (note) for the card through deleteFields.
     */
    public static boolean deleteCardNote(String cardID)
    {
        if (mSQL != null)
        {
            return deleteFields(cardID, 11);
        }

        return false;
    }

    public static boolean insertCardNote(String cardID, String note)
    {
        if (mSQL != null)
        {
            CardFieldModel field = new CardFieldModel();
            field.mCardID = cardID;
            // The ID is derived from the maximum across both field tables. Two inserts without a
            // committed row in between would get the same ID.
            field.mID = getMaxFieldID() + 1;
            field.mSource = 0;
            field.mType = 11;
            field.mOrder = 0;
            field.mIsMain = true;
            field.mValue = note;

            return insertField(field);
        }

        return false;
    }

    /**
     * The time is written as a UTC-style ISO string, for example "2020-01-02T03:04:05Z".
     */
    public static boolean updateCardModifiedTime(String cardID)
    {
        return updateCardModifiedTime(cardID, DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    public static boolean updateCardModifiedTime(String cardID, String time)
    {
        boolean ret = false;
        if (mSQL != null)
        {
            ContentValues values = new ContentValues();
            values.put("ModifiedTime", time);

            // Returns true only when at least one WCCard row with this ID was changed.
            if (mSQL.update("WCCard", values, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
            {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean updateCardRecognizedLang(String cardID, String frontLang, String rearLang)
    {
        boolean ret = false;
        if (mSQL != null)
        {
            ContentValues values = new ContentValues();
            // Only valid languages are written. When neither is valid, no update runs and false is
            // returned.
            if (StringUtil.isValid(frontLang))
                values.put("FrontRecogLang", frontLang);
            if (StringUtil.isValid(rearLang))
                values.put("RearRecogLang", rearLang);

            if (values.size() > 0)
            {
                if (mSQL.update("WCCard", values, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
                {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public static boolean updateCardRawContactID(String cardID, String rawContactID)
    {
        boolean ret = false;
        if (mSQL != null)
        {
            ContentValues values = new ContentValues();
            values.put("RawContactID", rawContactID);

            if (mSQL.update("WCCard", values, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
            {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean updateLastAction(String cardID, int action)
    {
        boolean ret = false;
        if (mSQL != null)
        {
            ContentValues values = new ContentValues();
            values.put("LastAction", action);
            values.put("LastActionTime", DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                    "yyyy-MM-dd'T'HH:mm:ss'Z'"));

            if (mSQL.update("WCCard", values, "CardID=?", new String[]{String.valueOf(cardID)}) > 0)
            {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns "" when no card matches. strGoogleId must not be null. An empty string skips the
     * Google ID lookup.
     */
    public static String getCardId(String strGoogleId, String ContactsRawId)
    {
        String cardId = "";

        if (mSQL != null)
        {
            if (!strGoogleId.equals(""))
            {
                // Only the last path segment of the Google ID is kept. It is matched as a suffix
                // via LIKE '%segment', so "a/b/xyz" matches any GoogleID ending in "xyz".
                String targetId = strGoogleId.split("/")[(strGoogleId.split("/").length)-1];
                Cursor cursor = mSQL.rawQuery("SELECT CardID FROM GoogleContactSync WHERE GoogleID LIKE ?",
                        new String[]{"%" + targetId});

                // When no Google ID match is found, the lookup falls back to the raw contact ID.
                if (cursor.moveToNext())
                {
                    cardId = cursor.getString(0);
                    cursor.close();
                }
                else
                {
                    cursor.close();
                    // ContactsRawId is concatenated into the SQL text as-is. It is expected to be
                    // a numeric value.
                    Cursor cursorID = mSQL.rawQuery("SELECT CardID FROM GoogleContactSync WHERE ContactsRawId=" + ContactsRawId, null);

                    if (cursorID.moveToNext())
                    {
                        cardId = cursorID.getString(0);
                    }
                    cursorID.close();
                }
            }
            else
            {
                Cursor cursorID = mSQL.rawQuery("SELECT CardID FROM GoogleContactSync WHERE ContactsRawId=" + ContactsRawId, null);
                if (cursorID.moveToNext())
                {
                    cardId = cursorID.getString(0);
                }

                cursorID.close();
            }
        }

        return cardId;
    }

    /**
     * Returns groups of cards that share a first-name field value, compared case-insensitively. It
     * returns an empty list when there is no database or no duplicates.
     */
    public static ArrayList<ArrayList<CardModel>> queryDuplicatedNameCardList(Context ctx)
    {
        Log.i("ZenveTia", "queryDuplicatedNameCardList Start");

        ArrayList<ArrayList<CardModel>> firstNameList = new ArrayList<>();

        if (mSQL != null)
        {
            Cursor cursor;
            ArrayList<CardModel> arrayCard;
            CardModel card;
            // cursorCountSecond stays -1 here because this method runs no no-name query. It exists
            // only to keep the log format shared with queryDuplicatedCardList.
            int cursorCountFirst = -1, cursorCountSecond = -1;
            int firstNameListSize = -1;

            // Find the name fields used by more than one card (case-insensitive),
            // read the cards using them and arrange those cards into groups.
            String firstNameString = "SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in (SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC";
            cursor = mSQL.rawQuery(firstNameString, null);
            if (cursor != null)
            {
                cursorCountFirst = cursor.getCount();
                if (cursorCountFirst > 0)
                {
                    arrayCard = new ArrayList<>();
                    String strFullName;
                    while (cursor.moveToNext())
                    {
                        // Data2 and Data4 of the name field are combined into the display name
                        // that groups the cards. The middle part is passed empty.
                        String strCardID = getStringByColumnName(cursor, "CardID");
                        String strFirstName = getStringByColumnName(cursor, "Data2");
                        String strLastName = getStringByColumnName(cursor, "Data4");
                        strFullName = CardModelManager.getCombinedFullName(ctx, strFirstName, "", strLastName);

                        String SQL = "SELECT DISTINCT * FROM WCCard WHERE CardID=?";
                        Cursor cursor2 = mSQL.rawQuery(SQL, new String[]{String.valueOf(strCardID)});
                        if (cursor2 != null)
                        {
                            if (cursor2.moveToNext())
                            {
                                card = queryCardForCheckingDuplication(ctx, cursor2, false);
                                // Only cards whose stored first or last name is non-empty are
                                // kept, so a name field on an otherwise unnamed card cannot pull
                                // that card into a name group.
                                if (card != null &&
                                        ((card.mLastName != null && card.mLastName.length() != 0) ||
                                                (card.mFirstName != null && card.mFirstName.length() != 0)))
                                {
                                    card.mDisplayName = strFullName;
                                    arrayCard.add(card);
                                }
                            }
                            cursor2.close();
                        }
                    }
                    // The list size is recorded for logging only.
                    firstNameListSize = arrayCard.size();
                    if (arrayCard.size() > 1)
                    {
                        Collections.sort(arrayCard, new Comparator<CardModel>()
                        {
                            @Override
                            public int compare(CardModel card1, CardModel card2)
                            {

                                // Cards that are both null or the same object compare equal.
                                if (card1 == card2)
                                    return 0;

                                if (card1 == null && card2 != null)
                                {
                                    if (card2.mDisplayName == null || card2.mDisplayName.length() == 0)
                                        return 0;
                                    return 1;
                                }

                                if (card2 == null && card1 != null)
                                {
                                    if (card1.mDisplayName == null || card1.mDisplayName.length() == 0)
                                        return 0;
                                    return -1;
                                }

                                // An empty or null display name is normalized to "" and sorts
                                // after any named card. Two unnamed cards compare equal.
                                if (card1 != null && (card1.mDisplayName == null || card1.mDisplayName.length() == 0))
                                {
                                    card1.mDisplayName = "";
                                    if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0))
                                    {
                                        card2.mDisplayName = "";
                                        return 0;
                                    }
                                    return 1;
                                }

                                if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0))
                                {
                                    card2.mDisplayName = "";
                                    return -1;
                                }

                                // Both names are non-empty here, so they are ordered
                                // case-insensitively, matching the NOCASE grouping used in the
                                // SQL.
                                return card1.mDisplayName.compareToIgnoreCase(card2.mDisplayName);
                            }
                        });

                        // Inside each run of equal names: more name fields first, then by card ID
                        int forthCardIndex = 0;
                        int secondCardIndex;
                        for (int firstCardIndex = 0; firstCardIndex < arrayCard.size() - 1; firstCardIndex = secondCardIndex)
                        {
                            CardModel firstCard = arrayCard.get(firstCardIndex);
                            secondCardIndex = firstCardIndex + 1;
                            CardModel secondCard = arrayCard.get(secondCardIndex);
                            // A run of equal names ends either where the next name differs or at
                            // the second-to-last index. The run is only re-sorted when it holds
                            // more than one card (firstCardIndex - forthCardIndex > 0).
                            if ((firstCard.mDisplayName.compareToIgnoreCase(secondCard.mDisplayName) != 0 ||
                                    firstCardIndex == arrayCard.size() - 2) && firstCardIndex - forthCardIndex > 0)
                            {
                                // The sub-list runs from forthCardIndex up to but not including
                                // secondCardIndex, so it covers the cards from the start of the
                                // run through firstCardIndex.
                                Collections.sort(arrayCard.subList(forthCardIndex, secondCardIndex), new Comparator<CardModel>()
                                {
                                    @Override
                                    public int compare(CardModel card1, CardModel card2)
                                    {
                                        // Cards with more normalized name fields sort first: the
                                        // comparator returns count2 - count1, so a card with 3
                                        // name fields comes before one with 1 (1 - 3 = -2 puts
                                        // card1 after card2).
                                        int fieldCount1 = card1.mNormalizedFields.get(0).size();
                                        return card2.mNormalizedFields.get(0).size() - fieldCount1;
                                    }
                                });
                                // tempCardIndexStart and tempCardIndexEnd bound a block of
                                // adjacent cards with the same name-field count, end exclusive.
                                // The block is sorted by ID when the count changes or when the
                                // last pair of the run is reached.
                                int tempCardIndexEnd = forthCardIndex + 1;
                                int tempCardIndexStart = forthCardIndex;
                                for (int tempcardIndex = forthCardIndex; tempcardIndex < firstCardIndex; tempcardIndex++)
                                {
                                    CardModel tempCard1 = arrayCard.get(tempcardIndex);
                                    CardModel tempCard2 = arrayCard.get(tempcardIndex + 1);
                                    if (tempCard1.mNormalizedFields.get(0).size() != tempCard2.mNormalizedFields.get(0).size())
                                    {
                                        // A block of a single card needs no ID sort.
                                        if (tempCardIndexEnd - tempCardIndexStart > 1)
                                        {
                                            Collections.sort(arrayCard.subList(tempCardIndexStart, tempCardIndexEnd), new Comparator<CardModel>()
                                            {
                                                @Override
                                                public int compare(CardModel card1, CardModel card2)
                                                {
                                                    // This comparator never returns 0, even for equal
                                                    // IDs. Within a block of equal field count, cards
                                                    // are ordered by card ID ascending, ignoring case.
                                                    if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                                    {
                                                        return 1;
                                                    }
                                                    else
                                                    {
                                                        return -1;
                                                    }
                                                }
                                            });
                                        }
                                        tempCardIndexStart = tempCardIndexEnd;
                                        tempCardIndexEnd++;
                                    }
                                    else
                                    {
                                        tempCardIndexEnd++;
                                        // The last pair of the run closes the final block here,
                                        // because no change in field count will follow to trigger
                                        // the sort.
                                        if (tempcardIndex == firstCardIndex - 1)
                                        {
                                            Collections.sort(arrayCard.subList(tempCardIndexStart, tempCardIndexEnd), new Comparator<CardModel>()
                                            {
                                                @Override
                                                public int compare(CardModel card1, CardModel card2)
                                                {
                                                    if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                                    {
                                                        return 1;
                                                    }
                                                    else
                                                    {
                                                        return -1;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                // The next run starts right after the current run's last examined
                                // card.
                                forthCardIndex = secondCardIndex;
                            }
                        }
                        // The cards arrive already ordered by name, then by field count, then by
                        // ID. They are passed on to be split into groups appended to
                        // firstNameList.
                        duplicateNameCards(arrayCard, firstNameList);
                    }
                }

                cursor.close();
            }

            // Log
            Log.i("ZenveTia", String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]", cursorCountFirst, cursorCountSecond));
            Log.i("ZenveTia", String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]", firstNameListSize, -1, -1));
        }

        return firstNameList;
    }

    /**
     * Builds duplicate groups in two passes. The first pass groups cards by shared name. The
     * second pass handles cards with no name: those with phone, email or company data go to
     * duplicateCards, and the rest go to duplicateOtherCards. All groups are appended to the same
     * list, in that order.
     */
    public static ArrayList<ArrayList<CardModel>> queryDuplicatedCardList(Context ctx)
    {
        Log.i("ZenveTia", "queryDuplicatedCardList");

        ArrayList<ArrayList<CardModel>> groups = new ArrayList<>();

        if (mSQL != null)
        {
            Cursor cursor;
            ArrayList<CardModel> arrayCard;
            ArrayList<CardModel> arrayNoNameCard;
            CardModel card;
            int cursorCountFirst = -1, cursorCountSecond = -1;
            int firstNameListSize = -1, secondNameListSize = -1, thirdListSize = -1;

            // Find the name fields used by more than one card (case-insensitive),
            // read the cards using them and arrange those cards into groups.
            String firstNameString = "SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in (SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC";
            cursor = mSQL.rawQuery(firstNameString, null);
            if (cursor != null)
            {
                cursorCountFirst = cursor.getCount();
                if (cursorCountFirst > 0)
                {
                    arrayCard = new ArrayList<>();
                    String strFullName;
                    while (cursor.moveToNext())
                    {
                        String strCardID = getStringByColumnName(cursor, "CardID");
                        String strFirstName = getStringByColumnName(cursor, "Data2");
                        String strLastName = getStringByColumnName(cursor, "Data4");
                        strFullName = CardModelManager.getCombinedFullName(ctx, strFirstName, "", strLastName);

                        String SQL = "SELECT DISTINCT * FROM WCCard WHERE CardID=?";
                        Cursor cursor2 = mSQL.rawQuery(SQL, new String[]{String.valueOf(strCardID)});
                        if (cursor2 != null)
                        {
                            if (cursor2.moveToNext())
                            {
                                card = queryCardForCheckingDuplication(ctx, cursor2, false);
                                if (card != null &&
                                        ((card.mLastName != null && card.mLastName.length() != 0) ||
                                                (card.mFirstName != null && card.mFirstName.length() != 0)))
                                {
                                    card.mDisplayName = strFullName;
                                    arrayCard.add(card);
                                }
                            }
                            cursor2.close();
                        }
                    }
                    firstNameListSize = arrayCard.size();
                    if (arrayCard.size() > 1)
                    {
                        Collections.sort(arrayCard, new Comparator<CardModel>()
                        {
                            @Override
                            public int compare(CardModel card1, CardModel card2)
                            {

                                if (card1 == card2)
                                    return 0;

                                if (card1 == null && card2 != null)
                                {
                                    if (card2.mDisplayName == null || card2.mDisplayName.length() == 0)
                                        return 0;
                                    return 1;
                                }

                                if (card2 == null && card1 != null)
                                {
                                    if (card1.mDisplayName == null || card1.mDisplayName.length() == 0)
                                        return 0;
                                    return -1;
                                }

                                if (card1 != null && (card1.mDisplayName == null || card1.mDisplayName.length() == 0))
                                {
                                    card1.mDisplayName = "";
                                    if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0))
                                    {
                                        card2.mDisplayName = "";
                                        return 0;
                                    }
                                    return 1;
                                }

                                if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0))
                                {
                                    card2.mDisplayName = "";
                                    return -1;
                                }

                                return card1.mDisplayName.compareToIgnoreCase(card2.mDisplayName);
                            }
                        });

                        // Inside each run of equal names: more name fields first, then by card ID
                        int forthCardIndex = 0;
                        int secondCardIndex;
                        for (int firstCardIndex = 0; firstCardIndex < arrayCard.size() - 1; firstCardIndex = secondCardIndex)
                        {
                            CardModel firstCard = arrayCard.get(firstCardIndex);
                            secondCardIndex = firstCardIndex + 1;
                            CardModel secondCard = arrayCard.get(secondCardIndex);
                            if ((firstCard.mDisplayName.compareToIgnoreCase(secondCard.mDisplayName) != 0 ||
                                    firstCardIndex == arrayCard.size() - 2) && firstCardIndex - forthCardIndex > 0)
                            {
                                Collections.sort(arrayCard.subList(forthCardIndex, secondCardIndex), new Comparator<CardModel>()
                                {
                                    @Override
                                    public int compare(CardModel card1, CardModel card2)
                                    {
                                        int fieldCount1 = card1.mNormalizedFields.get(0).size();
                                        return card2.mNormalizedFields.get(0).size() - fieldCount1;
                                    }
                                });
                                int tempCardIndexEnd = forthCardIndex + 1;
                                int tempCardIndexStart = forthCardIndex;
                                for (int tempcardIndex = forthCardIndex; tempcardIndex < firstCardIndex; tempcardIndex++)
                                {
                                    CardModel tempCard1 = arrayCard.get(tempcardIndex);
                                    CardModel tempCard2 = arrayCard.get(tempcardIndex + 1);
                                    if (tempCard1.mNormalizedFields.get(0).size() != tempCard2.mNormalizedFields.get(0).size())
                                    {
                                        if (tempCardIndexEnd - tempCardIndexStart > 1)
                                        {
                                            Collections.sort(arrayCard.subList(tempCardIndexStart, tempCardIndexEnd), new Comparator<CardModel>()
                                            {
                                                @Override
                                                public int compare(CardModel card1, CardModel card2)
                                                {
                                                    if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                                    {
                                                        return 1;
                                                    }
                                                    else
                                                    {
                                                        return -1;
                                                    }
                                                }
                                            });
                                        }
                                        tempCardIndexStart = tempCardIndexEnd;
                                        tempCardIndexEnd++;
                                    }
                                    else
                                    {
                                        tempCardIndexEnd++;
                                        if (tempcardIndex == firstCardIndex - 1)
                                        {
                                            Collections.sort(arrayCard.subList(tempCardIndexStart, tempCardIndexEnd), new Comparator<CardModel>()
                                            {
                                                @Override
                                                public int compare(CardModel card1, CardModel card2)
                                                {
                                                    if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                                    {
                                                        return 1;
                                                    }
                                                    else
                                                    {
                                                        return -1;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                forthCardIndex = secondCardIndex;
                            }
                        }
                        duplicateCards(arrayCard, groups);
                    }
                }

                cursor.close();
            }

            // This is to query out cards that have no name and
            // would like to arrange it from old to new.
            String noNameString = "SELECT DISTINCT CardID,DisplayName,FirstName,LastName,DisplayCompany,CreateTime,ModifiedTime FROM WCCard WHERE (FirstName IS NULL AND LastName IS NULL) OR (length(FirstName)==0 AND length(LastName)==0) ORDER BY CreateTime";

            // Get cards which have no name
            cursor = mSQL.rawQuery(noNameString, null);
            if (cursor != null)
            {
                cursorCountSecond = cursor.getCount();
                if (cursorCountSecond > 0)
                {
                    arrayCard = new ArrayList<>();
                    arrayNoNameCard = new ArrayList<>();

                    // Read out each card from result records
                    while (cursor.moveToNext())
                    {
                        // The true flag is passed when reading rows of this no-name query, whose
                        // columns differ from SELECT * on WCCard.
                        card = queryCardForCheckingDuplication(ctx, cursor, true);
                        if (card != null)
                        {
                            // Normalized field lists 1 and 2 are checked for content. Any entry
                            // there is enough to treat the card as comparable by content.
                            if (card.mNormalizedFields.get(2).size() > 0 ||
                                    card.mNormalizedFields.get(1).size() > 0)
                            {
                                arrayCard.add(card);
                            }
                            else if (card.mNormalizedFields.get(3).size() > 0)
                            {
                                boolean hasCompany = false;
                                // Field list 3 counts only when some entry has a non-empty Data2
                                // (mData[1]). Entries without it leave the card in the "other"
                                // list.
                                for (CardFieldModel field : card.mNormalizedFields.get(3))
                                {
                                    if (field.mData[1] != null && field.mData[1].length() > 0)
                                    {
                                        hasCompany = true;
                                        break;
                                    }
                                }

                                if (hasCompany)
                                    arrayCard.add(card);
                                else
                                    arrayNoNameCard.add(card);
                            }
                            else
                            {
                                arrayNoNameCard.add(card);
                            }
                        }
                    }

                    thirdListSize = arrayCard.size();
                    if (arrayCard.size() > 1)
                    {
                        // Sorted by card ID ascending, ignoring case, before grouping. The
                        // comparator never returns 0.
                        Collections.sort(arrayCard, new Comparator<CardModel>()
                        {
                            @Override
                            public int compare(CardModel card1, CardModel card2)
                            {
                                if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                {
                                    return 1;
                                }
                                else
                                {
                                    return -1;
                                }
                            }
                        });
                        duplicateCards(arrayCard, groups);
                    }
                    // Cards with none of the checked data are grouped separately by
                    // duplicateOtherCards.
                    secondNameListSize = arrayNoNameCard.size();
                    if (arrayNoNameCard.size() > 1)
                    {
                        Collections.sort(arrayNoNameCard, new Comparator<CardModel>()
                        {
                            @Override
                            public int compare(CardModel card1, CardModel card2)
                            {
                                if (card1.mID.compareToIgnoreCase(card2.mID) > 0)
                                {
                                    return 1;
                                }
                                else
                                {
                                    return -1;
                                }
                            }
                        });
                        duplicateOtherCards(arrayNoNameCard, groups);
                    }
                }

                cursor.close();
            }

            // Log
            Log.i("ZenveTia", String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]", cursorCountFirst, cursorCountSecond));
            // Log order is duplicated-name count, then content-bearing no-name count, then the
            // other no-name count. A value of -1 means that stage did not run.
            Log.i("ZenveTia", String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]", firstNameListSize, thirdListSize, secondNameListSize));
        }

        return groups;
    }
}
