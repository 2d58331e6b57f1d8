package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.LinkedList;

public class Card extends DatabaseBase {

    private static final int QUERY_AMOUNT_LIMIT = 10000;
    private static final int QUERY_AMOUNT_LIMIT_RECENT_CONTACTS = 20;

    /**
     * Fills an existing model from the cursor's current row. The caller must already have
     * positioned the cursor on a valid row. mDisplayName is built from the first and last names
     * rather than read from a column.
     */
    private static void querySimpleCard(CardModel data, Context context, Cursor c)
    {
        data.mID = getStringByColumnName(c, "CardID");
        data.mFirstName = getStringByColumnName(c, "FirstName");
        data.mLastName = getStringByColumnName(c, "LastName");
        data.mDisplayName = CardModelManager.getCombinedFullName(context, data.mFirstName, "", data.mLastName);
        data.mDisplayCompany = getStringByColumnName(c, "DisplayCompany");
        data.mDisplayAddress = getStringByColumnName(c, "DisplayAddress");
        data.mDisplayGPS = getStringByColumnName(c, "DisplayGPS");
        data.mFirstNameSectionTitle = getStringByColumnName(c, "FirstNameSectionTitle");
        data.mLastNameSectionTitle = getStringByColumnName(c, "LastNameSectionTitle");
        data.mCompanySectionTitle = getStringByColumnName(c, "CompanySectionTitle");
        data.mCreatedTime = getStringByColumnName(c, "CreateTime");
        data.mModifiedTime = getStringByColumnName(c, "ModifiedTime");
        data.mRecognizedTime = getStringByColumnName(c, "RecognizedTime");
        data.mFrontRecognizedLang = getStringByColumnName(c, "FrontRecogLang");
        data.mRearRecognizedLang = getStringByColumnName(c, "RearRecogLang");
        data.mLastAction = getIntByColumnName(c, "LastAction");
        data.mLastActionTime = getStringByColumnName(c, "LastActionTime");
        data.mDisplayJobTitle = getStringByColumnName(c, "DisplayJobTitle");
        data.mRawContactID = getStringByColumnName(c, "RawContactID");
        data.mReserved1 = getStringByColumnName(c, "Reserved1");
        data.mReserved2 = getStringByColumnName(c, "Reserved2");
    }

    // Reads the basic card columns of the cursor's current row into a new model.
    private static CardModel querySimpleCard(Context context, Cursor c)
    {
        CardModel data = new CardModel();

        querySimpleCard(data, context, c);

        return data;
    }

    /**
     * Returns an empty CardModel, not null, when the database is unavailable or no card has this
     * ID. Callers should check mID rather than test for null.
     */
    public static CardModel querySimpleCard(Context context, String cardID)
    {
        CardModel data = new CardModel();

        if(mSQL != null)
        {
            String sql_stmt = "SELECT * FROM WCCard";

            sql_stmt += " WHERE CardID=?";

            Cursor c = mSQL.rawQuery(sql_stmt, new String[] {String.valueOf(cardID)});

            if(c != null)
            {
                if(c.moveToFirst())
                    data = querySimpleCard(context, c);

                c.close();
            }
        }

        return data;
    }

