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
import android.util.Log;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.lite.JNISDK_LITE;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handle most operation for DB table 'Cards'.
 */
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

    /**
     * Loads the cards of a group as lightweight CardModel objects, sets each card's index letter,
     * and can sort them into index-letter order. Group 1 means every card, with no GroupID filter.
     * Group 2 with bSort goes to queryFavoritesInOrder and never reaches the code below. If mSQL
     * is null, the result is empty or, with bSort, an empty sorted list.
     */
    public static LinkedList<CardModel> querySimpleCardList(Context context, int nCardGroupID, boolean bSort) {
        // Sort languages, as returned by CardModelManager.getSortLangFromIndexMode
        final int LANG_ENGLISH = 0;
        final int LANG_HANGUL = 1;
        final int LANG_HIRAGANA = 2;
        final int LANG_ZHUYIN = 3;
        final int LANG_PINYIN = 4;
        final int LANG_STROKE = 5;
        final int LANG_THAI = 6;
        final int LANG_SWEDEN = 7;

        // Favorites have their own ordering query, so sorted favorites skip the generic path
        // entirely.
        if (nCardGroupID == 2 && bSort) {
            return queryFavoritesInOrder(context);
        }
        LinkedList<CardModel> cardlist = new LinkedList<>();
        if (mSQL != null) {
            int iWesternNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int iEasternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
            int iSortField = AppPreferenceManager.getSortField(context);
            // The row count sets how many 10000-row pages the loop below fetches. For example,
            // 25000 cards give offsets 0, 10000 and 20000.
            String stmt = "SELECT DISTINCT COUNT(CardID) FROM WCCard";
            if (nCardGroupID != 1) {
                stmt += " WHERE GroupID=" + nCardGroupID;
            }
            stmt = stmt + getSimpleCardOrderSQLCommandLine(context);
            long count = DatabaseUtils.longForQuery(mSQL, stmt, null);
            int nSortLang = CardModelManager.getSortLangFromIndexMode(context);
            // Paging keeps each cursor to at most 10000 rows. Both queries use the same filter and
            // ORDER BY, so the pages line up with the count.
            for (int offset = 0; ((count > 0) && (offset < count)); offset += 10000) {
                String cardQuery = "SELECT DISTINCT CardID, FirstName, LastName, DisplayCompany, DisplayAddress, DisplayGPS, DisplayJobTitle, Reserved1, Reserved2";
                // Only group 2 selects the last-action columns. The extraction below checks the
                // same condition, so the two must change together.
                if (nCardGroupID == 2) {
                    cardQuery += ", " + "LastAction";
                    cardQuery += ", " + "LastActionTime";
                }
                cardQuery += ", " + "FirstNameSectionTitle";
                cardQuery += ", " + "LastNameSectionTitle";
                cardQuery += ", " + "CompanySectionTitle";
                cardQuery += ", " + "CreateTime";
                cardQuery += ", " + "ModifiedTime";
                cardQuery += " FROM " + "WCCard";
                if (nCardGroupID != 1) {
                    cardQuery += " WHERE GroupID=" + nCardGroupID;
                }
                cardQuery += getSimpleCardOrderSQLCommandLine(context);
                //limit by 10000
                String qry = cardQuery + " LIMIT " + offset + ", " + 10000;
                Cursor c = mSQL.rawQuery(qry, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        CardModel card = new CardModel();
                        card.mID = c.getString(c.getColumnIndex("CardID"));
                        card.mFirstName = c.getString(c.getColumnIndex("FirstName"));
                        card.mLastName = c.getString(c.getColumnIndex("LastName"));
                        // The display name is built here rather than read, and it drives the CJK
                        // test and the Pinyin and stroke checks below.
                        card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
                        card.mDisplayCompany = c.getString(c.getColumnIndex("DisplayCompany"));
                        card.mDisplayAddress = c.getString(c.getColumnIndex("DisplayAddress"));
                        card.mDisplayGPS = c.getString(c.getColumnIndex("DisplayGPS"));
                        card.mDisplayJobTitle = c.getString(c.getColumnIndex("DisplayJobTitle"));
                        card.mReserved1 = c.getString(c.getColumnIndex("Reserved1"));
                        card.mReserved2 = c.getString(c.getColumnIndex("Reserved2"));
                        //Extract last action datas
                        if (nCardGroupID == 2) {
                            card.mLastAction = c.getInt(c.getColumnIndex("LastAction"));
                            card.mLastActionTime = c.getString(c.getColumnIndex("LastActionTime"));
                        }
                        card.mFirstNameSectionTitle = c.getString(c.getColumnIndex("FirstNameSectionTitle"));
                        card.mLastNameSectionTitle = c.getString(c.getColumnIndex("LastNameSectionTitle"));
                        card.mCompanySectionTitle = c.getString(c.getColumnIndex("CompanySectionTitle"));
                        card.mCreatedTime = c.getString(c.getColumnIndex("CreateTime"));
                        card.mModifiedTime = c.getString(c.getColumnIndex("ModifiedTime"));
                        //Use the section titles to get the index letter (0: by full name, 1: by company)
                        if (iSortField == 0
                                || iSortField == 1) {
                            String firstLetterAtFirst = "";
                            String firstLetterAtSecond = "";
                            String firstLetter = "";
                            String indexLetter = "#";
                            switch (iSortField) {
                                case 0:
                                    boolean bCJK = CardModelManager.isCJKString(card.mDisplayName);
                                    if (bCJK) {
                                        if (iEasternNameOrder == 0) {
                                            firstLetterAtFirst = card.mFirstNameSectionTitle;
                                            firstLetterAtSecond = card.mLastNameSectionTitle;
                                        } else if (iEasternNameOrder == 1) {
                                            firstLetterAtFirst = card.mLastNameSectionTitle;
                                            firstLetterAtSecond = card.mFirstNameSectionTitle;
                                        }
                                    } else {
                                        if (iWesternNameOrder == 0) {
                                            firstLetterAtFirst = card.mFirstNameSectionTitle;
                                            firstLetterAtSecond = card.mLastNameSectionTitle;
                                        } else if (iWesternNameOrder == 1) {
                                            firstLetterAtFirst = card.mLastNameSectionTitle;
                                            firstLetterAtSecond = card.mFirstNameSectionTitle;
                                        }
                                    }
                                    firstLetter = firstLetterAtFirst;
                                    if (firstLetterAtFirst != null && firstLetterAtFirst.length() > nSortLang) {
                                        if (firstLetterAtFirst.charAt(nSortLang) == '\uffff') {
                                            firstLetter = firstLetterAtSecond;
                                        }
                                    } else if (firstLetterAtSecond != null && firstLetterAtSecond.length() > nSortLang) {
                                        firstLetter = firstLetterAtSecond;
                                    }
                                    break;
                                case 1:
                                    firstLetter = card.mCompanySectionTitle;
                                    break;
                            }

                            if (firstLetter != null && firstLetter.length() > 0) {
                                // This reads position nSortLang, not position 0, so the title must
                                // be longer than nSortLang for the current language.
                                char firstChar = firstLetter.charAt(nSortLang);
                                char CHAR_TO_UPPERCASE = firstLetter.toUpperCase().charAt(nSortLang);
                                switch (nSortLang) {
                                    case LANG_THAI:
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z') {
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        } else {
                                            indexLetter = "" + firstChar;
                                        }
                                        break;
                                    case LANG_HANGUL:
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z')
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        else if (firstChar >= 0x3131 && firstChar <= 0x314e)
                                            indexLetter = firstChar + "";
                                        else if (firstChar >= 0xac00 && firstChar <= 0xd7af) {
                                            // Hangul syllables (U+AC00 to U+D7AF) are mapped
                                            // through the phonetic SDK. A return of 0xFFFF means
                                            // no mapping, which gives '#'.
                                            char value = JNISDK_PHONETIC.KSFindVoice((char) firstChar, 0);
                                            if (value != 0xFFFF)
                                                indexLetter = value + "";
                                            else
                                                indexLetter = "#";
                                        } else
                                            indexLetter = "#";
                                        break;
                                    case LANG_HIRAGANA:
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z') {
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        } else {
                                            // Only hiragana from U+3042 to U+3093 is accepted as
                                            // an index letter. Anything else, including katakana,
                                            // becomes '#'.
                                            if (firstChar >= 0x3042 && firstChar <= 0x3093) {
                                                indexLetter = firstChar + "";
                                            } else {
                                                indexLetter = "#";
                                            }
                                        }
                                        break;
                                    case LANG_ZHUYIN:
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z')
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        else if (firstChar >= 0x3105 && firstChar <= 0x3129)
                                            indexLetter = firstChar + "";
                                        else
                                            indexLetter = "#";
                                        break;
                                    case LANG_PINYIN:

                                        // For Pinyin, the section-title character is used only
                                        // when the displayed company or name itself starts with a
                                        // CJK ideograph in this range. Otherwise the card goes
                                        // under '#'.
                                        if (iSortField == 1) {
                                            if (StringUtil.isValid(card.mDisplayCompany)) {
                                                char firstCharCpy = card.mDisplayCompany.charAt(0);
                                                if (firstCharCpy >= 0x4e00 && firstCharCpy <= 0x9fa5) { //judge is Chinese character, only support 20902 Chinese characters
                                                    indexLetter = "" + firstChar;
                                                } else {
                                                    indexLetter = "#";
                                                }
                                            } else {
                                                indexLetter = "#";
                                            }
                                        } else {
                                            if (StringUtil.isValid(card.mDisplayName)) {
                                                char firstCharName = card.mDisplayName.charAt(0);
                                                if (firstCharName >= 0x4e00 && firstCharName <= 0x9fa5) { //judge is Chinese character, only support 20902 Chinese characters
                                                    indexLetter = "" + firstChar;
                                                } else {
                                                    indexLetter = "#";
                                                }
                                            } else {
                                                indexLetter = "#";
                                            }
                                        }

                                        break;
                                    case LANG_STROKE:
                                        if (firstChar == '#')
                                            indexLetter = "#";
                                        else if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z')
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        else if (firstChar >= 1 && firstChar <= '0') {
                                            // In stroke mode, the title character becomes the
                                            // index letter. It is cleared when the displayed text
                                            // does not start with an ideograph in the range, and
                                            // the null is turned into '#' further down.
                                            indexLetter = new String(new char[]{(char) firstChar});
                                            if (iSortField == 1) {
                                                if (StringUtil.isValid(card.mDisplayCompany)) {
                                                    firstChar = card.mDisplayCompany.charAt(0);
                                                    if (firstChar < 0x4e00 || firstChar > 0x9fa5) { //judge is Chinese character, only support 20902 Chinese characters
                                                        indexLetter = null;
                                                    }
                                                }
                                            } else {
                                                if (StringUtil.isValid(card.mDisplayName)) {
                                                    firstChar = card.mDisplayName.charAt(0);
                                                    if (firstChar < 0x4e00 || firstChar > 0x9fa5) { //judge is Chinese character, only support 20902 Chinese characters
                                                        indexLetter = null;
                                                    }
                                                }
                                            }
                                        } else
                                            indexLetter = "#";
                                        break;
                                    case LANG_SWEDEN:
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z') {
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        } else {
                                            // Swedish puts Å, Ä and Ö in their own groups after A
                                            // to Z, instead of under '#'.
                                            if (CHAR_TO_UPPERCASE == 'Å' || CHAR_TO_UPPERCASE == 'Ä' || CHAR_TO_UPPERCASE == 'Ö') {
                                                indexLetter = CHAR_TO_UPPERCASE + "";
                                            } else {
                                                indexLetter = "#";
                                            }
                                        }
                                        break;
                                    default: {
                                        if (CHAR_TO_UPPERCASE >= 'A' && CHAR_TO_UPPERCASE <= 'Z')
                                            indexLetter = CHAR_TO_UPPERCASE + "";
                                        else
                                            indexLetter = "#";
                                    }
                                    break;
                                }
                            }
                            // Catches a null or empty letter from the stroke branch, or a letter
                            // never set, so that every indexed card ends up with a non-empty
                            // mLetter.
                            if (!StringUtil.isNotEmpty(indexLetter)) {
                                indexLetter = "#";
                            }
                            card.mLetter = indexLetter;
                        }
                        cardlist.add(card);
                    }
                    c.close();
                }
            }
        }
        // Sorting first by the language comparator and then by spelling within each letter gives
        // the final list order. The grouping pass below assumes the first sort has already brought
        // cards with the same mLetter together.
        if (bSort) {
            AppPreferenceManager.getInstance();
            // The sort field is read again here because the earlier read only happens when mSQL is
            // non-null.
            int iSortField = AppPreferenceManager.getSortField(context);
            if (iSortField == 0
                    || iSortField == 1) {
                int iSortLang = CardModelManager.getSortLangFromIndexMode(context);
                //Sort by linguistic
                switch (iSortLang) {
                    case LANG_HANGUL: //KOREAN
                        Collections.sort(cardlist, new KoreanComparator());
                        break;
                    case LANG_HIRAGANA:
                        Collections.sort(cardlist, new HiraganaComparator());
                        break;
                    case LANG_ZHUYIN:
                        Collections.sort(cardlist, new ZhuyinComparator());
                        break;
                    case LANG_PINYIN:
                        Collections.sort(cardlist, new PinyinComparator());
                        break;
                    case LANG_STROKE:
                        Collections.sort(cardlist, new StrokeComparator());
                        break;
                    case LANG_THAI:
                        Collections.sort(cardlist, new ThaiComparator());
                        break;
                    case LANG_SWEDEN:
                        Collections.sort(cardlist, new SwedenComparator());
                        break;
                    default:
                        Collections.sort(cardlist, new EnglishComparator());
                        break;
                }

                // This walks the sorted list, finds runs of cards whose mLetter matches without
                // regard to case, and sorts each run in place through subList by name or company.
                // The run starting at nStartIndex ends just before the first card with a different
                // letter.
                String sortKey = null;
                int nStartIndex = 0;
                for (int i = 0; i < cardlist.size(); i++) {
                    //Sort the same letters by spelling.
                    CardModel obj = cardlist.get(i);
                    if (sortKey == null) {
                        sortKey = obj.mLetter;
                        nStartIndex = i;
                        continue;
                    } else if (!sortKey.equalsIgnoreCase(obj.mLetter) || (i == cardlist.size() - 1)) {
                        int nEndIndex;
                        // At the last element, the end index depends on whether that element
                        // matches the current run. If it differs, the run ends before it and the
                        // element stays where it is as a run of one. If it matches, the end is
                        // size, so the last element is sorted with its run.
                        if ((!sortKey.equalsIgnoreCase(obj.mLetter)) && (i == cardlist.size() - 1)) {
                            nEndIndex = (i == (cardlist.size() - 1)) ? (cardlist.size() - 1) : i;
                        } else {
                            nEndIndex = (i == (cardlist.size() - 1)) ? cardlist.size() : i;
                        }

                        //Spelling Sorting
                        if (iSortField == 0) {
                            // Sorting a subList reorders the underlying cardlist. The list must
                            // not change size while this loop runs.
                            Collections.sort(cardlist.subList(nStartIndex, nEndIndex), new NameComparator());
                        } else if (iSortField == 1) {
                            Collections.sort(cardlist.subList(nStartIndex, nEndIndex), new CompanyComparator());
                        }
                        // The next run starts at the card whose letter differed from the previous
                        // run.
                        sortKey = obj.mLetter;
                        nStartIndex = i;
                    }
                }
            }
        }
        return cardlist;
    }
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
        // name keeps that text. An empty list 9 writes an empty value there.
        String rawText = card.mNormalizedFields.get(9).size() > 0 ? card.mNormalizedFields.get(9).get(0).mValue : "";
        for (CardFieldModel nameField : card.mNormalizedFields.get(0))
        {
            nameField.mData[8] = rawText;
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

	/**
	 * Returns false only when the database is missing or an insert fails; an existing group counts
	 * as success.
	 */
	public static boolean insertCard(CardModel card, ArrayList<GroupModel> groups) {
		boolean isOK = true;

		if (null != mSQL) {
			// Groups the card already has are read first, so a group in both lists gets no second
			// WCCard row.
			ArrayList<GroupModel> existingGroups = queryGroupsOfCard(card.mID);
			ContentValues cv = new ContentValues();
			cv.put("CardID", card.mID);
			cv.put("DisplayName", card.mDisplayName);
			cv.put("FirstName", card.mFirstName);
			cv.put("LastName", card.mLastName);
			cv.put("DisplayCompany", card.mDisplayCompany);
			cv.put("DisplayAddress", card.mDisplayAddress);
			cv.put("DisplayGPS", card.mDisplayGPS);
			cv.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
			cv.put("LastNameSectionTitle", card.mLastNameSectionTitle);
			cv.put("CompanySectionTitle", card.mCompanySectionTitle);
			cv.put("CreateTime", card.mCreatedTime);
			cv.put("ModifiedTime", card.mModifiedTime);
			cv.put("RecognizedTime", card.mRecognizedTime);
			cv.put("FrontRecogLang", card.mFrontRecognizedLang);
			cv.put("RearRecogLang", card.mRearRecognizedLang);
			cv.put("LastAction", card.mLastAction);
			cv.put("LastActionTime", card.mLastActionTime);
			cv.put("DisplayJobTitle", card.mDisplayJobTitle);
			cv.put("RawContactID", card.mRawContactID);
			cv.put("Reserved1", card.mReserved1);
			cv.put("Reserved2", card.mReserved2);

			// WCCard holds one row per card and group pair, so the same card columns are written
			// once per new group with only GroupID changed. An empty group list writes nothing and
			// still returns true.
			for (GroupModel group : groups) {
				boolean isExist = false;

				for (GroupModel existingGroup : existingGroups) {
					if (group.mID == existingGroup.mID) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					cv.put("GroupID", group.mID);
					// A single failed insert makes the result false, but later groups are still
					// tried.
					isOK = (mSQL.insert("WCCard", null, cv) >= 0) && isOK;
				}
			}
		} else {
			isOK = false;
		}

		return isOK;
	}

	public static boolean deleteCard(String cardID) {
		boolean isOK = false;

		if (null != mSQL) {
			// The result is true if either WCCard or Favorites had a row for the card. The batch
			// table deletes do not affect the result.
			isOK = (mSQL.delete("WCCard", "CardID=?", new String[] { String.valueOf(cardID) }) > 0);
			isOK = (mSQL.delete("Favorites", "CardID=?", new String[] { String.valueOf(cardID) }) > 0) || isOK;
			mSQL.delete("WCCardField_Batch", "CardID=?", new String[] { String.valueOf(cardID) });
			mSQL.delete("WCCard_Batch", "CardID=?", new String[] { String.valueOf(cardID) });
		}

		return isOK;
	}

	/**
	 * Each WCCard row for the card gives one GroupModel. A group with no WCGroup row still
	 * appears, with only its ID set.
	 */
	public static ArrayList<GroupModel> queryGroupsOfCard(String cardID) {
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();

		// Unlike the other methods, this one does not check mSQL before querying.
		Cursor c = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?", new String[] { String.valueOf(cardID) });
		if (null != c) {
			while (c.moveToNext()) {
				GroupModel group = new GroupModel();

				group.mID = c.getInt(c.getColumnIndex("GroupID"));

				// Query for group name
				Cursor gc = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + group.mID + "'", null);

				if (gc != null) {
					if (gc.moveToFirst()) {
						group.mName = gc.getString(gc.getColumnIndex("GroupName"));
						group.mNameExt = gc.getString(gc.getColumnIndex("GroupNameExt"));
					}
					gc.close();
				}

				groups.add(group);
			}

			c.close();
		}

		return groups;
	}

	public static void deleteGroupOfCardByGroupID(int groupID) {
		if (null == mSQL) {
			return;
		}

		ArrayList<String> CardIDs = new ArrayList<String>();

		Cursor c = mSQL.rawQuery("SELECT * FROM " + "WCCard" + " WHERE " + "GroupID="
				+ groupID, null);

		if (null != c) {
			while (c.moveToNext()) {
				CardIDs.add(c.getString(c.getColumnIndex("CardID")));
			}

			c.close();
		}

		for (String CardID : CardIDs) {
			Cursor cc = mSQL.rawQuery("SELECT * FROM " + "WCCard" + " WHERE " + "CardID=?",
					new String[] { String.valueOf(CardID) });

			if (cc != null) {
				int groupCount = 0;
				boolean hasMoreThanOneGroup = false;

				while (cc.moveToNext()) {
					int gID = getIntByColumnName(cc, "GroupID");

					// Groups 2 and 3 are not counted
					if (gID != 2 && gID != 3) {
						groupCount++;
					}

					if (groupCount > 1) {
						hasMoreThanOneGroup = true;
						break;
					}
				}

				// A card whose only counted group is this one has that row re-pointed to group 100
				// instead of being deleted, so it keeps a WCCard row. Example: rows for groups 2,
				// 5 give a count of 1 and the row for 5 becomes 100.
				if (groupCount == 1) {						// Move cards with only one group to group 100.
					ContentValues cv = new ContentValues();
					cv.put("GroupID", 100);

					mSQL.update("WCCard", cv, "CardID=? AND " + "GroupID=" + groupID,
							new String[] { String.valueOf(CardID) });
				} else if (hasMoreThanOneGroup) {			// Remove this card's rows of this group.
					// When the card still has another counted group, the rows for this group are
					// deleted rather than moved, so the card stays reachable through its other
					// groups.
					mSQL.delete("WCCard", "CardID=? AND GroupID='" + groupID + "'",
							new String[] { String.valueOf(CardID) });
				}

				cc.close();
			}
		}
	}

	public static boolean deleteGroupOfCard(String cardID, int groupID) {
		boolean isOK = false;

		if (null != mSQL) {
			isOK = (mSQL.delete("WCCard", "CardID=? AND GroupID='" + groupID + "'",
					new String[] { String.valueOf(cardID) }) > 0);

			// Favorites is kept apart from group 2, so leaving that group also clears the
			// Favorites row. The result is true if either delete removed something.
			if (groupID == 2) {		// Remove from Favorites record when deleting from group 2
				isOK = (mSQL.delete("Favorites", "CardID=?", new String[] { String.valueOf(cardID) }) > 0) || isOK;
			}
		}

		return isOK;
	}

	public static boolean updateGroupsOfCard(CardModel card, ArrayList<GroupModel> groups) {
		boolean isOK = true;

		if (null != mSQL) {
			// All of the card's group rows are removed before re-inserting, so the card ends with
			// exactly the given groups. With an empty list the card has no WCCard rows left.
			isOK = (mSQL.delete("WCCard", "CardID=?", new String[] { String.valueOf(card.mID) }) > 0);
			for (GroupModel group : groups) {
				if (!insertCard(card, group.mID)) {
					isOK = false;
				}
			}
		} else {
			isOK = false;
		}

		return isOK;
	}

	/**
	 * Reads one WCCardField row at the cursor's current position and does not move the cursor.
	 * FieldValue and Data1 to Data13 are passed through StringUtil.filterNull, but the sync
	 * columns are left as read.
	 */
	private static CardFieldModel queryField(Cursor fc) {
		CardFieldModel field = new CardFieldModel();

		field.mCardID = fc.getString(fc.getColumnIndex("CardID"));
		field.mID = fc.getInt(fc.getColumnIndex("FieldID"));
		field.mSource = fc.getInt(fc.getColumnIndex("FieldSource"));
		field.mType = fc.getInt(fc.getColumnIndex("FieldType"));
		field.mSubtype = fc.getInt(fc.getColumnIndex("FieldSubtype"));
		field.mOrder = fc.getInt(fc.getColumnIndex("FieldOrder"));
		field.mIsMain = (0 < fc.getInt(fc.getColumnIndex("MainField")));
		field.mValue = fc.getString(fc.getColumnIndex("FieldValue"));
		field.mData[0] = fc.getString(fc.getColumnIndex("Data1"));
		field.mData[1] = fc.getString(fc.getColumnIndex("Data2"));
		field.mData[2] = fc.getString(fc.getColumnIndex("Data3"));
		field.mData[3] = fc.getString(fc.getColumnIndex("Data4"));
		field.mData[4] = fc.getString(fc.getColumnIndex("Data5"));
		field.mData[5] = fc.getString(fc.getColumnIndex("Data6"));
		field.mData[6] = fc.getString(fc.getColumnIndex("Data7"));
		field.mData[7] = fc.getString(fc.getColumnIndex("Data8"));
		field.mData[8] = fc.getString(fc.getColumnIndex("Data9"));
		field.mData[9] = fc.getString(fc.getColumnIndex("Data10"));
		field.mData[10] = fc.getString(fc.getColumnIndex("Data11"));
		field.mData[11] = fc.getString(fc.getColumnIndex("Data12"));
		field.mData[12] = fc.getString(fc.getColumnIndex("Data13"));
		field.mValueType = fc.getInt(fc.getColumnIndex("ValueType"));
		field.mSyncData[0] = fc.getString(fc.getColumnIndex("data_sync1"));
		field.mSyncData[1] = fc.getString(fc.getColumnIndex("data_sync2"));
		field.mSyncData[2] = fc.getString(fc.getColumnIndex("data_sync3"));
		field.mSyncData[3] = fc.getString(fc.getColumnIndex("data_sync4"));

		field.mValue = StringUtil.filterNull(field.mValue);

		// 13 matches the Data1 to Data13 columns read above.
		for (int i = 0; i < 13; i++) {
			field.mData[i] = StringUtil.filterNull(field.mData[i]);
		}

		return field;
	}

	/**
	 * Returns the first usable type 6 value, or "" when none is found. Only Priority 2 is handled;
	 * any other value returns "".
	 */
	public static String queryActionFieldValuesByPriority(
			Context context, String CardID, int Priority, int... Subtypes) {
		String resultActionValue = "";

		if (null != mSQL) {
			Cursor fc = mSQL.rawQuery("SELECT * FROM " + "WCCardField" + " WHERE " + "CardID=? AND "
					+ "FieldType='6'", new String[] { String.valueOf(CardID) });

			if (fc != null) {
				ArrayList<CardFieldModel> CardFields = new ArrayList<CardFieldModel>();

				while (fc.moveToNext()) {
					CardFields.add(queryField(fc));
				}
				fc.close();

				// Get action field value by priority
				if (Priority == 2) {
					if (null != Subtypes && Subtypes.length > 0) {
						// Subtypes are tried in the order given, so the caller's order sets the
						// priority. The first subtype with a usable value wins.
						for (int subtype : Subtypes) {
							if (!StringUtil.isValid(resultActionValue)) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype && StringUtil.isValid(field.mValue)) {
										if (field.mSubtype != 608 &&
												field.mSubtype != 607 &&
												field.mSubtype != 606 &&
												!ActionManager.hasPhoneExtension(field.mValue)) {
											// Skip subtypes 606 to 608 and values with an extension
											resultActionValue = field.mValue;
											break;
										}
									}
								}
							}
						}
					} else {
						// With no subtypes given, the first usable value in table order is taken.
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(field.mValue)) {
								if (field.mSubtype != 608 &&
										field.mSubtype != 607 &&
										field.mSubtype != 606 &&
										!ActionManager.hasPhoneExtension(field.mValue)) {
									resultActionValue = field.mValue;
									break;
								}
							}
						}
					}
				}
			}
		}

		return resultActionValue;
	}

	/**
	 * Joins the card's values of the given FieldType with newlines. Unhandled types return "".
	 */
	public static String queryFieldValuesByPriorityToString(
			Context context, String CardID, boolean withPrefix, int Type, int... Subtypes) {
		String resultValues = "";

		if (null != mSQL) {
			Cursor fc = mSQL.rawQuery("SELECT * FROM " + "WCCardField" + " WHERE " + "CardID=? AND "
					+ "FieldType='" + Type + "'", new String[] { String.valueOf(CardID) });

			if (fc != null) {
				ArrayList<CardFieldModel> CardFields = new ArrayList<CardFieldModel>();

				while (fc.moveToNext()) {
					CardFields.add(queryField(fc));
				}
				fc.close();

				switch (Type) {
					case 1:
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(resultValues)) {
								resultValues += ("\n");
							}

							resultValues += CardModelManager.getCombinedFullName(
									context,
									field.mData[1],
									field.mData[2],
									field.mData[3]);
						}
						break;

					case 2: {
						ArrayList<CardFieldModel> type4Fields = new ArrayList<CardFieldModel>();
						Cursor fc4 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='4'",
								new String[] { String.valueOf(CardID) });

						if (fc4 != null) {
							while (fc4.moveToNext()) {
								type4Fields.add(queryField(fc4));
							}
							fc4.close();
						}

						ArrayList<CardFieldModel> type5Fields = new ArrayList<CardFieldModel>();
						Cursor fc5 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='5'",
								new String[] { String.valueOf(CardID) });

						if (fc5 != null) {
							while (fc5.moveToNext()) {
								type5Fields.add(queryField(fc5));
							}
							fc5.close();
						}

						// Join the values of types 2, 4 and 5 row by row
						int count = Math.min(CardFields.size(), Math.min(type4Fields.size(), type5Fields.size()));

						for (int i = 0; i < count; i++) {
							for (CardFieldModel field : new CardFieldModel[] {
									CardFields.get(i), type4Fields.get(i), type5Fields.get(i) }) {
								if (StringUtil.isValid(field.mValue)) {
									if (StringUtil.isValid(resultValues)) {
										resultValues += ("\n");
									}
									resultValues += field.mValue;
								}
							}
						}
						break;
					}

					case 3:
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(resultValues)) {
								resultValues += ("\n");
							}

							String country = field.mData[4];
							String countryCode = field.mData[5];

							// The country name is filled in from its code only when the name is
							// empty. Rear-side fields use the rear recognition language and others
							// the front one. The language stays -1 when it is not set.
							if (!StringUtil.isValid(country) && StringUtil.isValid(countryCode)) {
								CardModel card = querySimpleCard(context, CardID);
								int language = -1;

								if (field.mSource == 2) {
									if (StringUtil.isValid(card.mRearRecognizedLang)) {
										// Integer.valueOf throws NumberFormatException if the
										// stored language is not numeric.
										language = Integer.valueOf(card.mRearRecognizedLang);
									}
								} else {
									if (StringUtil.isValid(card.mFrontRecognizedLang)) {
										language = Integer.valueOf(card.mFrontRecognizedLang);
									}
								}

								field.mData[4] =
										CardModelManager.getCountryNameByCode(
												context, countryCode, language);
							}

							resultValues += CardModelManager.getCombinedFullAddress(field.mData);
						}
						break;

					case 6:
						if (null == Subtypes) {
							for (CardFieldModel field : CardFields) {
								if (StringUtil.isValid(resultValues)) {
									// The prefix goes only after a newline, so the first value
									// never gets "T:" or "F:".
									resultValues += ("\n");

									if (withPrefix) {
										// Subtypes 601 and 602 get "T:", 607 and 608 get "F:"
										switch (field.mSubtype) {
											case 601:
											case 602:
												resultValues += "T:";
												break;
											case 607:
											case 608:
												resultValues += "F:";
												break;
										}
									}
								}

								resultValues += field.mValue;
							}
						} else {
							// Values are grouped by subtype in the order of Subtypes. A subtype
							// listed twice adds its values twice.
							for (int subtype : Subtypes) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype) {
										if (StringUtil.isValid(resultValues)) {
											resultValues += ("\n");

											if (withPrefix) {
												switch (field.mSubtype) {
													case 601:
													case 602:
														resultValues += "T:";
														break;
													case 607:
													case 608:
														resultValues += "F:";
														break;
												}
											}
										}

										resultValues += field.mValue;
									}
								}
							}
						}
						break;

					case 7:
					case 8:
					case 9:
						// An empty array is not null, so passing no subtypes through the varargs
						// gives "" here.
						if (null == Subtypes) {		// If subtype are null, query all records by Type
							for (CardFieldModel field : CardFields) {
								if (StringUtil.isValid(resultValues)) {
									resultValues += ("\n");
								}
								resultValues += field.mValue;
							}
						} else {
							for (int subtype : Subtypes) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype) {
										if (StringUtil.isValid(resultValues)) {
											resultValues += ("\n");
										}
										resultValues += field.mValue;
									}
								}
							}
						}
						break;

					default:
						break;
				}
			}
		}

		return resultValues;
	}

	public static boolean insertField(CardFieldModel field) {
		boolean isOK = false;

		if (null != mSQL) {
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("CardID", field.mCardID);
			cv.put("FieldID", field.mID);
			cv.put("FieldSource", field.mSource);
			cv.put("FieldType", field.mType);
			cv.put("FieldSubtype", field.mSubtype);
			cv.put("FieldOrder", field.mOrder);
			cv.put("MainField", field.mIsMain);
			cv.put("FieldValue", field.mValue);
			cv.put("Data1", field.mData[0]);
			cv.put("Data2", field.mData[1]);
			cv.put("Data3", field.mData[2]);
			cv.put("Data4", field.mData[3]);
			cv.put("Data5", field.mData[4]);
			cv.put("Data6", field.mData[5]);
			cv.put("Data7", field.mData[6]);
			cv.put("Data8", field.mData[7]);
			cv.put("Data9", field.mData[8]);
			cv.put("Data10", field.mData[9]);
			cv.put("Data11", field.mData[10]);
			cv.put("Data12", field.mData[11]);
			cv.put("Data13", field.mData[12]);
			cv.put("ValueType", field.mValueType);
			cv.put("data_sync1", field.mSyncData[0]);
			cv.put("data_sync2", field.mSyncData[1]);
			cv.put("data_sync3", field.mSyncData[2]);
			cv.put("data_sync4", field.mSyncData[3]);

			// Unlike insertCard, a row ID of 0 counts as failure here.
			isOK = (mSQL.insert("WCCardField", null, cv) > 0);
		}

		return isOK;
	}

	public static boolean deleteFields(String cardID, int nType) {
		boolean isOK = false;

		if (null != mSQL) {
			isOK = (mSQL.delete("WCCardField", "CardID=? AND FieldType='" + nType + "'",
					new String[] { String.valueOf(cardID) }) > 0);
		}

		return isOK;
	}

	public static boolean deleteHide2Fields(String cardID, int nType) {
		boolean isOK = false;

		if (null != mSQL) {
			// Only fields of the type whose Data1 holds the "[ppext2]" marker are removed; other
			// fields of that type stay.
			isOK = (mSQL.delete("WCCardField", "CardID=? AND FieldType='" + nType +
					"' AND Data1='[ppext2]'", new String[] { String.valueOf(cardID) }) > 0);
		}

		return isOK;
	}

	public static boolean updateFieldsOrder(Context context, String cardID, ArrayList<CardFieldModel> fields) {
		boolean isOK = false;

		// A null or empty list does nothing and returns false.
		if (null != mSQL && null != fields && fields.size() > 0) {
			isOK = true;

			// Update FieldOrder
			for (int i = 0; i < fields.size(); i++) {
				int fieldOrder = i;
				CardFieldModel field = fields.get(i);
				boolean isOK2, isOK3;

				// Update WCCardField table
				if (field.mType == 100) {
					ContentValues cv = new ContentValues();
					cv.put("MainField", i == 0);
					cv.put("FieldOrder", fieldOrder);

					String title = field.mData[10];
					// Quotes are doubled because the title is put straight into the SQL text.
					title = title.replace("'", "''");

					// Type 100 rows are matched by their Data11 title alone, not by card. Rows on
					// other cards with the same title are updated too.
					isOK3 = (mSQL.update("WCCardField", cv, "Data11='" + title + "'", null) > 0);

					if (!isOK3) {
						isOK = false;
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("MainField", i == 0);
					cv.put("FieldOrder", fieldOrder);

					isOK2 = (mSQL.update("WCCardField", cv, "FieldID='" + field.mID +
							"' AND CardID=?", new String[] { String.valueOf(field.mCardID) }) > 0);

					if (!isOK2) {
						isOK = false;
					}
				}
			}

			// Update WCCard table
			CardModel card;
			ContentValues cv;

			// Only the first field's type changes the card's display columns. The card's result
			// also depends on every field update above having succeeded.
			switch (fields.get(0).mType) {
				case 1:
					// A blank CardModel is filled from the new main name field, and only the name
					// columns are copied back.
					card = new CardModel();
					updateDisplayNameByNameField(context, card, fields.get(0), true);

					cv = new ContentValues();
					cv.put("DisplayName", card.mDisplayName);
					cv.put("FirstName", card.mFirstName);
					cv.put("LastName", card.mLastName);
					cv.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
					cv.put("LastNameSectionTitle", card.mLastNameSectionTitle);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;

				case 3:
					cv = new ContentValues();
					// A new main address resets DisplayGPS to 0 and stores Data6 in Reserved2.
					cv.put("DisplayAddress", CardModelManager.getMapSearchableAddress(fields.get(0).mData));
					cv.put("DisplayGPS", 0);
					cv.put("Reserved1", 0);
					cv.put("Reserved2", fields.get(0).mData[5]);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;

				case 100:
					card = new CardModel();
					updateDisplayCompanyByOrganizationField(context, card, fields.get(0));

					cv = new ContentValues();
					cv.put("DisplayCompany", card.mDisplayCompany);
					cv.put("DisplayJobTitle", card.mDisplayJobTitle);
					cv.put("CompanySectionTitle", card.mCompanySectionTitle);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;
			}
		}

		return isOK;
	}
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
	
	/**
	 * Walks a list of cards and groups those whose email keys match. Needs at least one card,
	 * since cards.get(0) throws on an empty list. Entries are removed from 'cards' as they are
	 * grouped, and each group added to 'duplicates' starts with the card it was compared against.
	 */
	private static void duplicateNameCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
		while (true) {
		    CardModel compCard = cards.get(0);
		    ArrayList<CardModel> templist = new ArrayList<CardModel>();
		    boolean removeDup = false;

		    for (int i = 1; i < cards.size(); i++) {
		       CardModel srcCard = cards.get(i);
		       boolean similar = false;
		
		       // Group 0 holds the email fields. A card with none of them never counts as similar
		       // here.
		       if (compCard.mNormalizedFields.get(0).size() > 0) {
		    	   String compmNormalizedEmail = "|";
		           for (CardFieldModel field:compCard.mNormalizedFields.get(0)) {
			           // The key takes mData[1] and mData[3], skips mData[2], and tags each part
			           // with its index. For example, mData[1]="a" and mData[3]="b.com" give
			           // "|1A3B.COM|". The case is folded so the match ignores case.
			           for (int count = 1; count <= 3; count++) {
			        	   if (StringUtil.isValid(field.mData[count]) && count != 2)
			        		   compmNormalizedEmail += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
			           }
			           compmNormalizedEmail += "|";
		           }
		
		           if (compmNormalizedEmail.length() > 1) {
		               // Every email key of srcCard must appear in compCard's keys. The first one
		               // that does not clears 'similar' and stops the check.
		               for (CardFieldModel field:srcCard.mNormalizedFields.get(0)) {
		            	   String similarity = "|";
		                   for (int count = 1; count <= 3; count++) {
		                	   if (StringUtil.isValid(field.mData[count]) && count != 2) 
		                		   similarity += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
		                   }
		                   similarity += "|";
		                   // The '|' delimiters on both sides make this match a whole key, not a
		                   // substring of one.
		                   if (similarity.length() > 1 && compmNormalizedEmail.contains(similarity)) {
		                       similar = true;
		                   } else {
		                	   similar = false;
		                	   break;
		                   }
		               }
		           }
		       }
		       if(similar){
		    	   // A card with the same ID as compCard is never added to its own group.
		    	   if (!srcCard.mID.equalsIgnoreCase(compCard.mID)) {
		               boolean exist = false;
		               for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		            	   CardModel card = templist.get(tmpIdx);
		                   if (card.mID.equalsIgnoreCase(srcCard.mID)) {
		                       exist = true;
		                       break;
		                   }
		               }
		
		               if (!exist) {
		                   templist.add(srcCard);
		               }
		
		               removeDup = true;
		           }
		       }else{ //The cards are quite different, skip the rest.
		    	   // The scan stops at the first non-matching card whose display name differs, so
		    	   // only cards right after compCard that share its display name are passed over.
		    	   // This depends on the order the caller gives 'cards'.
		    	   if(srcCard.mDisplayName.compareToIgnoreCase(compCard.mDisplayName) != 0){
		    		   break;
		    	   }
		       }            
		    }
		
		    if (removeDup) {
		        templist.add(0, compCard);
		        duplicates.add(templist);
		        // Remove them from list 'cards'.
		        for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		        	CardModel card = templist.get(tmpIdx);
		            cards.remove(card);
		        }
		        for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		        	CardModel notrmlizedCard = templist.get(tmpIdx);
		        	ArrayList<CardModel> removelist = new ArrayList<CardModel>();
		        	for(CardModel listCard:cards){
		        		if(notrmlizedCard.mID.compareToIgnoreCase(listCard.mID) == 0){
		        			removelist.add(listCard);
		        		}
		        	}
		        	cards.removeAll(removelist);
		        }
		    } else {
		        // Nothing matched, so the head card is dropped. Each round removes at least one
		        // entry, which keeps the loop finite.
		        cards.remove(0);
		    }
		    
		    // A single card left over cannot form a group.
		    if(cards.size() <= 1){
		    	break;
		    }

		}
		
	}
	
	/**
	 * Groups cards that pass the email check and then match on cell phone, phone or name. Group 0
	 * is email, 1 is phone, 2 is cell phone and 3 is name. It needs a non-empty list and consumes
	 * 'cards' the same way duplicateNameCards does.
	 */
	private static void duplicateCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
         while (true) {
             CardModel compCard = cards.get(0);
             ArrayList<CardModel> templist = new ArrayList<CardModel>();
             boolean removeDup = false;

             for (int i = 1; i < cards.size(); i++) {
            	 CardModel srcCard = cards.get(i);
                 boolean bEmail = false; //true means email are the same.
                 boolean bCellphone = false;
                 boolean bPhone = false; 
                 boolean bName = false; 
                 // compare email
                 if (compCard.mNormalizedFields.get(0).size() > 0) {
                	 String compmNormalizedEmail = "|";
                     for(int idx = 0; idx < compCard.mNormalizedFields.get(0).size(); idx ++) {
                    	 CardFieldModel field = compCard.mNormalizedFields.get(0).get(idx);
                         for (int count = 1; count <= 3; count++) {
                      	   if (StringUtil.isValid(field.mData[count]) && count != 2)
                      		   compmNormalizedEmail += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
                         }
                         compmNormalizedEmail += "|";
                     }
     
                     if (compmNormalizedEmail.length() > 1) {
                    	 boolean similar = false;
                    	 for(int idx = 0; idx < srcCard.mNormalizedFields.get(0).size(); idx ++) {
                    		 CardFieldModel field = srcCard.mNormalizedFields.get(0).get(idx);
                             String similarity = "|";
                             for (int count = 1; count <= 3; count++) {
                          	   if (StringUtil.isValid(field.mData[count]) && count != 2) 
                          		   similarity += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
                             }
                             similarity += "|";
                             if (similarity.length() > 1 && compmNormalizedEmail.contains(similarity))
                                 similar = true;
                             else {
                            	 similar = false;
                            	 break;
                             }
                         }
                         bEmail = similar;
                     }
                 } else 
                     bEmail = (srcCard.mNormalizedFields.get(0).size() == 0); 
   
                 if (bEmail) {
                	 // cleared once the cards are matched or told apart
                	 boolean bCompare = true;
                	 // This applies only when neither card has a cell phone or a phone. If the
                	 // names match here, bCompare is cleared and the later checks are skipped.
                	 if(compCard.mNormalizedFields.get(2).size() == 0 && compCard.mNormalizedFields.get(1).size() == 0 && srcCard.mNormalizedFields.get(2).size() == 0 && srcCard.mNormalizedFields.get(1).size() == 0 ){ //compare name if no cell phone number and no phone number for both cards.
		            	 String m1NormalizedName = "",m2NormalizedName = "";
		            	 for(CardFieldModel field:compCard.mNormalizedFields.get(3)){
		            		 m1NormalizedName = field.mData[1];
		            		 if(m1NormalizedName != null && m1NormalizedName.length() > 0){
		            			 m1NormalizedName += StringUtil.filterNull(m1NormalizedName).toUpperCase();
		            		 }
		            	 } 
		            	 for(CardFieldModel field:srcCard.mNormalizedFields.get(3)){
		            		m2NormalizedName = field.mData[1];
		            		 if(m2NormalizedName != null && m2NormalizedName.length() > 0){
		            			 m2NormalizedName += StringUtil.filterNull(m2NormalizedName).toUpperCase();
		            		 }
		            	 }
		            	 if(m1NormalizedName == m2NormalizedName || ( m1NormalizedName != null && m1NormalizedName.length() == 0 && m2NormalizedName != null && m2NormalizedName.length() == 0 )){
		            		 bName = true;
		            		 bCompare = false;
		            	 }
                	 }
                	 // compare cell phone number
                	 if(bCompare && compCard.mNormalizedFields.get(2).size() > 0){
                		 String m1NormalizedCellPhoneNumber = "|";
		            	 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(2).size(); m1Idx ++){
		            		 CardFieldModel field1 = compCard.mNormalizedFields.get(2).get(m1Idx);
		            		 m1NormalizedCellPhoneNumber += StringUtil.filterNull(field1.mValue).toUpperCase() + "|";
		            	 }
		            	 // With the delimiters, a blank value yields "||", which is 2 characters,
		            	 // so a length above 2 means at least one value is non-blank.
		            	 if(m1NormalizedCellPhoneNumber.length() > 2){
		            		 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(2).size(); m2Idx ++ ){
		            			 String m2NormalizedCellPhoneNumber = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(2).get(m2Idx).mValue).toUpperCase() + "|";
		            			 // For example, "|0912|" matches inside "|0800|0912|" only as a
		            			 // whole number between delimiters.
		            			 if(m2NormalizedCellPhoneNumber.length() > 2 && m1NormalizedCellPhoneNumber.contains(m2NormalizedCellPhoneNumber))  {
		            				 bCellphone = true;
		            				 bCompare = false;
		            				 break;
		            			 }
		            		 }
		            		 // cell phone numbers exist but none of them matches
		            		 if(srcCard.mNormalizedFields.get(2).size() > 0 && !bCellphone){
		            			 bCompare = false;
		            		 }
		            	 }
                	 }
                	 
                	 if(bCompare){
                		 // compare phone number
                		 if(compCard.mNormalizedFields.get(1).size() > 0 && !bCellphone){
                			 String m1NormalizedPhone = "|";
                			 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(1).size(); m1Idx ++){
                				 CardFieldModel field1 = compCard.mNormalizedFields.get(1).get(m1Idx);
                				 m1NormalizedPhone += StringUtil.filterNull(field1.mValue).toUpperCase() + "|";
                			 }
                			 if(m1NormalizedPhone.length() > 2){
                				 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(1).size(); m2Idx ++ ){
                					 String m2NormalizedPhone = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(1).get(m2Idx).mValue).toUpperCase() + "|";
                					 if(m2NormalizedPhone.length() > 2 && m1NormalizedPhone.contains(m2NormalizedPhone))  {
                						 bPhone = true;
                						 break;
                					 }
                				 }
                			 }
                		 }
                		 
                		 // compare name
                		 if(compCard.mNormalizedFields.get(3).size() > 0 && !bPhone && !bCellphone){
                			 String m1NormalizedName = "|";
                			 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(3).size(); m1Idx ++){
                				 CardFieldModel field = compCard.mNormalizedFields.get(3).get(m1Idx);
                				 m1NormalizedName += StringUtil.filterNull(field.mData[1]).toUpperCase() + "|";
                			 }
                			 if(m1NormalizedName.length() > 2){
                				 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(3).size(); m2Idx ++){
                					 String m2NormalizedName = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(3).get(m2Idx).mData[1]).toUpperCase() + "|";
                					 if(m2NormalizedName.length() > 2 && m1NormalizedName.contains(m2NormalizedName)) {
                						 bName = true;
                						 break;
                					 }
                				 }
                			 }
                		 }
                	 }
                	 
                    // Any one of these matches is enough to group srcCard with compCard.
                    if(bCellphone || bName || bPhone) {
	                    if(!srcCard.mID.equalsIgnoreCase(compCard.mID)) {
	                        boolean exist = false;
	                        for(int idx = 0; idx < templist.size(); idx ++) {
	                        	CardModel tmpCard = templist.get(idx);
	                            if (tmpCard.mID.equalsIgnoreCase(srcCard.mID)) {
	                                exist = true;
	                                break;
	                            }
	                        }
	
	                        if (!exist) {
	                            templist.add(srcCard);
	                        }
	                        removeDup = true;
	                    }
                    }
                } else{ //The cards are quite different, skip the rest.
                	// As in duplicateNameCards, this early stop depends on cards with the same
                	// display name sitting right after compCard.
                	if(srcCard.mDisplayName.compareToIgnoreCase(compCard.mDisplayName) != 0){
	                	 break;
                	}
                }
             }

             if (removeDup) {
                 templist.add(0, compCard);
                 duplicates.add(templist);
                 // Remove them from list 'cards'.
                 for(int idx = 0; idx < templist.size(); idx ++) {
                 	CardModel card = templist.get(idx);
                     cards.remove(card);
                 }
                 for(int idx = 0; idx < templist.size(); idx ++) {
                	 CardModel notrmlizedCard = templist.get(idx);
                 	ArrayList<CardModel> removelist = new ArrayList<CardModel>();
                 	for(CardModel listCard:cards){
                 		if(notrmlizedCard.mID.compareToIgnoreCase(listCard.mID) == 0){
                 			removelist.add(listCard);
                 		}
                 	}
                 	cards.removeAll(removelist);
                 }
             } else {
                 cards.remove(0);
             }
             
             if(cards.size() <= 1){
             	break;
             }

         }
         
	}
	
	/**
	 * Groups cards whose sorted field strings are equal, ignoring case. Lists with fewer than two
	 * cards are left untouched.
	 */
	private static void duplicateOtherCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
		if(cards.size() > 1){			
	    	//pre-sort by field
	    	for(CardModel card:cards){
	    		// Each card's mFieldString is overwritten here, and the comparator below relies on
	    		// it.
	    		card.mFieldString = sortFieldString(card);
	    	}
	    	// Empty or null field strings sort to the end, and the comparator turns a null
	    	// mFieldString into "" as it goes. Because of that, the null branch of the loop below
	    	// only sees cards that were never compared.
	    	Collections.sort(cards, new Comparator<CardModel>(){
	    		public int compare(CardModel c1, CardModel c2){
	    			if(c1 == c2) return 0;
	    	        if(c1 == null && c2 != null) {
	    	        	if(c2.mFieldString != null && c2.mFieldString.length() != 0)
	    	        		return 1;
	    	        	else
	    	        		return 0;
	    	        }
	    	        if(c2 == null && c1 != null) {
	    	        	if(c1.mFieldString != null && c1.mFieldString.length() != 0)
	    	        		return -1;
	    	        	else
	    	        		return 0;
	    	        }
	    			if(c1 != null && (c1.mFieldString == null || c1.mFieldString.length() == 0)) {
	    				c1.mFieldString = "";
	    				if(c2 != null && (c2.mFieldString == null || c2.mFieldString.length() == 0)){
	    					c2.mFieldString = "";
		        			return 0;
	    				}
	        			else
	        				return 1;
	    			}
	    			
	    			if(c2 != null && (c2.mFieldString == null || c2.mFieldString.length() == 0)) {
	    				c2.mFieldString = "";
	        			return -1;
	    			}
	    			
	    			return c1.mFieldString.compareToIgnoreCase(c2.mFieldString);
	    			       	
	    		}
	    	});
	    	
	    	// Every pass removes compCard, either by itself or as part of its group, so the loop
	    	// always ends with 'cards' empty.
	    	while(cards.size() > 0){
				boolean removeDup = false;
				ArrayList<CardModel> templist = new ArrayList<CardModel>();
				CardModel compCard = cards.get(0);
				if(compCard != null && compCard.mFieldString != null){
					//Card Fields: Compare with All Other Cards, Add to templist
					for (int count = 1; count < cards.size(); count++){
						CardModel tempCard = cards.get(count);
						
						//check if all fields are dup
						if(tempCard != null && tempCard.mFieldString != null
								&& compCard.mFieldString.equalsIgnoreCase(tempCard.mFieldString)){
							templist.add(tempCard);
							removeDup=true;
						}
					}
				}else{
					for (int count = 1; count < cards.size(); count++){
						CardModel tempCard = cards.get(count);
						// This compares references, so only cards whose mFieldString is also null
						// are grouped with a null compCard.
						if(tempCard != null && tempCard.mFieldString == compCard.mFieldString){
							templist.add(tempCard);
							removeDup=true;
						}
					}
				}
				//Start Process Duplicate List
				if (removeDup){
					templist.add(0, compCard);
					duplicates.add(templist);
					for(int idx = 0; idx < templist.size(); idx ++) {
						CardModel card = templist.get(idx);
						// Remove from this method parameter 'cards'.
						cards.remove(card);
					}
				}
				else{
					cards.remove(compCard);
				}
	    	}
		}
	}
    
	/**
	 * This method is used for sorting card fields
	 * 
	 **/
	public static String sortFieldString(CardModel card){
		String result = "";
		if(card!=null){
			ArrayList<String> sortList = new ArrayList<String>();
			for(CardFieldModel cfm:card.mNormalizedFields.get(3)){
				// For name fields (group 3), only mData[2], mData[4] and mData[6] count, each
				// prefixed with the field type. Empty parts are skipped.
				String mStr1 = cfm.mType + cfm.mData[2];
				if(cfm.mData[2]!=null && cfm.mData[2].length()>0){
					sortList.add(mStr1);
				}
				mStr1 = cfm.mType + cfm.mData[4];
				if(cfm.mData[4]!=null && cfm.mData[4].length()>0){
					sortList.add(mStr1);
				}
				mStr1 = cfm.mType + cfm.mData[6];
				if(cfm.mData[6]!=null && cfm.mData[6].length()>0){
					sortList.add(mStr1);					
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(4)){
				// Groups 4 to 8 key on type, subtype and value. Groups 9 to 11 key on type and
				// value only. An entry is added only when mValue is non-empty.
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(5)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(6)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(7)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(8)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(9)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(10)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(11)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			if(sortList.size()>0){
				// The entries are sorted case-sensitively so that two cards holding the same
				// fields in a different order give the same string. For example, entries "Bx" and
				// "Ay" join as "AyBx" on both cards.
				Collections.sort(sortList,new Comparator<String>(){
					public int compare(String lhs, String rhs){
						return lhs.compareTo(rhs);
					}
				});
				Iterator<String> iterator = sortList.iterator();
				while(iterator.hasNext()){
					result += iterator.next();
				}
			}
		}
		return result;
	}	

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

	/**
	 * Returns the cards of cardList, in cardList's order, that have any field value or Data1 to
	 * Data9 column containing either the search text or its pinyin form. An empty or null search
	 * gives an empty list without touching the database.
	 */
	public static ArrayList<CardModel> querySearchedCardList(String search,String searchPinyin,LinkedList<CardModel> cardList){
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			query += " WHERE (FieldValue LIKE ? OR FieldValue LIKE ?";
			query += " OR Data1 LIKE ? OR Data1 LIKE ?";
			query += " OR Data2 LIKE ? OR Data2 LIKE ?";
			query += " OR Data3 LIKE ? OR Data3 LIKE ?";
			query += " OR Data4 LIKE ? OR Data4 LIKE ?";
			query += " OR Data5 LIKE ? OR Data5 LIKE ?";
			query += " OR Data6 LIKE ? OR Data6 LIKE ?";
			query += " OR Data7 LIKE ? OR Data7 LIKE ?";
			query += " OR Data8 LIKE ? OR Data8 LIKE ?";
			query += " OR Data9 LIKE ? OR Data9 LIKE ?)";
			// The twenty arguments must match the twenty placeholders in order: each column is
			// tested first against the search text, then against the pinyin text.
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}
			// Filtering the caller's list keeps only cards it already holds, so a matching row
			// whose card is not in cardList is dropped.
			for(CardModel cardModel:cardList){
				if(cardIDs.contains(cardModel.mID)){
					result.add(cardModel);
				}
			}

		}
		return result;

	}
	
	/**
	 * Same two-text search as above, but rows of FieldType 101 are never matched, and the cards
	 * are loaded from the database in the order their IDs came back rather than taken from a
	 * caller's list.
	 */
	public static ArrayList<CardModel> querySearchedCardList(Context context,String search,String searchPinyin) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			// This condition sits outside the parenthesised OR group, so it applies to every LIKE
			// test.
			query += " WHERE FieldType!=101";
			query += " AND (FieldValue LIKE ? OR FieldValue LIKE ?";
			query += " OR Data1 LIKE ? OR Data1 LIKE ?";
			query += " OR Data2 LIKE ? OR Data2 LIKE ?";
			query += " OR Data3 LIKE ? OR Data3 LIKE ?";
			query += " OR Data4 LIKE ? OR Data4 LIKE ?";
			query += " OR Data5 LIKE ? OR Data5 LIKE ?";
			query += " OR Data6 LIKE ? OR Data6 LIKE ?";
			query += " OR Data7 LIKE ? OR Data7 LIKE ?";
			query += " OR Data8 LIKE ? OR Data8 LIKE ?";
			query += " OR Data9 LIKE ? OR Data9 LIKE ?)";
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}
			for (String cardID : cardIDs) {
				CardModel temp = querySimpleCard(context, cardID);
				// IDs for which no simple card can be built are skipped rather than added as null.
				if (temp != null) result.add(temp);
			}
		}
		return result;
	}
	
	/**
	 * Single-text variant. The WHERE clause is only a chain of ORs, so it needs no grouping
	 * parentheses.
	 */
	public static ArrayList<CardModel> querySearchedCardList(String search, LinkedList<CardModel> cardList) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			query += " WHERE FieldValue LIKE ?";
			query += " OR Data1 LIKE ?";
			query += " OR Data2 LIKE ?";
			query += " OR Data3 LIKE ?";
			query += " OR Data4 LIKE ?";
			query += " OR Data5 LIKE ?";
			query += " OR Data6 LIKE ?";
			query += " OR Data7 LIKE ?";
			query += " OR Data8 LIKE ?";
			query += " OR Data9 LIKE ?";
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}

			for(CardModel cardModel:cardList){
				if(cardIDs.contains(cardModel.mID)){
					result.add(cardModel);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Rewrites stored times and section titles for every card in WCCard, reading the table in
	 * pages of 10000 rows. For example, 25000 cards are read at offsets 0, 10000 and 20000.
	 */
	public static void upgradeSimpleCards(Context context) {
		if (mSQL != null){
			long count;
			count = DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(*) FROM WCCard", null);
			int startPos = 0;
			int limit = 10000;
			// Kept across pages so that a card returned on more than one page is updated only
			// once.
			ArrayList<String> cardIDs = new ArrayList<String>();
			while (count > 0 && startPos < count) {
				String query = "SELECT DISTINCT CardID,FirstName,LastName,DisplayCompany";
				query +=  ",FirstNameSectionTitle";
				query +=  ",LastNameSectionTitle";
				query +=  ",CompanySectionTitle";
				query +=  ",CreateTime";
				query +=  ",ModifiedTime";
				query += ",DisplayJobTitle";
				query += " FROM WCCard LIMIT "+startPos+", "+limit;
				Cursor cursor = mSQL.rawQuery(query, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String cardID = getStringByColumnName(cursor, "CardID");
						if (!cardIDs.contains(cardID)) {
							cardIDs.add(cardID);
							String firstName = "";
							String lastName = "";
							String company = "";
							String firstNameSection = "";
							String lastNameSection = "";
							String companySection = "";
							CardModel cardModel = queryCompletedCard(context, cardID);
							ContentValues values = new ContentValues();
							// A card with no creation time takes its modification time, so that
							// CreateTime is still written below.
							if (cardModel.mCreatedTime == null || cardModel.mCreatedTime.length() == 0) {
								cardModel.mCreatedTime = cardModel.mModifiedTime;
							}
							if (cardModel.mCreatedTime != null && cardModel.mCreatedTime.length() > 0) {
								try {
									// Reparses the text as local time and writes it back in the
									// same pattern as UTC. If parsing fails, the old value is kept
									// and still stored.
									cardModel.mCreatedTime = DateTimeUtil.changeDateFormat(cardModel.mCreatedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("CreateTime", cardModel.mCreatedTime);
							}
							if (cardModel.mModifiedTime != null && cardModel.mModifiedTime.length() > 0) {
								try {
									cardModel.mModifiedTime = DateTimeUtil.changeDateFormat(cardModel.mModifiedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("ModifiedTime", cardModel.mModifiedTime);
							}

							if (cardModel.mRecognizedTime != null && cardModel.mRecognizedTime.length() > 0) {
								try {
									cardModel.mRecognizedTime = DateTimeUtil.changeDateFormat(cardModel.mRecognizedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("RecognizedTime", cardModel.mRecognizedTime);
							}
						
							// Section titles are rebuilt only when a name or company is present
							// and its stored title is shorter than 6 characters. Once any one
							// qualifies, all present names get new titles.
							if(StringUtil.isValid(cardModel.mFirstName) && cardModel.mFirstNameSectionTitle != null && cardModel.mFirstNameSectionTitle.length() < 6
									||	StringUtil.isValid(cardModel.mLastName) && cardModel.mLastNameSectionTitle != null && cardModel.mLastNameSectionTitle.length() < 6
									||	StringUtil.isValid(cardModel.mDisplayCompany) && cardModel.mCompanySectionTitle != null && cardModel.mCompanySectionTitle.length() < 6
							){
								if (StringUtil.isValid(cardModel.mFirstName)) {
									firstName = cardModel.mFirstName;
									firstNameSection = CardModelManager.getPhoneticSection(context, firstName.toCharArray(), '\uffff');
									values.put("FirstNameSectionTitle", StringUtil.filterNull(firstNameSection));
								}
								if (StringUtil.isValid(cardModel.mLastName)) {
									lastName = cardModel.mLastName;
									lastNameSection = CardModelManager.getPhoneticSection(context, lastName.toCharArray(), '\uffff');
									values.put("LastNameSectionTitle", StringUtil.filterNull(lastNameSection));
								}
								if (StringUtil.isValid(cardModel.mDisplayCompany)){
									// The company is trimmed before its phonetic section is taken,
									// so the title follows the trimmed text.
									company = CardModelManager.getTrimCompany(cardModel.mDisplayCompany);
									companySection = CardModelManager.getPhoneticSection(context, company.toCharArray(), '\uffff');
									values.put("CompanySectionTitle", StringUtil.filterNull(companySection));
								}	
							}
												
							// field type 3 holds the job title, its text is in mData[6]
							if(cardModel.mNormalizedFields.get(3).size()>0){
								values.put("DisplayJobTitle", StringUtil.filterNull(cardModel.mNormalizedFields.get(3).get(0).mData[6]));
							}
							
							// Skips the write when nothing changed, because an update with empty
							// values would fail.
							if (values.size() > 0) mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
						}
					}
					cursor.close();
				}
				// The loop stops once the offset reaches the row count taken before the loop.
				startPos += limit;
			}
		}
	}
	
	/**
	 * Writes the display address of a card from its FieldType 3 rows and returns a model holding
	 * only the written values. The row marked main is preferred, then the first row. With no such
	 * row, the address is cleared.
	 */
	public static CardModel updateDisplayAddressByAddressField(String cardID) {
		CardModel cardModel = new CardModel();
		if (mSQL != null) {
			String query = "SELECT * FROM WCCardField WHERE CardID=? AND FieldType='3'";
			Cursor cursor = mSQL.rawQuery(query, new String[] { String.valueOf(cardID) });
			if (cursor != null) {
				CardFieldModel mainField = null;
				CardFieldModel firstField = null;
				if(cursor.moveToFirst()){
					firstField = queryField(cursor);
					// If the first row is not main, the search goes on from the second row. The
					// first row is kept as the fallback.
					if(firstField!=null && firstField.mIsMain){
						mainField = firstField;
					}else{
						while(cursor.moveToNext()){
							if(cursor.getInt(cursor.getColumnIndex("MainField"))>0){
								mainField = queryField(cursor);
								break;
							}
						}
					}
				}
				cursor.close();

				ContentValues values = new ContentValues();
				if(mainField!=null){
					cardModel.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(mainField.mData));
					cardModel.mDisplayGPS = String.valueOf(0);
					cardModel.mReserved1 = String.valueOf(0);
					cardModel.mReserved2 = String.valueOf(0); 
					// Reserved2 gets the country code only when both the address and the code are
					// valid, and stays "0" otherwise.
					String countryCode = mainField.mData[5];
					if(StringUtil.isValid(cardModel.mDisplayAddress) && StringUtil.isValid(countryCode)){
						cardModel.mReserved2 = countryCode;
					}
					values.put("DisplayAddress", cardModel.mDisplayAddress);
					values.put("DisplayGPS", cardModel.mDisplayGPS);
					values.put("Reserved1", cardModel.mReserved1);
					values.put("Reserved2", cardModel.mReserved2);
					mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
				}else{
					// With no main row, the first row supplies the address under the same rules.
					if(firstField!=null){
						cardModel.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(firstField.mData));
						cardModel.mDisplayGPS = String.valueOf(0);
						cardModel.mReserved1 = String.valueOf(0);
					cardModel.mReserved2 = String.valueOf(0); 
					String countryCode = firstField.mData[5];
					if(StringUtil.isValid(cardModel.mDisplayAddress) && StringUtil.isValid(countryCode)){
						cardModel.mReserved2 = countryCode;
					}
						values.put("DisplayAddress", cardModel.mDisplayAddress);
						values.put("DisplayGPS", cardModel.mDisplayGPS);
						values.put("Reserved1", cardModel.mReserved1);
						values.put("Reserved2", cardModel.mReserved2);
						mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
					}else{
						// No address rows at all, so the stored address is reset to empty and the
						// other three columns to "0".
						cardModel.mDisplayAddress = "";
						cardModel.mDisplayGPS = String.valueOf(0);
						cardModel.mReserved1 = String.valueOf(0);
						cardModel.mReserved2 = String.valueOf(0); 
						values.put("DisplayAddress", cardModel.mDisplayAddress);
						values.put("DisplayGPS", cardModel.mDisplayGPS);
						values.put("Reserved1", cardModel.mReserved1);
						values.put("Reserved2", cardModel.mReserved2);
						mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
					}
				}
			}
		}
		return cardModel;
	}
	
	/**
	 * CreateTime is matched as a substring, so a partial date such as a year-month prefix matches
	 * every card whose time contains it.
	 */
	public static ArrayList<CardModel> querySimpleCardByCreateTime(
			Context context, String date) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT DISTINCT CardID FROM WCCard";
    		query += " WHERE CreateTime LIKE ?";
    		
    		Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+date+"%" });
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				result.add(querySimpleCard(context, getStringByColumnName(cursor, "CardID")));
    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Field rows of the given type whose value contains date, excluding subtype 1003. fieldType is
	 * put into the SQL text as a number, while date is bound as a parameter.
	 */
	public static ArrayList<CardFieldModel> queryFieldByDate(Context context, int fieldType, String date) {
		ArrayList<CardFieldModel> result = new ArrayList<CardFieldModel>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCardField";
    		query += " WHERE FieldType="+fieldType;
    		query += " AND FieldSubtype<>1003";
    		query += " AND FieldValue LIKE ?";
    		
    		Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+date+"%" });
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				result.add(queryField(cursor));
    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Collects the card IDs of FieldType 102 rows whose first data value equals "[ppext2]",
	 * ignoring case. A card appears once for each matching row.
	 */
	public static ArrayList<String> queryFieldByExt2(Context context) {
		ArrayList<String> result = new ArrayList<String>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCardField";
    		query += " WHERE FieldType=102";
    		
    		Cursor cursor = mSQL.rawQuery(query, null);
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				if(queryField(cursor).mData[0].compareToIgnoreCase("[ppext2]")==0)
        				result.add(queryField(cursor).mCardID);

    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Counts by loading every WCCard row into a cursor. Returns 0 when the database cannot be
	 * opened.
	 */
	public static int queryCardCount(Context context) {

        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCard";
    		
    		Cursor cursor = mSQL.rawQuery(query, null);
    		if (cursor != null){
    			int count = cursor.getCount();
    			cursor.close();
    			return count;
    		}
        }
        return 0;
	}
	
    /**
     * True only when at least one sync row already holds this raw contact ID.
     */
    public static boolean checkRawIdExist(String rawId, Context context) {
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
            String query = "SELECT * FROM GoogleContactSync WHERE ContactsRawId=?";
            Cursor cursor = mSQL.rawQuery(query, new String[] { String.valueOf(rawId) });
            if (cursor != null){
            	if (cursor.getCount() > 0) {
            		Log.v("devtest", "find same id:"+rawId);
            		cursor.close();
            		return true;
            	}
    	    	cursor.close();
            }
        }
		return false;
    }
    
    public static void updateRawId(int rawId,String cardID, Context context) {
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
        	ContentValues values = new ContentValues();
            // The ID is stored as text, matching how checkRawIdExist binds it.
            values.put("ContactsRawId", String.valueOf(rawId));
            // Only updates existing sync rows for the card. If the card has no row, nothing is
            // inserted.
            mSQL.update("GoogleContactSync", values, "CardID=?", new String[] { String.valueOf(cardID) });
        }
	}

    public static ArrayList<CardModel> querySimpleCardListBySearch(final Context context,
                                                                   final ArrayList<Integer> selectedGroups,
                                                                   boolean bAToSort) {
        ArrayList<CardModel> alCardModel = new ArrayList<CardModel>();
        ArrayList<CardModel> alDistinctCardModel = new ArrayList<CardModel>();

        if (mSQL != null) {
            int westernNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int easternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
            int sortType = AppPreferenceManager.getSortField(context);

            String sCountQuery = "SELECT COUNT(DISTINCT CardID) FROM WCCard";
            String sGroupID = "";
            if (selectedGroups == null) {
                // All groups: no group filter
            } else if (selectedGroups.size() == 1) {
                sCountQuery += " WHERE ";
                sGroupID += "GroupID=" + selectedGroups.get(0);
            } else {
                sCountQuery += " WHERE (";
                boolean bFirst = true;
                for (Integer iGroupID : selectedGroups) {
                    if (bFirst == false) {
                        sGroupID += " OR ";
                    }
                    sGroupID += "GroupID=" + iGroupID;
                    bFirst = false;
                }
                sGroupID += ")";
            }
            sCountQuery += sGroupID;
            sCountQuery += getSimpleCardOrderSQLCommandLine(context);

            long lTotalCardCount = DatabaseUtils.longForQuery(mSQL, sCountQuery, null);

            int nCount = CardModelManager.getSortLangFromIndexMode(context);
            // Load the cards in pages of 10000 rows
            for (int i = 0; lTotalCardCount > 0; i += 10000) {
                if (i >= lTotalCardCount) break;
                String sQuery = "SELECT DISTINCT CardID, FirstName, LastName, DisplayCompany, DisplayAddress, DisplayGPS, DisplayJobTitle, Reserved1, Reserved2"
                        + ", FirstNameSectionTitle"
                        + ", LastNameSectionTitle"
                        + ", CompanySectionTitle"
                        + ", CreateTime"
                        + ", ModifiedTime"
                        + " FROM WCCard";
                String sQueryGroupID = "";
                if (selectedGroups == null) {
                    // All groups: no group filter
                } else if (selectedGroups.size() == 1) {
                    sQuery += " WHERE ";
                    sQueryGroupID += "GroupID='" + selectedGroups.get(0) + "'";
                } else {
                    sQuery += " WHERE (";
                    boolean bFirst = true;
                    for (Integer iGroupID : selectedGroups) {
                        if (bFirst == false) {
                            sQueryGroupID += " OR ";
                        }
                        sQueryGroupID += "GroupID=" + iGroupID;
                        bFirst = false;
                    }
                    sQueryGroupID += ")";
                }
                sQuery += sQueryGroupID;
                sQuery += getSimpleCardOrderSQLCommandLine(context);
                sQuery += " LIMIT " + i + ", " + 10000;

                Cursor c = mSQL.rawQuery(sQuery, null);

                if (c != null) {
                    String letter;
                    while (c.moveToNext()) {
                        CardModel cardModel = new CardModel();
                        cardModel.mID = c.getString(c.getColumnIndex("CardID"));
                        cardModel.mFirstName = c.getString(c.getColumnIndex("FirstName"));
                        cardModel.mLastName = c.getString(c.getColumnIndex("LastName"));
                        cardModel.mDisplayName = CardModelManager.getCombinedFullName(context, cardModel.mFirstName, "", cardModel.mLastName);
                        cardModel.mDisplayCompany = c.getString(c.getColumnIndex("DisplayCompany"));
                        cardModel.mDisplayAddress = c.getString(c.getColumnIndex("DisplayAddress"));
                        cardModel.mDisplayGPS = c.getString(c.getColumnIndex("DisplayGPS"));
                        cardModel.mDisplayJobTitle = c.getString(c.getColumnIndex("DisplayJobTitle"));
                        cardModel.mReserved1 = c.getString(c.getColumnIndex("Reserved1"));
                        cardModel.mReserved2 = c.getString(c.getColumnIndex("Reserved2"));
                        cardModel.mFirstNameSectionTitle = c.getString(c.getColumnIndex("FirstNameSectionTitle"));
                        cardModel.mLastNameSectionTitle = c.getString(c.getColumnIndex("LastNameSectionTitle"));
                        cardModel.mCompanySectionTitle = c.getString(c.getColumnIndex("CompanySectionTitle"));
                        cardModel.mCreatedTime = c.getString(c.getColumnIndex("CreateTime"));
                        cardModel.mModifiedTime = c.getString(c.getColumnIndex("ModifiedTime"));

                        if (sortType == 0 || sortType == 1) {

                            // Section title the index letter is taken from
                            String strSectionTitle = "";
                            // Preferred section title, depending on the name order
                            String strSectionLetterTitle = "";
                            switch (sortType) {
                                case 0:
                                    if (CardModelManager.isCJKString(cardModel.mDisplayName)) {
                                        switch (easternNameOrder) {
                                            case 0:
                                                strSectionLetterTitle = cardModel.mFirstNameSectionTitle;
                                                strSectionTitle = cardModel.mLastNameSectionTitle;
                                                break;
                                            case 1:
                                                strSectionLetterTitle = cardModel.mLastNameSectionTitle;
                                                strSectionTitle = cardModel.mFirstNameSectionTitle;
                                                break;
                                        }
                                    } else {
                                        switch (westernNameOrder) {
                                            case 0:
                                                strSectionLetterTitle = cardModel.mFirstNameSectionTitle;
                                                strSectionTitle = cardModel.mLastNameSectionTitle;
                                                break;
                                            case 1:
                                                strSectionLetterTitle = cardModel.mLastNameSectionTitle;
                                                strSectionTitle = cardModel.mFirstNameSectionTitle;
                                                break;
                                        }
                                    }

                                    // Use the preferred title unless its character for this language is empty (0xFFFF)
                                    if (strSectionLetterTitle != null &&
                                            strSectionLetterTitle.length() > nCount) {
                                        if (strSectionLetterTitle.charAt(nCount) != 0xFFFF) {
                                            strSectionTitle = strSectionLetterTitle;
                                        }
                                    } else if (strSectionTitle == null || strSectionTitle.length() <= nCount) {
                                        strSectionTitle = strSectionLetterTitle;
                                    }
                                    break;
                                case 1:
                                    strSectionTitle = cardModel.mCompanySectionTitle;
                                    break;
                            }

                            letter = null;
                            if (strSectionTitle != null && strSectionTitle.length() > 0) {
                                char cFirstCharacter = strSectionTitle.charAt(nCount);
                                char cUpperFirstCharacter = strSectionTitle.toUpperCase().charAt(nCount);
                                switch (nCount) {
                                    case 1: /* Korean*/
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else if (cFirstCharacter >= '\u3131' && cFirstCharacter <= '\u314E') {
                                            letter = cFirstCharacter + "";
                                        } else if (cFirstCharacter >= '가' && cFirstCharacter <= '힯') {
                                            char voice = JNISDK_PHONETIC.KSFindVoice(cFirstCharacter, 0);
                                            if (voice != 0xFFFF) {
                                                letter = voice + "";
                                            }
                                        }
                                        break;
                                    case 2: /* Japanese*/
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else if (cFirstCharacter >= 'あ' && cFirstCharacter <= 'ん') {
                                            letter = cFirstCharacter + "";
                                        }
                                        break;
                                    case 3: /* Chinese Traditional */
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else if (cFirstCharacter >= 'ㄅ' && cFirstCharacter <= 'ㄩ') {
                                            letter = cFirstCharacter + "";
                                        }
                                        break;
                                    case 4: /* Chinese Simplified*/
                                        letter = "#";
                                        if (sortType == 1) {
                                            if (StringUtil.isValid(cardModel.mDisplayCompany)) {
                                                char cCompanyFirstChar = cardModel.mDisplayCompany.charAt(0);
                                                if (cCompanyFirstChar >= 0x4e00 && cCompanyFirstChar <= 0x9fa5) {
                                                    letter = cFirstCharacter + "";
                                                }
                                            }
                                        } else {
                                            if (StringUtil.isValid(cardModel.mDisplayName)) {
                                                char cNameFirstChar = cardModel.mDisplayName.charAt(0);
                                                if (cNameFirstChar >= 0x4e00 && cNameFirstChar <= 0x9fa5) {
                                                    letter = cFirstCharacter + "";
                                                }
                                            }
                                        }
                                        break;
                                    case 5: /* Stroke order*/
                                        if (cFirstCharacter == '#') {
                                            letter = "#";
                                        } else if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else if (cFirstCharacter >= '\u0001' && cFirstCharacter <= '0') {
                                            char[] chars = new char[1];
                                            chars[0] = cFirstCharacter;
                                            letter = new String(chars);

                                            if (sortType == 1) {
                                                if (StringUtil.isValid(cardModel.mDisplayCompany)) {
                                                    char cCompanyFirstChar = cardModel.mDisplayCompany.charAt(0);
                                                    if (!(cCompanyFirstChar >= 0x4e00 && cCompanyFirstChar <= 0x9fa5)) {
                                                        letter = null;
                                                    }
                                                }
                                            } else {
                                                if (StringUtil.isValid(cardModel.mDisplayName)) {
                                                    char cNameFirstChar = cardModel.mDisplayName.charAt(0);
                                                    if (!(cNameFirstChar >= 0x4e00 && cNameFirstChar <= 0x9fa5)) {
                                                        letter = null;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case 6: /* Thai*/
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else {
                                            letter = cFirstCharacter + "";
                                        }
                                        break;
                                    case 7: /* Swedish*/
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        } else if (cUpperFirstCharacter == 'Å' || cUpperFirstCharacter == 'Ä' || cUpperFirstCharacter == 'Ö') {
                                            letter = cUpperFirstCharacter + "";
                                        }
                                        break;
                                    default: /* English Mode*/
                                        if (cUpperFirstCharacter >= 'A' && cUpperFirstCharacter <= 'Z') {
                                            letter = cUpperFirstCharacter + "";
                                        }
                                        break;
                                }
                            }

                            if (!StringUtil.isNotEmpty(letter)) {
                                letter = "#";
                            }

                            cardModel.mLetter = letter;
                        }

                        alCardModel.add(cardModel);
                    }
                    c.close();
                }
            }
        }

        Log.d("ZenveTia", "querySimpleCardList aToSort = " + bAToSort);
        // Sort
        if (bAToSort) {
            AppPreferenceManager pm = AppPreferenceManager.getInstance();
            int sortType = pm.getSortField(context);
            switch (sortType) {
                case 0:
                case 1:
                    switch (CardModelManager.getSortLangFromIndexMode(context)) {
                        case 1: /* Korean*/
                            Collections.sort(alCardModel, new KoreanComparator());
                            break;
                        case 2: /* Japanese*/
                            Collections.sort(alCardModel, new HiraganaComparator());
                            break;
                        case 3: /* Chinese Traditional */
                            Collections.sort(alCardModel, new ZhuyinComparator());
                            break;
                        case 4: /* Chinese Simplified*/
                            Collections.sort(alCardModel, new PinyinComparator());
                            break;
                        case 5: /* Stroke order*/
                            Collections.sort(alCardModel, new StrokeComparator());
                            break;
                        case 6: /* Thai*/
                            Collections.sort(alCardModel, new ThaiComparator());
                            break;
                        case 7: /* Swedish*/
                            Collections.sort(alCardModel, new SwedenComparator());
                            break;
                        default: /* English Mode*/
                            Collections.sort(alCardModel, new EnglishComparator());
                            break;
                    }

                    Log.d("ZenveTia", "querySimpleCardList sortType = " + sortType);
                    // Sort each run of cards sharing the same index letter
                    String prevLetter = null;
                    int iPrevIndex = 0;
                    boolean bNextStep = false;
                    for (int i = 0; i < alCardModel.size(); ++i) {
                        CardModel m = alCardModel.get(i);
                        if (prevLetter == null) {
                            prevLetter = m.mLetter;
                            iPrevIndex = i;
                            continue;
                        }
                        int iEndIndex = i;
                        if (!prevLetter.equalsIgnoreCase(m.mLetter) && i != alCardModel.size() - 1) {
                            bNextStep = true;
                        } else if (!prevLetter.equalsIgnoreCase(m.mLetter) && i == alCardModel.size() - 1) {
                            bNextStep = true;
                            if (i == alCardModel.size() - 1) {
                                iEndIndex = alCardModel.size() - 1;
                            }
                        } else if (i == alCardModel.size() - 1) {
                            bNextStep = true;
                            if (i == alCardModel.size() - 1) {
                                iEndIndex = alCardModel.size();
                            }
                        }
                        if (bNextStep) {
                            bNextStep = false;
                            if (sortType == 0) {
                                Collections.sort(alCardModel.subList(iPrevIndex, iEndIndex), new NameComparator());
                            } else if (sortType == 1) {
                                Collections.sort(alCardModel.subList(iPrevIndex, iEndIndex), new CompanyComparator());
                            }

                            prevLetter = m.mLetter;
                            iPrevIndex = i;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        alDistinctCardModel.addAll(alCardModel);

        return alDistinctCardModel;
    }

    public static ArrayList<String> queryAdvanceSearchedCardList(String strWhereCommand, String[] strWhereCommandValues) {
        String queryCardField = "SELECT DISTINCT CardID FROM WCCardField" + strWhereCommand;
        ArrayList<String> alCardModel = new ArrayList<String>();

        if (mSQL == null) {
            return alCardModel;
        }

        if (strWhereCommand == null || strWhereCommand.length() <= 0) {
            return alCardModel;
        }

        Cursor c = mSQL.rawQuery(queryCardField, strWhereCommandValues);
        if (c != null) {
            ArrayList<String> alCardID = new ArrayList<String>();
            while (c.moveToNext()) {
                String sCardID = c.getString(c.getColumnIndex("CardID"));
                alCardID.add(sCardID);
            }
            c.close();
            alCardModel.addAll(alCardID);
        }

        return alCardModel;
    }

    public static ArrayList<String> queryAdvanceSearchedCardListByDate(String strWhereCommand) {
        String queryCardField = "SELECT DISTINCT CardID FROM WCCard" + strWhereCommand;
        ArrayList<String> alCardModel = new ArrayList<String>();

        if (mSQL == null) {
            return alCardModel;
        }

        if (strWhereCommand == null || strWhereCommand.length() <= 0) {
            return alCardModel;
        }

        Cursor c = mSQL.rawQuery(queryCardField, null);
        if (c != null) {
            ArrayList<String> alCardID = new ArrayList<String>();
            while (c.moveToNext()) {
                String sCardID = c.getString(c.getColumnIndex("CardID"));
                alCardID.add(sCardID);
            }
            c.close();
            alCardModel.addAll(alCardID);
        }

        return alCardModel;
    }

    public static boolean isUpdateCardSection() {
        boolean bUpdate = false;
        if (mSQL == null) {
            return bUpdate;
        }

        String queryCardField = "SELECT DISTINCT FirstNameSectionTitle, LastNameSectionTitle, CompanySectionTitle FROM WCCard";
        Cursor c = mSQL.rawQuery(queryCardField, null);
        if (c != null) {
            if (c.getCount() > 0) {
                // A title of length 6 needs an update; a title of length 8 ends the scan without one
                while (c.moveToNext()) {
                    String strFNSectionTitle = getStringByColumnName(c, "FirstNameSectionTitle");
                    if (StringUtil.isValid(strFNSectionTitle)) {
                        if (strFNSectionTitle.length() == 6) {
                            bUpdate = true;
                            break;
                        }
                        if (strFNSectionTitle.length() == 8) {
                            break;
                        }
                    }

                    String strLNSectionTitle = getStringByColumnName(c, "LastNameSectionTitle");
                    if (StringUtil.isValid(strLNSectionTitle)) {
                        if (strLNSectionTitle.length() == 6) {
                            bUpdate = true;
                            break;
                        }
                        if (strLNSectionTitle.length() == 8) {
                            break;
                        }
                    }

                    String strCSectionTitle = getStringByColumnName(c, "CompanySectionTitle");
                    if (StringUtil.isValid(strCSectionTitle)) {
                        if (strCSectionTitle.length() == 6) {
                            bUpdate = true;
                            break;
                        }
                        if (strCSectionTitle.length() == 8) {
                            break;
                        }
                    }
                }
            }
            c.close();
        }

        return bUpdate;
    }

    public static void updateCardSection(Context context) {
        if (mSQL == null) {
            return;
        }

        String queryCardField = "SELECT DISTINCT CardID, FirstName, LastName, DisplayCompany FROM WCCard";
        Cursor c = mSQL.rawQuery(queryCardField, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String strCardID = getStringByColumnName(c, "CardID");
                    if (StringUtil.isValid(strCardID)) {
                        boolean bUpdate = false;
                        ContentValues cvCard = new ContentValues();
                        cvCard.put("CardID", strCardID);

                        String strFName = getStringByColumnName(c, "FirstName");
                        if (StringUtil.isValid(strFName)) {
                            cvCard.put("FirstNameSectionTitle", CardModelManager.getPhoneticSection(context, strFName.toCharArray(), (char) 0xFFFF));
                            bUpdate = true;
                        }

                        String strLName = getStringByColumnName(c, "LastName");
                        if (StringUtil.isValid(strLName)) {
                            cvCard.put("LastNameSectionTitle", CardModelManager.getPhoneticSection(context, strLName.toCharArray(), (char) 0xFFFF));
                            bUpdate = true;
                        }

                        String strCompany = getStringByColumnName(c, "DisplayCompany");
                        if (StringUtil.isValid(strCompany)) {
                            cvCard.put("CompanySectionTitle", CardModelManager.getPhoneticSection(context, CardModelManager.getTrimCompany(strCompany).toCharArray(), (char) 0xFFFF));
                            bUpdate = true;
                        }

                        if (bUpdate) {
                            mSQL.update("WCCard", cvCard, "CardID=?", new String[]{strCardID});
                        }
                    }
                }
            }
            c.close();
        }
    }

}
