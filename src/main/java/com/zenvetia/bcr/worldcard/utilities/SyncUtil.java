/*
 * Converts contact records between a remote contacts model (ContactInfo, SyncEntry) and the local
 * card model (CardModel, CardFieldModel), and supplies the decisions a sync pass needs around that
 * conversion. doSyncStatus compares a local SyncEntry with its remote counterpart by ETag and
 * modified time, then writes the resulting status and action back into the local entry.
 * convertToCardModel and convertToContactInfo map fields in opposite directions using the same
 * fixed slots of mNormalizedFields, and both use a list of group SyncEntry objects to translate
 * between remote group IDs and local group IDs. Custom-field labels gain a [udN] suffix on the way
 * out that getCustomFieldLabel strips on the way back. The remaining helpers download a URL to a
 * file, pull album, photo and Drive IDs out of image links into a ContactInfo, and build or read
 * the '*'-separated hidden-field string with its &TAG, &PPID and language entries.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.util.Log;

import com.google.api.services.contact.ContactAddressInfo;
import com.google.api.services.contact.ContactCustom;
import com.google.api.services.contact.ContactDateTimeInfo;
import com.google.api.services.contact.ContactEmailInfo;
import com.google.api.services.contact.ContactHideField;
import com.google.api.services.contact.ContactImInfo;
import com.google.api.services.contact.ContactInfo;
import com.google.api.services.contact.ContactNameInfo;
import com.google.api.services.contact.ContactOrganizationInfo;
import com.google.api.services.contact.ContactPhoneInfo;
import com.google.api.services.contact.ContactUrlInfo;
import com.google.api.services.model.SyncEntry;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.gdata.data.DateTime;
import com.google.gdata.util.ServiceException;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Declares no fields, so the public methods share no state with each other; each one works only on
 * its arguments and on the manager classes it calls.
 */
public class SyncUtil {

    /**
     * Decides from the remote entry how the local syncEntry should be synced and writes the result
     * into syncEntry.mStatus and syncEntry.mAction; entry is only read. The ETag is checked first,
     * and modified times are compared only when ETags cannot settle the case. Example: local
     * status 0, local ETag "x", remote ETag "y", local time earlier than remote. This falls to the
     * final else branch, where the helper returns 2, so the status becomes 2 and the action
     * becomes 1, or 3 if the remote action is 3.
     */
    public static void doSyncStatus(SyncEntry syncEntry, SyncEntry entry) {

        int nStatus = 0;

        // A local entry that is not in status 1 and has no ETag is set to status 2 right away,
        // before any ETag comparison takes place.
        if (syncEntry.mStatus != 1 && (syncEntry.mETag == null || syncEntry.mETag.length() == 0)) {
            syncEntry.mStatus = 2;
        } else if (syncEntry.mStatus != 1 && syncEntry.mETag.compareTo(entry.mETag) == 0) {
            syncEntry.mStatus = 0;
        } else if (syncEntry.mStatus == 1) {
            // A missing local modified time forces status 2. A missing remote time leaves status
            // 1, because there is nothing to compare against.
            if (syncEntry.mModifiedTime == null || syncEntry.mModifiedTime.length() == 0) {
                syncEntry.mStatus = 2;
            } else if (entry.mModifiedTime == null || entry.mModifiedTime.length() == 0) {
                syncEntry.mStatus = 1;
            } else {

                // Both times are converted to longs so the helper can order them; the status
                // changes only when the helper returns a non-zero value.
                long lLocal = DateTimeUtil.convertDateToLong(syncEntry.mModifiedTime);
                long lRemote = DateTimeUtil.convertDateToLong(entry.mModifiedTime);
                nStatus = doSyncStatus(lLocal, lRemote);
                if (nStatus != 0) {
                    syncEntry.mStatus = nStatus;
                }
            }
        } else {
            // This branch is reached when the status is not 1 and the ETags differ. Here the
            // modified times decide, and a result of 0 keeps whatever status the entry already
            // had.
            long lLocal = DateTimeUtil.convertDateToLong(syncEntry.mModifiedTime);
            long lRemote = DateTimeUtil.convertDateToLong(entry.mModifiedTime);
            nStatus = doSyncStatus(lLocal, lRemote);
            if (nStatus != 0) {
                syncEntry.mStatus = nStatus;
            }
        }
        // Derives the action from the status just settled. Status 2 copies action 3 from the
        // remote entry and otherwise uses 1. Status 1 becomes action 1 unless the local action is
        // already 3. Any other status leaves mAction untouched.
        if (syncEntry.mStatus == 2) {
            if (entry.mAction != 3) {
                syncEntry.mAction = 1;
            } else {
                syncEntry.mAction = 3;
            }
        } else if (syncEntry.mStatus == 1 && syncEntry.mAction != 3) {
            syncEntry.mAction = 1;
        }
    }