    /**
     * Like querySimpleCard(context, cardID), but also computes the section letter (mLetter) used
     * for list grouping under the given sortField.
     */
    public static CardModel querySimpleCard(Context context, String cardID, int sortField)
    {
        CardModel data = new CardModel();

        if(mSQL != null)
        {
            String sql_stmt = "SELECT * FROM WCCard";

            sql_stmt += " WHERE CardID=?";

            // An app version of 0 is treated as the western build; any other value takes the
            // eastern path.
            int appVersion = VersionManager.getAppVersion(context);
            boolean isWestern = appVersion == 0;

            int western_order = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int eastern_order = AppPreferenceManager.getInstance().getEasternNameOrder(context);

            Cursor c = mSQL.rawQuery(sql_stmt, new String[] {String.valueOf(cardID)});

            if(c != null)
            {
                if(c.moveToFirst())
                {
                    data = querySimpleCard(context, c);

                    // 0: sorted by name, 1: sorted by company
                    if(sortField == 0 || sortField == 1)
                    {
                        int langMode = CardModelManager.getSortLangFromIndexMode(context);

                        String sortingStr = "";
                        String altStr = "";

                        switch (sortField)
                        {
                            case 0:

                                // The choice of name part follows the same preference as the list
                                // ORDER BY in getSimpleCardOrderSQLCommandLine, so section letters
                                // match the row order. In the eastern app version, only names that
                                // contain CJK characters follow the eastern order preference.
                                if (isWestern)
                                {
                                    if (western_order == 0)
                                    {
                                        sortingStr = data.mFirstNameSectionTitle;
                                        altStr = data.mLastNameSectionTitle;
                                    }
                                    else if (western_order == 1)
                                    {
                                        sortingStr = data.mLastNameSectionTitle;
                                        altStr = data.mFirstNameSectionTitle;
                                    }
                                }
                                else
                                {
                                    // EASTERN
                                    if (CardModelManager.isCJKString(data.mDisplayName))
                                    {
                                        if (eastern_order == 0)
                                        {
                                            sortingStr = data.mFirstNameSectionTitle;
                                            altStr = data.mLastNameSectionTitle;
                                        }
                                        else if (eastern_order == 1)
                                        {
                                            sortingStr = data.mLastNameSectionTitle;
                                            altStr = data.mFirstNameSectionTitle;
                                        }
                                    }
                                    else
                                    {
                                        // WESTERN NAME
                                        if(western_order == 0)
                                        {
                                            sortingStr = data.mFirstNameSectionTitle;
                                            altStr = data.mLastNameSectionTitle;
                                        }
                                        else if(western_order == 1)
                                        {
                                            sortingStr = data.mLastNameSectionTitle;
                                            altStr = data.mFirstNameSectionTitle;
                                        }
                                    }
                                }

                                // Fall back to the other name part when this one has no usable index character
                                if (sortingStr != null && sortingStr.length() > langMode)
                                {
                                    // A character of 0xffff at that position counts as "no index
                                    // character", so the other name part is tried instead.
                                    if (sortingStr.charAt(langMode) == 0xffff)
                                        sortingStr = altStr;
                                }
                                else if (altStr != null && altStr.length() > langMode)
                                {
                                    sortingStr = altStr;
                                }
                            break;
                            case 1:
                                // Both branches read the company section title, so the app version
                                // has no effect for company sorting.
                                if (isWestern)
                                    sortingStr = data.mCompanySectionTitle;
                                else
                                    sortingStr = data.mCompanySectionTitle;
                            break;
                        }

                        // "#" is the default bucket for anything no branch below accepts, such as
                        // digits, symbols or unmatched scripts.
                        String str = "#";

                        if (sortingStr != null && sortingStr.length() > 0)
                        {
                            // The index character is read at position langMode, so each section
                            // title string holds one candidate character per language mode, and
                            // langMode selects which one is used.
                            char c1 = sortingStr.charAt(langMode);
                            char c2 = sortingStr.toUpperCase().charAt(langMode);

                            switch (langMode)
                            {
                                case 1:
                                    // Latin letters are compared in upper case (c2), so "a" and
                                    // "A" share a section, while other scripts are compared as
                                    // stored (c1).
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else if ((c1 >= 'ㄱ') && (c1 <= 'ㅎ'))
                                        str = "" + c1;
                                    else if ((c1 >= '가') && (c1 <= '힯'))
                                    {
                                        // A Hangul syllable is mapped to its leading consonant
                                        // through the phonetic library; a result of 0xffff means
                                        // no mapping, and the letter then stays "#".
                                        char kc = JNISDK_PHONETIC.KSFindVoice(c1, 0);

                                        if (kc != 0xffff)
                                            str = "" + kc;
                                    }
                                    break;
                                case 2:
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else if ((c1 >= 'あ') && (c1 <= 'ん'))
                                        str = "" + c1;
                                    break;
                                case 3:
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else if ((c1 >= 'ㄅ') && (c1 <= 'ㄩ'))
                                        str = "" + c1;
                                    break;
                                case 4:
                                    if(sortField == 1)
                                    {
                                        // 0x4E00 to 0x9FA5 is the CJK Unified Ideographs range. In
                                        // this mode the index character is used only when the
                                        // displayed company starts with an ideograph; otherwise
                                        // the letter stays "#", even for Latin text.
                                        if (StringUtil.isValid(data.mDisplayCompany) && data.mDisplayCompany.charAt(0) >= 0x4e00 && data.mDisplayCompany.charAt(0) <= 0x9fa5)
                                            str = "" + c1;
                                    }
                                    else
                                    {
                                        if (StringUtil.isValid(data.mDisplayName) && data.mDisplayName.charAt(0) >= 0x4e00 && data.mDisplayName.charAt(0) <= 0x9fa5)
                                            str = "" + c1;
                                    }
                                break;
                                case 5:
                                    if (c1 == '#')
                                        str = "#";
                                    else if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else if ((c1 >= 0x01) && (c1 <= 0x30))
                                    {
                                        str = new String (new char[] {c1});

                                        // The symbol is kept only when the text is empty or starts with a CJK character
                                        if(sortField == 1)
                                        {
                                            // The marker is reset to "#" when the company text is
                                            // non-empty and does not start with an ideograph.
                                            if (StringUtil.isValid(data.mDisplayCompany) && !(data.mDisplayCompany.charAt(0) >= 0x4e00 && data.mDisplayCompany.charAt(0) <= 0x9fa5))
                                                str = "#";
                                        }
                                        else
                                        {
                                            if (StringUtil.isValid(data.mDisplayName) && !(data.mDisplayName.charAt(0) >= 0x4e00 && data.mDisplayName.charAt(0) <= 0x9fa5))
                                                str = "#";
                                        }
                                    }
                                break;
                                case 6:
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else
                                        str = "" + c1;
                                break;
                                case 7:
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                    else if ((c2 == 0xc5) || (c2 == 0xc4) || (c2 == 0xd6))
                                        str = "" + c2;
                                    else
                                        str = "#";
                                break;
                                default:
                                    if ((c2 >= 'A') && (c2 <= 'Z'))
                                        str = "" + c2;
                                break;
                            }
                        }

                        // This keeps mLetter from ever being left empty; the fallback is "#".
                        data.mLetter = StringUtil.isNotEmpty(str) ? str : "#";
                    }
                }

                c.close();
            }
        }

        return data;
    }

