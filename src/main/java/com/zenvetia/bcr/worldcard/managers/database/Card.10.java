package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.ArrayList;
import java.util.Collections;

public class Card extends DatabaseBase {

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