    /**
     * Returns 2 only when both times are non-zero and the local time is strictly earlier than the
     * remote one; every other case returns 0. A zero time is treated as unknown and never counts
     * as older, so callers keep their existing status.
     */
    private static int doSyncStatus(long lLocal, long lRemote) {

        int result = 0;
        if (lLocal != 0 && lRemote != 0) {
            if (lLocal < lRemote) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Returns true when the end time is at least ten whole days after the start time.
     */
    public static boolean isCalculateMaxDays(String strStart, String strEnd) {

        boolean bResult = false;
        long nStartTime = DateTimeUtil.convertDateToLong(strStart);
        long nEndTime = DateTimeUtil.convertDateToLong(strEnd);

        // Divides by 86,400,000, which treats the difference as milliseconds, and integer division
        // drops partial days. Example: 9.9 days gives 9, so the result is false, while exactly
        // 864,000,000 gives 10, so the result is true. An end time before the start time yields a
        // negative count, which is always false.
        long nDays = (nEndTime - nStartTime) / (1000 * 60 * 60 * 24);
        if (nDays >= 10) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Builds a new CardModel from a remote ContactInfo. It first sets the header values (ID,
     * recognition languages, times, display name and company, section titles, groups), then
     * appends one CardFieldModel per remote value into the fixed slots of mNormalizedFields. These
     * are the same slots that convertToContactInfo reads back: 0 names, 1 phones, 2 emails, 3
     * organizations, 4 addresses, 5 URLs, 6 IM, 7 birthday, 8 dates, 9 nickname, 10 company SN, 11
     * note, 12 custom, 15 hidden. The entrys list holds group SyncEntry objects and may be null,
     * in which case no groups are attached.
     */
    public static CardModel convertToCardModel(Context obj, ContactInfo conInfo, ArrayList<SyncEntry> entrys) {
        CardModel cardModel = new CardModel();

        // Keeps the card ID carried by the contact so a round trip maps back to the same card.
        // Only when that ID is absent or empty is a fresh 10-character ID generated. Every field
        // created below copies this ID into mCardID, so the ID must be settled first.
        if (conInfo.getCardID() != null && conInfo.getCardID().length() > 0) {
            cardModel.mID = conInfo.getCardID();
        } else {
            cardModel.mID = CardModelManager.createUniqueID(10);
        }

        // getRecogLang is called with true for the front side and false for the rear side, and
        // each result is stored as its decimal string form.
        cardModel.mFrontRecognizedLang = String.valueOf(conInfo.getRecogLang(true));
        cardModel.mRearRecognizedLang = String.valueOf(conInfo.getRecogLang(false));

        if (conInfo.getCreateTime() != null) {
            cardModel.mCreatedTime = conInfo.getCreateTime().toString();
        }
        if (conInfo.getModifiedTime() != null) {
            cardModel.mModifiedTime = conInfo.getModifiedTime().toString();
        }

        // Only the first name entry supplies the display-level first, last and full names; any
        // further name entries are used only as fields below.
        if (!conInfo.getNameFields().isEmpty()) {
            cardModel.mFirstName = conInfo.getNameFields().get(0).mFirst;
            cardModel.mLastName = conInfo.getNameFields().get(0).mLast;
            cardModel.mDisplayName = conInfo.getNameFields().get(0).getFullName(0);

            if (cardModel.mFirstName != null && cardModel.mFirstName.length() > 0) {
                // Character.MAX_VALUE is passed when there is no phonetic reading, so
                // getPhoneticSection receives that value instead of a phonetic first letter.
                char cFirstPhonetic = Character.MAX_VALUE;
                if (conInfo.getNameFields().get(0).mFirstPhonetic != null && conInfo.getNameFields().get(0).mFirstPhonetic.length() > 0)
                    cFirstPhonetic = conInfo.getNameFields().get(0).mFirstPhonetic.charAt(0);
                char[] keys = cardModel.mFirstName.toCharArray();
                cardModel.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(obj, keys, cFirstPhonetic);
            }
            if (cardModel.mLastName != null && cardModel.mLastName.length() > 0) {
                char cLastPhonetic = Character.MAX_VALUE;
                if (conInfo.getNameFields().get(0).mLastPhonetic != null && conInfo.getNameFields().get(0).mLastPhonetic.length() > 0)
                    cLastPhonetic = conInfo.getNameFields().get(0).mLastPhonetic.charAt(0);
                char[] keys = cardModel.mLastName.toCharArray();
                cardModel.mLastNameSectionTitle = CardModelManager.getPhoneticSection(obj, keys, cLastPhonetic);
            }
        }

        // Only the first organization sets mDisplayCompany. The section title is computed from the
        // company after getTrimCompany, not from the raw string.
        if (!conInfo.getContactOrganizationInfo().isEmpty()) {
            cardModel.mDisplayCompany = conInfo.getContactOrganizationInfo().get(0).mCompany;

            if (cardModel.mDisplayCompany != null && cardModel.mDisplayCompany.length() > 0) {
                String trimmedCompany = CardModelManager.getTrimCompany(cardModel.mDisplayCompany);
                char cCompanyPhonetic = Character.MAX_VALUE;
                if (conInfo.getContactOrganizationInfo().get(0).mCompanyPhonetic != null && conInfo.getContactOrganizationInfo().get(0).mCompanyPhonetic.length() > 0)
                    cCompanyPhonetic = conInfo.getContactOrganizationInfo().get(0).mCompanyPhonetic.charAt(0);
                char[] keys = trimmedCompany.toCharArray();
                cardModel.mCompanySectionTitle = CardModelManager.getPhoneticSection(obj, keys, cCompanyPhonetic);
            }
        }

        // Each remote group membership ID is matched against the entries' mGoogleID, and the first
        // match becomes a GroupModel whose mID is the entry's mLocalID parsed as an integer.
        // Memberships with no matching entry are dropped without notice.
        if (conInfo.getGroupMembership() != null && entrys != null && !conInfo.getGroupMembership().isEmpty()) {
            for (String strGetGoogleID : conInfo.getGroupMembership()) {
                for (SyncEntry ptrEntry : entrys) {
                    if (ptrEntry.mGoogleID != null
                            && ptrEntry.mGoogleID.equals(strGetGoogleID)) {
                        GroupModel gp = new GroupModel();
                        gp.mID = Integer.valueOf(ptrEntry.mLocalID);
                        gp.mNameExt = ptrEntry.mName;
                        cardModel.mGroups.add(gp);
                        break;
                    }
                }
            }
        }

        // One type-1 field is added per remote name entry. The mData positions (0 prefix, 1 first,
        // 2 middle, 3 last, 4 suffix, 5 first phonetic, 7 last phonetic) must match the positions
        // convertToContactInfo reads back; position 6 stays unset.
        if (!conInfo.getNameFields().isEmpty()) {
            for (ContactNameInfo ptrNameInfo : conInfo.getNameFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 4;
                cardFieldModel.mType = 1;
                cardFieldModel.mData[0] = ptrNameInfo.mPrefix;
                cardFieldModel.mData[1] = ptrNameInfo.mFirst;
                cardFieldModel.mData[2] = ptrNameInfo.mMiddle;
                cardFieldModel.mData[3] = ptrNameInfo.mLast;
                cardFieldModel.mData[4] = ptrNameInfo.mSuffix;
                cardFieldModel.mData[5] = ptrNameInfo.mFirstPhonetic;
                cardFieldModel.mData[7] = ptrNameInfo.mLastPhonetic;
                cardFieldModel.mValue = CardModelManager.getCombinedFullName(obj, ptrNameInfo.mFirst, ptrNameInfo.mMiddle, ptrNameInfo.mLast);
                cardModel.mNormalizedFields.get(0).add(cardFieldModel);
            }
        }

        // A non-empty nickname becomes a single type-105 field in slot 9.
        if (!conInfo.getNickName().isEmpty()) {
            CardFieldModel cardFieldModel = new CardFieldModel();
            cardFieldModel.mCardID = cardModel.mID;
            cardFieldModel.mValueType = 1;
            cardFieldModel.mType = 105;
            cardFieldModel.mValue = conInfo.getNickName();
            cardModel.mNormalizedFields.get(9).add(cardFieldModel);
        }

        // Organization parts go into mData positions 1, 2, 4 and 6; empty or null parts are
        // skipped, so those positions keep their defaults.
        if (!conInfo.getContactOrganizationInfo().isEmpty()) {
            for (ContactOrganizationInfo ptrOrgInfo : conInfo.getContactOrganizationInfo()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 4;
                cardFieldModel.mType = 100;

                if (ptrOrgInfo.mCompany != null && ptrOrgInfo.mCompany.length() > 0) {
                    cardFieldModel.mData[1] = ptrOrgInfo.mCompany;
                }
                if (ptrOrgInfo.mCompanyPhonetic != null && ptrOrgInfo.mCompanyPhonetic.length() > 0) {
                    cardFieldModel.mData[2] = ptrOrgInfo.mCompanyPhonetic;
                }
                if (ptrOrgInfo.mDepartment != null && ptrOrgInfo.mDepartment.length() > 0) {
                    cardFieldModel.mData[4] = ptrOrgInfo.mDepartment;
                }
                if (ptrOrgInfo.mJobTitle != null && ptrOrgInfo.mJobTitle.length() > 0) {
                    cardFieldModel.mData[6] = ptrOrgInfo.mJobTitle;
                }
                cardModel.mNormalizedFields.get(3).add(cardFieldModel);
            }
        }

        // All eight address parts are copied into mData positions 0 to 7 in the order
        // convertToContactInfo reads them, and the address kind goes in mSubtype.
        if (!conInfo.getAddressFields().isEmpty()) {
            for (ContactAddressInfo ptrAddressInfo : conInfo.getAddressFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 4;
                cardFieldModel.mType = 3;
                cardFieldModel.mSubtype = ptrAddressInfo.mType;
                cardFieldModel.mData[0] = ptrAddressInfo.mStreet;
                cardFieldModel.mData[1] = ptrAddressInfo.mCity;
                cardFieldModel.mData[2] = ptrAddressInfo.mRegion;
                cardFieldModel.mData[3] = ptrAddressInfo.mPostCode;
                cardFieldModel.mData[4] = ptrAddressInfo.mCountryName;
                cardFieldModel.mData[5] = ptrAddressInfo.mCountryCode;
                cardFieldModel.mData[6] = ptrAddressInfo.mGPS;
                cardFieldModel.mData[7] = ptrAddressInfo.mFormat;
                // The format code is passed as -1 when the address carries none. Otherwise the
                // stored string is parsed as an integer before the one-line address is built for
                // mValue.
                int nFormat = -1;
                if (ptrAddressInfo.mFormat != null && ptrAddressInfo.mFormat.length() > 0)
                    nFormat = Integer.valueOf(ptrAddressInfo.mFormat);
                cardFieldModel.mValue = CardModelManager.getCombinedFullAddress(ptrAddressInfo.mStreet, ptrAddressInfo.mCity, ptrAddressInfo.mRegion, ptrAddressInfo
                        .mPostCode, ptrAddressInfo.mCountryName, ptrAddressInfo.mCountryCode, nFormat, true);

                cardModel.mNormalizedFields.get(4).add(cardFieldModel);
            }
        }

        // Emails, phones, IM handles and URLs are copied the same way: the value goes in mValue
        // and the kind in mSubtype. Each kind uses its own type code (7, 6, 9, 8) and slot (2, 1,
        // 6, 5).
        if (!conInfo.getEmailFields().isEmpty()) {
            for (ContactEmailInfo ptrEmailInfo : conInfo.getEmailFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 7;
                cardFieldModel.mSubtype = ptrEmailInfo.mType;
                cardFieldModel.mValue = ptrEmailInfo.mValue;
                cardModel.mNormalizedFields.get(2).add(cardFieldModel);
            }
        }

        if (!conInfo.getPhoneFields().isEmpty()) {
            for (ContactPhoneInfo ptrPhoneInfo : conInfo.getPhoneFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 6;
                cardFieldModel.mSubtype = ptrPhoneInfo.mType;
                cardFieldModel.mValue = ptrPhoneInfo.mValue;
                cardModel.mNormalizedFields.get(1).add(cardFieldModel);
            }
        }

        if (!conInfo.getIMFields().isEmpty()) {
            for (ContactImInfo ptrImInfo : conInfo.getIMFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 9;
                cardFieldModel.mSubtype = ptrImInfo.mType;
                cardFieldModel.mValue = ptrImInfo.mValue;
                cardModel.mNormalizedFields.get(6).add(cardFieldModel);
            }
        }

        if (!conInfo.getUrlFields().isEmpty()) {
            for (ContactUrlInfo ptrUrlInfo : conInfo.getUrlFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 8;
                cardFieldModel.mSubtype = ptrUrlInfo.mType;
                cardFieldModel.mValue = ptrUrlInfo.mValue;
                cardModel.mNormalizedFields.get(5).add(cardFieldModel);
            }
        }

        // Each extra date is stored as its DateTime string form in slot 8 under type 10.
        if (!conInfo.getDateTimeFields().isEmpty()) {
            for (ContactDateTimeInfo ptrDateTimeInfo : conInfo.getDateTimeFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 10;
                cardFieldModel.mSubtype = ptrDateTimeInfo.mType;
                cardFieldModel.mValue = ptrDateTimeInfo.mValue.toString();
                cardModel.mNormalizedFields.get(8).add(cardFieldModel);
            }
        }

        // A birthday is kept when its DateTime has a non-zero value or a non-empty string form. It
        // is stored once, in slot 7, under type 104.
        ContactDateTimeInfo ptrDateTimeInfo = conInfo.getBirthday();
        if (ptrDateTimeInfo != null && ptrDateTimeInfo.mValue != null && (ptrDateTimeInfo.mValue.getValue() != 0 || (ptrDateTimeInfo.mValue.toString() != null && ptrDateTimeInfo.mValue.toString().length() > 0))) {

            CardFieldModel cardFieldModel = new CardFieldModel();
            cardFieldModel.mCardID = cardModel.mID;
            cardFieldModel.mValueType = 1;
            cardFieldModel.mType = 104;
            // Only the first 10 characters are stored, so a date-time string keeps just its
            // leading yyyy-MM-dd part; shorter strings are stored unchanged.
            if (ptrDateTimeInfo.mValue.toString().length() > 10)
                cardFieldModel.mValue = ptrDateTimeInfo.mValue.toString().substring(0, 10);
            else
                cardFieldModel.mValue = ptrDateTimeInfo.mValue.toString();
            cardModel.mNormalizedFields.get(7).add(cardFieldModel);
        }

        // The company SN and the note are each copied only when non-empty, into slots 10 and 11.
        if (conInfo.getCompanySN() != null && conInfo.getCompanySN().length() > 0) {
            CardFieldModel cardFieldModel = new CardFieldModel();
            cardFieldModel.mCardID = cardModel.mID;
            cardFieldModel.mValueType = 1;
            cardFieldModel.mType = 14;
            cardFieldModel.mValue = conInfo.getCompanySN();
            cardModel.mNormalizedFields.get(10).add(cardFieldModel);
        }

        if (conInfo.getNote() != null && conInfo.getNote().length() > 0) {
            CardFieldModel cardFieldModel = new CardFieldModel();
            cardFieldModel.mCardID = cardModel.mID;
            cardFieldModel.mValueType = 1;
            cardFieldModel.mType = 11;
            cardFieldModel.mValue = conInfo.getNote();
            cardModel.mNormalizedFields.get(11).add(cardFieldModel);
        }

        // Custom fields land in slot 12 with the value in mValue and the label in mData[0]. The
        // label has its [udN] position suffix removed here; convertToContactInfo adds that suffix
        // again on the way out.
        if (conInfo.getCustomFields() != null && conInfo.getCustomFields().size() > 0) {
            for (ContactCustom ptrCustom : conInfo.getCustomFields()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 101;
                cardFieldModel.mValue = ptrCustom.mValue;
                // Example: a remote name "Office[ud3]" stores "Office" as the label, and a name
                // with no [udN] marker stores an empty label.
                cardFieldModel.mData[0] = getCustomFieldLabel(ptrCustom.mName);
                cardModel.mNormalizedFields.get(12).add(cardFieldModel);
            }
        }

        // Every hidden field is kept in slot 15 with its name in mData[0] and its raw value in
        // mValue.
        if (conInfo.getHideField() != null && conInfo.getHideField().size() > 0) {
            for (ContactHideField ptrHideField : conInfo.getHideField()) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = cardModel.mID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 102;
                cardFieldModel.mValue = ptrHideField.mValue;
                cardFieldModel.mData[0] = ptrHideField.mName;
                // The [ppext1] entry, matched ignoring case, is also passed to the contact's
                // parserHideFieldInfo. That parse changes conInfo itself, not the card being
                // built.
                if (cardFieldModel.mData[0].equalsIgnoreCase("[ppext1]")) {
                    conInfo.parserHideFieldInfo(cardFieldModel.mValue);
                }
                cardModel.mNormalizedFields.get(15).add(cardFieldModel);
            }
        }

        return cardModel;
    }

    private int getCustomFieldOrder(String strName) {
        int nResult = -1;
        if (strName == null || strName.length() == 0) {
            nResult = -1;
        } else if (strName.contains("[ud1]")) {
            nResult = 1;
        } else if (strName.contains("[ud2]")) {
            nResult = 2;
        } else if (strName.contains("[ud3]")) {
            nResult = 3;
        } else if (strName.contains("[ud4]")) {
            nResult = 4;
        } else if (strName.contains("[ud5]")) {
            nResult = 5;
        } else if (strName.contains("[ud6]")) {
            nResult = 6;
        } else if (strName.contains("[ud7]")) {
            nResult = 7;
        } else if (strName.contains("[ud8]")) {
            nResult = 8;
        } else if (strName.contains("[ud9]")) {
            nResult = 9;
        } else if (strName.contains("[ud10]")) {
            nResult = 10;
        } else if (strName.contains("[ud11]")) {
            nResult = 11;
        } else if (strName.contains("[ud12]")) {
            nResult = 12;
        } else if (strName.contains("[ud13]")) {
            nResult = 13;
        } else if (strName.contains("[ud14]")) {
            nResult = 14;
        } else if (strName.contains("[ud15]")) {
            nResult = 15;
        } else if (strName.contains("[ud16]")) {
            nResult = 16;
        }
        return nResult;
    }

    /**
     * Returns the text before the first [udN] marker found, testing N from 1 up to 16, or an empty
     * string when the name is null, empty or has no marker. Because each search includes the
     * closing bracket, "[ud1]" does not match inside "[ud10]". Example: "Fax[ud10]" fails the
     * searches for 1 through 9 and returns "Fax" at the [ud10] search.
     */
    private static String getCustomFieldLabel(String strName) {
        String strResult = "";
        if (strName == null || strName.length() == 0) {
            return strResult;
        }
        int nIndex = strName.indexOf("[ud1]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud2]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud3]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud4]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud5]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud6]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud7]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud8]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud9]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud10]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud11]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud12]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud13]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud14]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud15]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        nIndex = strName.indexOf("[ud16]");
        if (nIndex != -1) {
            strResult = strName.substring(0, nIndex);
            return strResult;
        }
        return strResult;
    }

    /**
     * Downloads url into the file at filename and returns true only when the whole body has been
     * copied. Every exception in the try block, including bad URLs and I/O errors, is logged and
     * turned into a false result instead of propagating. On failure the file may already exist and
     * be partly written.
     */
    public static boolean saveUrl(final String filename, final String url) throws ServiceException, IOException {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        boolean bResult = false;

        try {
            URL urlHC = new URL(url);
            URLConnection urlConnection;
            urlConnection = urlHC.openConnection();
            // The connect timeout is 30 seconds and the read timeout is 120 seconds, so a stalled
            // server ends the copy with an exception, and therefore a false result, instead of
            // blocking forever.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(120000);

            in = new BufferedInputStream(urlConnection.getInputStream());
            out = new FileOutputStream(filename);

            int i;
            final byte[] bufferByteLength = new byte[4096];
            // The body is copied in chunks of up to 4096 bytes. The loop stops when read returns
            // -1 at end of stream.
            while ((i = in.read(bufferByteLength, 0, 4096)) > 0) {
                out.write(bufferByteLength, 0, i);
            }
            bResult = true;
        } catch (Exception e) {
            Log.i("CardSync", "saveUrl Exception = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bResult;
    }

    /**
     * Splits the photo's self link on '/' and '?' and takes the segment following each of "user",
     * "albumid" and "photoid" as that ID. The album and photo IDs are stored as the front or rear
     * card image, chosen by isFront. A viewing link is then rebuilt from photoID and userID and
     * stored for the same side. A null photo leaves contactInfo unchanged.
     */
    public static void parseLink(PhotoEntry photo, ContactInfo contactInfo, boolean isFront) {
        if (photo != null) {

            String url = photo.getSelfLink();
            // Splitting on both characters makes the IDs separate tokens. Example:
            // ".../user/U/albumid/A/photoid/P?x" gives tokens ..., "user", "U", "albumid", "A",
            // "photoid", "P", "x", so userID is "U", albumID "A" and photoID "P".
            String[] str2 = Pattern.compile("[/?]").split(url);

            String photoID = null, albumID = null, userID = null;

            for (int i = 0; str2.length > i; i++) {
                if (str2[i].equals("user"))
                    userID = str2[i + 1];
                else if (str2[i].equals("albumid"))
                    albumID = str2[i + 1];
                else if (str2[i].equals("photoid"))
                    photoID = str2[i + 1];
            }

            if (isFront)
                contactInfo.setFrontCardImageID(albumID, photoID);
            else
                contactInfo.setRearCardImageID(albumID, photoID);

            String strPhotoLink = "https://plus.google.com/photos?pid=" + photoID + "&oid=" + userID;
            contactInfo.setImageLink(strPhotoLink, isFront);

        }
    }

    /**
     * Stores the Drive file ID from a Drive link as the front or rear Drive ID. A link that does
     * not mention the Drive host, or is null, is ignored.
     */
    public static void parseGLink(String strPhotoLink, ContactInfo contactInfo, boolean isFront) {
        if (strPhotoLink != null && strPhotoLink.contains("drive.google.com")) {
            // A download-style link carries the ID as a query value, so the text between the first
            // '=' and the first '&' is taken.
            if (strPhotoLink.endsWith("download")) {
                int nStartIndex = strPhotoLink.indexOf("=");
                int nEndIndex = strPhotoLink.indexOf("&");
                strPhotoLink = strPhotoLink.substring(nStartIndex + 1, nEndIndex);
                contactInfo.setGDriveID(isFront, strPhotoLink);
            } else {
                // Any other Drive link is split on '/'. Index 5 is the first path segment after
                // the two fixed ones, since index 0 is the scheme, 1 is empty and 2 is the host.
                // Links with fewer than six parts set nothing.
                String[] strDrive = strPhotoLink.split("/");
                if (strDrive != null && strDrive.length > 5) {
                    contactInfo.setGDriveID(isFront, strDrive[5]);
                }
            }

        }
    }

    /**
     * Same parsing as the PhotoEntry overload, but it starts from a stored link string and only
     * overwrites the image IDs when at least one of the user, albumid or photoid keys is present.
     */
    public static void parseLink(String strPhotoLink, ContactInfo contactInfo, boolean isFront) {
        if (strPhotoLink != null) {

            boolean bGoogleContact = false;
            String[] str2 = Pattern.compile("[/?]").split(strPhotoLink);

            String photoID = null, albumID = null, userID = null;

            for (int i = 0; str2.length > i; i++) {

                if (str2[i].equals("user")) {
                    userID = str2[i + 1];
                    bGoogleContact = true;
                } else if (str2[i].equals("albumid")) {
                    albumID = str2[i + 1];
                    bGoogleContact = true;
                } else if (str2[i].equals("photoid")) {
                    photoID = str2[i + 1];
                    bGoogleContact = true;
                }
            }
            // When any key was found, the IDs and the rebuilt viewing link are stored for the
            // chosen side. Otherwise the original link is kept only if it is a Drive link, and any
            // other link leaves contactInfo unchanged.
            if (bGoogleContact) {
                if (isFront)
                    contactInfo.setFrontCardImageID(albumID, photoID);
                else
                    contactInfo.setRearCardImageID(albumID, photoID);

                String strPhotoLinkNew = "https://plus.google.com/photos?pid=" + photoID + "&oid=" + userID;
                contactInfo.setImageLink(strPhotoLinkNew, isFront);
            } else {

                if (strPhotoLink != null && strPhotoLink.length() > 0 && strPhotoLink.contains("drive.google.com"))
                    contactInfo.setImageLink(strPhotoLink, isFront);
            }
        }
    }

    /**
     * Returns whether the local contact has not been edited since the remote side's recorded time.
     * A local entry with no modified time returns true, and a remote entry with no mOrgTime
     * returns false. Example: local edit at 10:05 and remote mOrgTime 10:00 gives false; an edit
     * at 09:55 gives true.
     */
    public static boolean isModifyContact(SyncEntry ptrLocalContact, SyncEntry ptrRemoteContact) {
        boolean bResult = true;

        if (ptrLocalContact.mModifiedTime == null || ptrLocalContact.mModifiedTime.length() == 0)
            return bResult;

        long nEditDate = DateTimeUtil.convertDateToLong(ptrLocalContact.mModifiedTime);
        if (ptrRemoteContact.mOrgTime == null || ptrRemoteContact.mOrgTime.length() == 0)
            return false;

        long nLastSyncDate = DateTimeUtil.convertDateToLong(ptrRemoteContact.mOrgTime);

        // Equal times still count as unmodified; only a strictly later local edit gives false.
        if (nEditDate > nLastSyncDate) {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Builds a remote ContactInfo from a local card, doing the reverse of convertToCardModel with
     * the same mNormalizedFields slots. It also applies per-kind limits on how many entries are
     * sent: 6 organizations, 4 names, 6 addresses, 16 phones, 6 emails, 6 URLs, 10 IM, 4 dates,
     * and 1 each for birthday, note, company SN, then 16 custom fields. Entries beyond a limit are
     * skipped. Dates and birthdays before 1970 are moved to 1970, and this change is also written
     * back into the card's own fields.
     */
    public static ContactInfo convertToContactInfo(Context context, CardModel modelCard, ArrayList<SyncEntry> entrys) {
        ContactInfo ptrContactFields = new ContactInfo();
        ptrContactFields.setCardID(modelCard.mID);

        Date dateMod = null;
        if (modelCard.mModifiedTime != null) {
            String strFormat = "yyyy-MM-dd HH:mm:ss";
            // The parse pattern is picked by string length: 19 characters is the space-separated
            // form, 20 is the T...Z form with Z matched as a literal character, and any other
            // length falls back to the space-separated pattern. A parse failure is printed and
            // leaves dateMod null, so no modified time is set on the contact.
            if (modelCard.mModifiedTime.length() == 19) {
                strFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                if (modelCard.mModifiedTime.length() == 20) {
                    strFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                }
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);

            try {
                dateMod = dateFormat.parse(modelCard.mModifiedTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (dateMod != null) {
            com.google.gdata.data.DateTime newModifiedTime = new com.google.gdata.data.DateTime(dateMod);
            ptrContactFields.setModifiedTime(newModifiedTime);
        }
        // Local groups are mapped back to remote IDs through the entries' mLocalID, and the first
        // matching entry's mGoogleID is added as a membership. Local group IDs that match no entry
        // add nothing.
        for (GroupModel ptrGroup : modelCard.mGroups) {
            Log.i("CardSync", "ptrGroup.mID=" + ptrGroup.mID);
            // Built-in groups are not synced as memberships
            if (ptrGroup.mID != 100 && ptrGroup.mID != 3 && ptrGroup.mID != 2) {
                for (SyncEntry ptrEntry : entrys) {
                    Log.i("CardSync", "ptrEntry.mLocalID=" + ptrEntry.mLocalID);
                    // mLocalID is parsed as an integer for every entry compared, so entries must
                    // hold numeric local IDs.
                    int nEntryID = Integer.valueOf(ptrEntry.mLocalID);
                    Log.i("CardSync", "getEntryGroupID=" + nEntryID);
                    if (ptrGroup.mID == nEntryID) {
                        ptrContactFields.addGroupMembership(ptrEntry.mGoogleID);
                        break;
                    }
                }
            }
        }

        // The profile image is attached as the logo only if its file exists on disk. An
        // IOException while attaching it is printed and the rest of the conversion continues.
        String strFrontImagePath = ImageManager.getProfileImagePath(modelCard.mID);
        if (new File(strFrontImagePath).exists()) {
            try {
                Log.i("CardSync", "setLogo getFileName=" + strFrontImagePath);
                ptrContactFields.setLogo(context, strFrontImagePath);
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // When a card-side image file is missing, an empty link is set for that side; when the
        // file exists, the link is left untouched.
        strFrontImagePath = ImageManager.getCardImagePath(modelCard.mID, true);
        if (!new File(strFrontImagePath).exists()) {
            Log.i("CardSync", "setImageLink getFrontImagePath=" + strFrontImagePath);
            ptrContactFields.setImageLink("", true);
        }

        strFrontImagePath = ImageManager.getCardImagePath(modelCard.mID, false);
        if (!new File(strFrontImagePath).exists()) {
            ptrContactFields.setImageLink("", false);
            Log.i("CardSync", "setImageLink getRearImagePath=" + strFrontImagePath);
        }

        // nCount is reset before each field kind and counts only entries actually added, so each
        // limit applies per kind.
        int nCount = 0;
        for (CardFieldModel ptrOrgField : modelCard.mNormalizedFields.get(3)) {
            if (nCount < 6) {
                ContactOrganizationInfo ptrOrgInfo = new ContactOrganizationInfo();

                ptrOrgInfo.mCompany = ptrOrgField.mData[1];
                ptrOrgInfo.mCompanyPhonetic = ptrOrgField.mData[2];
                ptrOrgInfo.mDepartment = ptrOrgField.mData[4];
                ptrOrgInfo.mJobTitle = ptrOrgField.mData[6];
                ptrOrgInfo.mIsMain = ptrOrgField.mIsMain;

                ptrContactFields.addOrganizationFields(ptrOrgInfo);
                nCount++;

                Log.i("CardSync", "addOrganizationFields mCompany=" + ptrOrgInfo.mCompany);
                Log.i("CardSync", "addOrganizationFields mCompanyPhonetic=" + ptrOrgInfo.mCompanyPhonetic);
                Log.i("CardSync", "addOrganizationFields mDepartment=" + ptrOrgInfo.mDepartment);
                Log.i("CardSync", "addOrganizationFields mJobTitle=" + ptrOrgInfo.mJobTitle);
            }
        }

        nCount = 0;
        for (CardFieldModel ptrNameField : modelCard.mNormalizedFields.get(0)) {
            if (nCount < 4) {
                ContactNameInfo ptrNameInfo = new ContactNameInfo();
                ptrNameInfo.mFirst = ptrNameField.mData[1];
                ptrNameInfo.mFirstPhonetic = ptrNameField.mData[5];
                ptrNameInfo.mLast = ptrNameField.mData[3];
                ptrNameInfo.mLastPhonetic = ptrNameField.mData[7];
                ptrNameInfo.mMiddle = ptrNameField.mData[2];
                ptrNameInfo.mPrefix = ptrNameField.mData[0];
                ptrNameInfo.mSuffix = ptrNameField.mData[4];
                ptrNameInfo.mIsMain = ptrNameField.mIsMain;
                ptrContactFields.addNameFields(ptrNameInfo);

                Log.i("CardSync", "addNameFields mFirst=" + ptrNameInfo.mFirst);
                Log.i("CardSync", "addNameFields mFirstPhonetic=" + ptrNameInfo.mFirstPhonetic);
                Log.i("CardSync", "addNameFields mLast=" + ptrNameInfo.mLast);
                Log.i("CardSync", "addNameFields mLastPhonetic=" + ptrNameInfo.mLastPhonetic);
                Log.i("CardSync", "addNameFields mMiddle=" + ptrNameInfo.mMiddle);
                Log.i("CardSync", "addNameFields mPrefix=" + ptrNameInfo.mPrefix);
                Log.i("CardSync", "addNameFields mSuffix=" + ptrNameInfo.mSuffix);
                nCount++;
            }
        }

        // setNickName is called for every non-empty nickname in slot order, not only the first
        // one; empty or null nicknames are skipped.
        for (CardFieldModel ptrNickNameField : modelCard.mNormalizedFields.get(9)) {
            if (ptrNickNameField.mValue != null && ptrNickNameField.mValue.length() > 0) {
                ptrContactFields.setNickName(ptrNickNameField.mValue);
                Log.i("CardSync", "setNickName=" + ptrNickNameField.mValue);
            }
        }

        // Address parts are read from mData positions 0 to 7, the same positions
        // convertToCardModel writes, and the address kind comes from mSubtype.
        nCount = 0;
        for (CardFieldModel ptrAddressField : modelCard.mNormalizedFields.get(4)) {
            if (nCount < 6) {

                ContactAddressInfo ptrAddressInfo = new ContactAddressInfo();
                ptrAddressInfo.mStreet = ptrAddressField.mData[0];
                ptrAddressInfo.mCity = ptrAddressField.mData[1];
                ptrAddressInfo.mRegion = ptrAddressField.mData[2];
                ptrAddressInfo.mPostCode = ptrAddressField.mData[3];
                ptrAddressInfo.mCountryName = ptrAddressField.mData[4];
                ptrAddressInfo.mCountryCode = ptrAddressField.mData[5];
                ptrAddressInfo.mGPS = ptrAddressField.mData[6];
                ptrAddressInfo.mFormat = ptrAddressField.mData[7];
                ptrAddressInfo.mType = ptrAddressField.mSubtype;
                ptrAddressInfo.mIsMain = ptrAddressField.mIsMain;
                ptrContactFields.addAddressFields(ptrAddressInfo);

                Log.i("CardSync", "addAddressFields mStreet=" + ptrAddressInfo.mStreet);
                Log.i("CardSync", "addAddressFields mCity=" + ptrAddressInfo.mCity);
                Log.i("CardSync", "addAddressFields mRegion=" + ptrAddressInfo.mRegion);
                Log.i("CardSync", "addAddressFields mPostCode=" + ptrAddressInfo.mPostCode);
                Log.i("CardSync", "addAddressFields mCountryName=" + ptrAddressInfo.mCountryName);
                Log.i("CardSync", "addAddressFields mGPS=" + ptrAddressInfo.mGPS);
                Log.i("CardSync", "addAddressFields mFormat=" + ptrAddressInfo.mFormat);

                nCount++;
            }
        }

        // Phones, emails, URLs and IM handles copy mValue, mSubtype and mIsMain directly into the
        // matching remote info type.
        nCount = 0;
        for (CardFieldModel ptrPhoneField : modelCard.mNormalizedFields.get(1)) {
            if (nCount < 16) {
                ContactPhoneInfo ptrPhoneInfo = new ContactPhoneInfo();
                ptrPhoneInfo.mValue = ptrPhoneField.mValue;
                ptrPhoneInfo.mType = ptrPhoneField.mSubtype;
                ptrPhoneInfo.mIsMain = ptrPhoneField.mIsMain;
                ptrContactFields.addPhoneFields(ptrPhoneInfo);

                Log.i("CardSync", "addPhoneFields=" + ptrPhoneField.mValue);
                nCount++;
            }
        }

        nCount = 0;
        for (CardFieldModel ptrEmailField : modelCard.mNormalizedFields.get(2)) {
            if (nCount < 6) {

                ContactEmailInfo ptrEmailInfo = new ContactEmailInfo();
                ptrEmailInfo.mValue = ptrEmailField.mValue;
                ptrEmailInfo.mType = ptrEmailField.mSubtype;
                ptrEmailInfo.mIsMain = ptrEmailField.mIsMain;
                ptrContactFields.addEmailFields(ptrEmailInfo);

                Log.i("CardSync", "addEmailFields=" + ptrEmailField.mValue);
                nCount++;
            }
        }

        nCount = 0;
        for (CardFieldModel ptrURLField : modelCard.mNormalizedFields.get(5)) {
            if (nCount < 6) {
                ContactUrlInfo ptrURLInfo = new ContactUrlInfo();
                ptrURLInfo.mValue = ptrURLField.mValue;
                ptrURLInfo.mType = ptrURLField.mSubtype;
                ptrURLInfo.mIsMain = ptrURLField.mIsMain;
                ptrContactFields.addUrlFields(ptrURLInfo);

                Log.i("CardSync", "addUrlFields=" + ptrURLField.mValue);
                nCount++;
            }
        }

        nCount = 0;
        for (CardFieldModel ptrIMField : modelCard.mNormalizedFields.get(6)) {
            if (nCount < 10) {
                ContactImInfo ptrIMInfo = new ContactImInfo();
                ptrIMInfo.mValue = ptrIMField.mValue;
                ptrIMInfo.mType = ptrIMField.mSubtype;
                ptrIMInfo.mIsMain = ptrIMField.mIsMain;
                ptrContactFields.addIMFields(ptrIMInfo);

                Log.i("CardSync", "addIMFields=" + ptrIMField.mValue);
                nCount++;
            }
        }

        nCount = 0;
        for (CardFieldModel ptrDateTimeField : modelCard.mNormalizedFields.get(8)) {
            if (nCount < 4) {

                // Years before 1970 are replaced by 1970, keeping month and day
                if (ptrDateTimeField.mValue != null && ptrDateTimeField.mValue.length() >= 10) {
                    // Only the first four characters are read as the year, and substring(5) keeps
                    // everything after the first separator. Example: "1965-03-04" becomes
                    // "1970-03-04", while "1985-03-04" stays as it is.
                    Integer nYearLength = Integer.valueOf(ptrDateTimeField.mValue.substring(0, 4));
                    if (nYearLength < 1970)
                        ptrDateTimeField.mValue = "1970-" + ptrDateTimeField.mValue.substring(5, ptrDateTimeField.mValue.length());
                }
                // The stored date string is reformatted, parsed as UTC and wrapped in a DateTime
                // before it is added to the contact.
                String strDate = DateTimeUtil.convertDateFormat(ptrDateTimeField.mValue);
                Date dateDueDate = DateTimeUtil.convertTZStringToDateUTC(strDate);
                DateTime newDate = new DateTime(dateDueDate);
                ContactDateTimeInfo ptrDateTimeInfo = new ContactDateTimeInfo();
                ptrDateTimeInfo.mValue = newDate;
                ptrDateTimeInfo.mType = ptrDateTimeField.mSubtype;
                ptrContactFields.addDateTimeFields(ptrDateTimeInfo);

                Log.i("CardSync", "addDateTimeFields=" + newDate);
                nCount++;
            }
        }

        // Only the first birthday field in slot 7 is sent, with the same pre-1970 adjustment and
        // UTC conversion as the extra dates.
        nCount = 0;
        for (CardFieldModel ptrBirthdayField : modelCard.mNormalizedFields.get(7)) {
            if (nCount < 1) {
                if (ptrBirthdayField.mValue != null && ptrBirthdayField.mValue.length() >= 10) {
                    Integer nYearLength = Integer.valueOf(ptrBirthdayField.mValue.substring(0, 4));
                    if (nYearLength < 1970)
                        ptrBirthdayField.mValue = "1970-" + ptrBirthdayField.mValue.substring(5, ptrBirthdayField.mValue.length());
                }
                String strDate = DateTimeUtil.convertDateFormat(ptrBirthdayField.mValue);
                Date dateDueDate = DateTimeUtil.convertTZStringToDateUTC(strDate);
                DateTime newDate = new DateTime(dateDueDate);

                ContactDateTimeInfo ptrDateTimeInfo = new ContactDateTimeInfo();
                ptrDateTimeInfo.mValue = newDate;
                ptrDateTimeInfo.mType = ptrBirthdayField.mSubtype;
                ptrContactFields.setBirthday(ptrDateTimeInfo);

                Log.i("CardSync", "setBirthday=" + newDate);
                nCount++;
            }
        }

        // The note and the company SN each send only their first field; any further fields in
        // slots 11 and 10 are ignored.
        nCount = 0;
        for (CardFieldModel ptrNoteField : modelCard.mNormalizedFields.get(11)) {
            if (nCount < 1) {
                ptrContactFields.setNote(ptrNoteField.mValue);
                Log.i("CardSync", "setNote=" + ptrNoteField.mValue);
                nCount++;
            }
        }

        nCount = 0;
        for (CardFieldModel ptrSNField : modelCard.mNormalizedFields.get(10)) {
            if (nCount < 1) {
                ptrContactFields.setCompanySN(ptrSNField.mValue);
                Log.i("CardSync", "setCompanySN=" + ptrSNField.mValue);
                nCount++;
            }
        }

        // nOrder counts the custom fields sent, from 1 to 16, and decides which [udN] suffix is
        // appended to each label. Order in slot 12 therefore decides each label's position.
        nCount = 0;
        int nOrder = 1;
        for (CardFieldModel ptrCustomField : modelCard.mNormalizedFields.get(12)) {
            if (nCount < 16) {

                // The label carries its position as a [udN] suffix
                String strValue = ptrCustomField.mData[0];
                // Example: the third custom field with label "Office" is sent as "Office[ud3]".
                // getCustomFieldLabel strips this suffix again when the contact is read back.
                switch (nOrder) {
                    case 1:
                        strValue += "[ud1]";
                        break;
                    case 2:
                        strValue += "[ud2]";
                        break;
                    case 3:
                        strValue += "[ud3]";
                        break;
                    case 4:
                        strValue += "[ud4]";
                        break;
                    case 5:
                        strValue += "[ud5]";
                        break;
                    case 6:
                        strValue += "[ud6]";
                        break;
                    case 7:
                        strValue += "[ud7]";
                        break;
                    case 8:
                        strValue += "[ud8]";
                        break;
                    case 9:
                        strValue += "[ud9]";
                        break;
                    case 10:
                        strValue += "[ud10]";
                        break;
                    case 11:
                        strValue += "[ud11]";
                        break;
                    case 12:
                        strValue += "[ud12]";
                        break;
                    case 13:
                        strValue += "[ud13]";
                        break;
                    case 14:
                        strValue += "[ud14]";
                        break;
                    case 15:
                        strValue += "[ud15]";
                        break;
                    case 16:
                        strValue += "[ud16]";
                        break;
                }
                nOrder++;

                ContactCustom ptrCustom = new ContactCustom();
                ptrCustom.mName = strValue;
                ptrCustom.mValue = ptrCustomField.mValue;
                ptrContactFields.addCustomField(ptrCustom);

                Log.i("CardSync", "addCustomField mName=" + ptrCustom.mName);
                Log.i("CardSync", "addCustomField mValue=" + ptrCustom.mValue);
                nCount++;
            }
        }

        // These flags make sure at most one [ppext1] and one [ppext2] hidden field are sent,
        // matched ignoring case. Later duplicates of either name are dropped, and fields with a
        // null name are skipped.
        boolean bHasHideField1 = false;
        boolean bHasHideField2 = false;

        for (CardFieldModel ptrField : modelCard.mNormalizedFields.get(15)) {
            Log.i("CardSync", "hasHideField1=" + bHasHideField1);
            Log.i("CardSync", "hasHideField2=" + bHasHideField2);
            Log.i("CardSync", "ptrField.mData=" + ptrField.mData[0]);
            Log.i("CardSync", "ptrField.mFieldValue=" + ptrField.mValue);
            String strHideFieldName = ptrField.mData[0];

            if (!bHasHideField1 && strHideFieldName != null && strHideFieldName.equalsIgnoreCase("[ppext1]")) {
                ContactHideField ptrHideField = new ContactHideField();
                ptrHideField.mName = ptrField.mData[0];
                ptrHideField.mValue = ptrField.mValue;
                ptrContactFields.addHideField(ptrHideField);
                bHasHideField1 = true;
            } else if (!bHasHideField2 && strHideFieldName != null && strHideFieldName.equalsIgnoreCase("[ppext2]")) {

                // For the [ppext2] entry, the contact's parserHideFieldInfo is run on the value
                // before the field is added.
                ContactHideField ptrHideField = new ContactHideField();
                ptrHideField.mName = ptrField.mData[0];
                ptrHideField.mValue = ptrField.mValue;
                ptrContactFields.parserHideFieldInfo(ptrField.mValue);
                ptrContactFields.addHideField(ptrHideField);

                bHasHideField2 = true;
            } else if (strHideFieldName != null && !strHideFieldName.equalsIgnoreCase("[ppext1]") && !strHideFieldName.equalsIgnoreCase("[ppext2]")) {
                // Hidden fields with any other non-null name are passed through unchanged, with no
                // limit on their number.
                ContactHideField ptrHideField = new ContactHideField();
                ptrHideField.mName = ptrField.mData[0];
                ptrHideField.mValue = ptrField.mValue;
                ptrContactFields.addHideField(ptrHideField);
            }
        }
        return ptrContactFields;
    }

    /**
     * Returns the PPID value from a hidden-field string, or an empty string when the input is null
     * or has no PPID entry. Example: "&TAG=00000001*&PPID=abc*&FLANG=1*" splits on '*' into
     * "&TAG=00000001", "&PPID=abc" and "&FLANG=1", and the function returns "abc".
     */
    public static String parserHideFieldInfo(String strValue) {
        String strHideFieldInfo = "";
        if (strValue != null) {
            // "[*]" is a regex character class, so '*' is matched literally instead of being read
            // as a quantifier.
            String strInfos[] = strValue.split("[*]");
            for (String strInfo : strInfos) {
                // An entry counts only when it starts with "&PPID=". The text after those six
                // characters is returned, and the first matching entry wins.
                if (strInfo.startsWith("&PPID=")) {
                    strHideFieldInfo = strInfo.substring(strInfo.indexOf("&PPID=") + 6);
                    break;
                }
            }
        }
        return strHideFieldInfo;
    }

    /**
     * Builds the '*'-terminated hidden-field string that parserHideFieldInfo reads: &TAG first,
     * then &PPID if present, then the front and rear languages, then UDID1 to UDID3 for each one
     * that is non-null. Example: isTransfer true, isLogo false and PPID "abc" gives
     * "&TAG=00000010*&PPID=abc*&FLANG=...*&RLANG=...*".
     */
    public static String getHideField(CardModel modelCard, boolean isTransfer, boolean isLogo, String strPPID) {

        String strValue = "";
        // The transfer flag adds 2 and the logo flag adds 1, so the tag ranges from 0 to 3.
        int nTag = 0;
        if (isTransfer)
            nTag += 2;
        if (isLogo)
            nTag += 1;
        Log.i("CardSync", "getTag=" + nTag);
        String strTag = "";

        // Tag bits written as an 8-digit binary string
        if (nTag > 0) {
            // Example: a tag of 3 gives "11", which is padded with six leading zeros to
            // "00000011". The padding covers at most two digits, since the tag never exceeds 3.
            strTag = Integer.toBinaryString(nTag);

            strTag = "00000000".substring(0, 8 - strTag.length()) + strTag;
        }

        // strTag is never null at this point, so &TAG is always written. A tag of 0 leaves strTag
        // empty and produces "&TAG=*".
        if (strTag != null) {
            strValue += "&TAG=" + strTag + "*";
        }
        if (strPPID != null && strPPID.length() > 0) {
            strValue += "&PPID=" + strPPID + "*";
        }
        // Both languages are always written, even when null, in which case string concatenation
        // writes the text "null".
        strValue += "&FLANG=" + modelCard.mFrontRecognizedLang + "*";
        strValue += "&RLANG=" + modelCard.mRearRecognizedLang + "*";

        // Each UDID entry is added only when its value is non-null, so the string can end after
        // RLANG.
        if (modelCard.mUDID1 != null) {
            strValue += "&UDID1=" + modelCard.mUDID1 + "*";
        }

        if (modelCard.mUDID2 != null) {
            strValue += "&UDID2=" + modelCard.mUDID2 + "*";
        }

        if (modelCard.mUDID3 != null) {
            strValue += "&UDID3=" + modelCard.mUDID3 + "*";
        }
        return strValue;
    }

}