    public static boolean queryCardExist(String cardID, int groupID)
    {
        if(mSQL != null)
        {
            Cursor c;
            // Group 1 matches a card in any group, so no GroupID filter is added for it.
            if(groupID == 1)
            {
                String sql_stmt = "SELECT * FROM WCCard";

                sql_stmt += " WHERE CardID=?";

                c = mSQL.rawQuery(sql_stmt, new String[] {String.valueOf(cardID)});

                if(c != null)
                {
                    if(c.getCount() > 0)
                    {
                        c.close();

                        return true;
                    }

                    c.close();
                }
            }
            else
            {
                String sql_stmt = "SELECT * FROM WCCard";

                sql_stmt += " WHERE CardID=?";
                // groupID is an int, so concatenating it into the SQL cannot change the
                // statement's structure.
                sql_stmt += " AND GroupID = " + groupID;

                c = mSQL.rawQuery(sql_stmt, new String[] {String.valueOf(cardID)});

                if(c != null)
                {
                    if(c.getCount() > 0)
                    {
                        c.close();

                        return true;
                    }

                    c.close();
                }
            }
        }

        return false;
    }

    /**
     * Returns at most QUERY_AMOUNT_LIMIT_RECENT_CONTACTS (20) cards with a non-zero LastAction,
     * newest action first. Columns not in the SELECT list are read through querySimpleCard and may
     * come back unset.
     */
    public static LinkedList<CardModel> queryRecentContacts(Context context)
    {
        LinkedList<CardModel> newList = new LinkedList<CardModel>();

        if(mSQL != null)
        {
            String sql_stmt = "SELECT DISTINCT" +
                    " CardID,FirstName,LastName,DisplayCompany,FirstNameSectionTitle,LastNameSectionTitle,CompanySectionTitle,CreateTime,ModifiedTime,LastAction,LastActionTime,DisplayJobTitle" +
                    " FROM WCCard";

            sql_stmt += " WHERE LastAction IS NOT NULL";

            sql_stmt += " AND LastAction!=0";

            sql_stmt += " ORDER BY ";

            sql_stmt += "LastActionTime DESC";

            sql_stmt += " LIMIT " + QUERY_AMOUNT_LIMIT_RECENT_CONTACTS;

            Cursor c = mSQL.rawQuery(sql_stmt, null);

            if(c != null)
            {
                while(c.moveToNext())
                {
                    newList.add(querySimpleCard(context, c));
                }

                c.close();
            }
        }
        return newList;
    }

