package com.zenvetia.bcr.worldcard.managers.database;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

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
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.Collections;
import java.util.LinkedList;

public class Card extends DatabaseBase {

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

}