    // Adds a favorites entry for every card that is already in the favorites group.
    public static void upgradeFavorites(Context context)
    {
        // Group 2 holds the favorite cards, as the JOIN in queryFavoritesInOrder also assumes.
        // Calling this again adds nothing, because entries are inserted only when missing.
        LinkedList<CardModel> oldContactLists = querySimpleCardList(context, 2, false);
        for(int i = 0; i < oldContactLists.size(); i++)
        {
            CardModel cardModel = oldContactLists.get(i);
            insertFavoritePrefIfNotExist(cardModel.mID);
        }
    }

    /**
     * Returns only cards that are both in group 2 and in the Favorites table, in FavoritesOrder. A
     * card without a Favorites row is left out.
     */
    public static LinkedList<CardModel> queryFavoritesInOrder(Context context)
    {
        LinkedList<CardModel> newList = new LinkedList<CardModel>();

        if(mSQL != null)
        {
            String sql_stmt = "SELECT * FROM " +
                                    "WCCard" +
                              " JOIN " +
                                    "Favorites";

            sql_stmt += " ON WCCard.GroupID=2";

            sql_stmt += " AND WCCard.CardID=Favorites.CardID";

            sql_stmt += " ORDER BY ";

            sql_stmt += "FavoritesOrder ASC";

            Cursor c = mSQL.rawQuery(sql_stmt, null);

            if (c != null)
            {
                while (c.moveToNext()) {
                    CardModel data = querySimpleCard(context, c);

                    int prefAction = getIntByColumnName(c, "PrefAction");

                    // A stored PrefAction of 0 (unset) is reported as action 1.
                    if (prefAction == 0) {
                        prefAction = 1;
                    }

                    data.mPrefAction = prefAction;

                    newList.add(data);
                }

                c.close();
            }
        }
        return newList;
    }

    /**
     * Rewrites FavoritesOrder as each card's position in the list (0, 1, 2, ...). The result is
     * false if any card had no Favorites row, but the remaining rows are still updated.
     */
    public static boolean updateFavoritesOrder(LinkedList<CardModel> list)
    {
        if(mSQL != null)
        {
            boolean bOK = true;

            for(int i = 0; i < list.size(); i++)
            {
                CardModel data = list.get(i);

                ContentValues values = new ContentValues();

                values.put("FavoritesOrder", i);

                if(mSQL.update("Favorites", values, "CardID=?", new String[] {String.valueOf(data.mID)}) <= 0)
                    bOK = false;
            }

            return bOK;
        }

        return false;
    }

    /**
     * Returns 1 when the database is unavailable. On an empty table, MAX yields NULL, which getInt
     * reads as 0.
     */
    public static int getMaxFavoritesOrder()
    {
        if(mSQL != null)
        {
            String sql_stmt = "SELECT MAX(FavoritesOrder) FROM Favorites";

            Cursor c = mSQL.rawQuery(sql_stmt, null);

            if(c != null)
            {
                if(c.moveToFirst())
                {
                    int maxOrder = c.getInt(0);

                    c.close();

                    return maxOrder;
                }

                c.close();
            }
        }

        return 1;
    }

    /**
     * Builds the ORDER BY clause from the saved sort field. Western builds sort by the raw name or
     * company, while eastern builds sort by the section titles. Sort fields 2 to 4 all sort by
     * creation time. An unknown sort field leaves a bare " ORDER BY ", which is not valid SQL on
     * its own.
     */
    private static String getSimpleCardOrderSQLCommandLine(Context context)
    {
        int appVersion = VersionManager.getAppVersion(context);
        boolean isWestern = appVersion == 0;

        int western_order = AppPreferenceManager.getInstance().getWesternNameOrder(context);
        // The return value is not used here; the name order for both builds comes from the western
        // preference.
        AppPreferenceManager.getInstance().getEasternNameOrder(context);

        String sql_stmt = " ORDER BY ";

        int sortField = AppPreferenceManager.getSortField(context);

        switch(sortField)
        {
            case 0:

                if(isWestern)
                {
                    if(western_order == 0)
                        sql_stmt += "FirstName ASC";
                    else
                        sql_stmt += "LastName ASC";
                }
                else
                {
                    if(western_order == 0)
                        sql_stmt += "FirstNameSectionTitle ASC";
                    else
                        sql_stmt += "LastNameSectionTitle ASC";
                }

                break;
            case 1:

                if(isWestern)
                {
                    sql_stmt += "DisplayCompany ASC";
                }
                else
                {
                    sql_stmt += "CompanySectionTitle ASC";
                }

                break;
            case 2:
            case 3:
            case 4:

                sql_stmt += "CreateTime DESC";

                break;
            case 5:

                sql_stmt += "ModifiedTime DESC";

                break;
        }

        return sql_stmt;
    }

    public static LinkedList<CardModel> queryUnverifiedCardList(Context context)
    {
        LinkedList<CardModel> newList = new LinkedList<CardModel>();

        if(mSQL != null)
        {
            // This counts the unverified cards (group 3), which gives the bound for the paging
            // loop below.
            String sql_stmt = "SELECT DISTINCT COUNT(CardID)" +
                    " FROM WCCard";

            sql_stmt += " WHERE GroupID=3";

            sql_stmt += getSimpleCardOrderSQLCommandLine(context);

            long amountCards = DatabaseUtils.longForQuery(mSQL, sql_stmt, null);

            // Read the card IDs in pages of QUERY_AMOUNT_LIMIT rows
            for(int offset = 0; amountCards > 0 && offset < amountCards; offset += QUERY_AMOUNT_LIMIT)
            {
                sql_stmt = "SELECT DISTINCT CardID" +
                                " FROM WCCard";

                sql_stmt += " WHERE GroupID=3";

                // "LIMIT offset, count" reads one page. For example, 25000 cards are read as pages
                // starting at offsets 0, 10000 and 20000. There is no ORDER BY here, so the rows
                // have no defined order within or across pages.
                sql_stmt += " LIMIT " + offset + ", " + QUERY_AMOUNT_LIMIT;

                Cursor c = mSQL.rawQuery(sql_stmt, null);

                if(c != null)
                {
                    while(c.moveToNext())
                    {
                        CardModel data = new CardModel();

                        // Only the ID is filled in; callers needing other fields must load each
                        // card separately.
                        data.mID = c.getString(c.getColumnIndex("CardID"));

                        newList.add(data);
                    }

                    c.close();
                }
            }
        }
        return newList;
    }

}
