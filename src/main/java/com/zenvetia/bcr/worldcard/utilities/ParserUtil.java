/*
 * Turns the flat char buffer produced by the recognition kernel into CardFieldModel entries on a
 * CardModel, and adds phonetic readings for names and companies. parseKernelResult walks the
 * buffer record by record. Simple fields go straight into the card's normalized field lists.
 * Names, companies, departments and job titles are first gathered in local lists and merged into
 * name and organization entries after the walk. Address records are split into parts and formatted
 * through JNISDK_ADDR, phone numbers can be reformatted through JNISDK_CPN, and doPhonetic and
 * getPhonetic wrap JNISDK_PHONETIC. The nested constant classes and PARSER_PARAM carry the inputs
 * and result codes, and printCardModel writes a parsed card to the log.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.cpn.JNISDK_CPN;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers only; the class has no static fields, so each call works only on the card, buffer
 * and parameters passed in.
 */
public class ParserUtil {

    /**
     * Parses resultBuffer into rCard and returns a RESULT code. As the code reads it,
     * resultBuffer[0] holds the record count and the records follow from index 1. Each record is
     * four rectangle values (absent on e-signature cards), a type char, a length char and that
     * many data chars. Null or empty input gives PARAM_FAILED and a count of zero or less gives
     * NO_RESULT; otherwise the result is SUCCESS, or FIELD_LIMIT once any list was full. A full
     * list does not stop parsing. rCard.mNormalizedFields must already hold lists at indexes 0 to
     * 6 and 10, since they are fetched with get and never created here.
     */
    public static int parseKernelResult(Context context, CardModel rCard, char[] resultBuffer, PARSER_PARAM params) {

        if (rCard == null || resultBuffer == null || resultBuffer.length == 0 || params == null) {
            return RESULT.PARAM_FAILED;
        }

        // Read once and passed to every capitalize call below; when it is false, capitalize hands
        // strings back unchanged.
        boolean isFirstCharUpperCase = AppPreferenceManager.getFirstCharUpperCaseValue(context);

        // mSource for every field this call creates: 1 by default and 2 when mCardSide is REAR.
        // The organization merge later copies it from the gathered fields.
        int rPFieldSource = 1;

        if (params.mCardSide == CARD_SIDE.REAR) {
            rPFieldSource = 2;
        }

        boolean isESignature = false;
        boolean isPartial = false;

        if (params.mCardType == CARD_TYPE.ESIGNATURE) {
            isESignature = true;
        }

        if (params.mCardType == CARD_TYPE.PARTIAL) {
            isPartial = true;
        }

        // The count char is read as an int, so a buffer whose first char has value 3 is parsed as
        // three records.
        int rTotalFiledCount = resultBuffer[0];

        if (rTotalFiledCount <= 0) {
            return RESULT.NO_RESULT;
        }

        // Names, companies, departments and titles are held here by side and only moved into rCard
        // after the loop, because one organization entry can combine several records.
        ArrayList<CardFieldModel> rRearNameFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rFrontNameFieldList = new ArrayList<CardFieldModel>();

        ArrayList<CardFieldModel> rFrontCompanyFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rFrontDepartmentFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rFrontJobTitleFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rRearCompanyFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rRearDepartmentFieldList = new ArrayList<CardFieldModel>();
        ArrayList<CardFieldModel> rRearJobTitleFieldList = new ArrayList<CardFieldModel>();

        boolean isNewFrontName = true;
        boolean isNewRearName = true;

        // Only ever changed to FIELD_LIMIT, so one full list anywhere makes the whole call return
        // FIELD_LIMIT, even though the other records are still stored.
        int rRet = RESULT.SUCCESS;

        // Read cursor, starting just after the count. Each case of the first switch must leave it
        // on the record's type char so that the shared read below stays aligned.
        int rIPos = 1;

        // Carries the current record's field from the first switch through the data read and into
        // the second switch.
        CardFieldModel rFieldNew = null;

        for (int i = 0; i < rTotalFiledCount; i++) {

            // Filled only by the generic copy branch. Name and address records leave it "", and
            // the second-switch cases for them do not use it.
            String rStringCopy = "";

            // Without e-signature every field starts with its rectangle (left, top, right, bottom) before the type
            char rType = resultBuffer[isESignature == false ? rIPos + 4 : rIPos];

            // With or without a rectangle, rType is the same char that is read again as rDataType
            // below, so both switches always see the same type.
            switch (rType) {
                case '\u13bb': {
                    // Front name given as lines
                    if (isNewFrontName == true) {
                        rFieldNew = new CardFieldModel();
                        rFieldNew.mCardID = rCard.mID;
                        rFieldNew.mSource = rPFieldSource;
                        rFieldNew.mType = 1;
                        rFieldNew.mSubtype = 0;
                        // Because only one front name field is ever created, the list is always
                        // empty here, so that field is always the main one.
                        if (rFrontNameFieldList.size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                    } else {
                        rFieldNew = rFrontNameFieldList.get(rFrontNameFieldList.size() - 1);
                    }
                    if (isESignature == false) {
                        int rRectLeft = resultBuffer[rIPos++];
                        int rRectTop = resultBuffer[rIPos++];
                        int rRectRight = resultBuffer[rIPos++];
                        int rRectBottom = resultBuffer[rIPos++];
                        rFieldNew.mRect = new Rect(rRectLeft, rRectTop, rRectRight, rRectBottom);
                    }
                    // The flag is cleared only after the add, and the line-splitting branch below
                    // tests it, so the branch also runs for the record that created the field.
                    if (isNewFrontName == true) {
                        rFrontNameFieldList.add(rFieldNew);
                        isNewFrontName = false;
                    }
                    break;
                }
                case '\u13c7': {
                    // Rear name
                    if (isNewRearName == true) {
                        rFieldNew = new CardFieldModel();
                        rFieldNew.mCardID = rCard.mID;
                        rFieldNew.mType = 1;
                        rFieldNew.mSubtype = 0;
                        rFieldNew.mSource = rPFieldSource;
                        // Only the first rear name created in this call is main.
                        if (rRearNameFieldList.size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                    } else {
                        rFieldNew = rRearNameFieldList.get(rRearNameFieldList.size() - 1);
                    }
                    if (isESignature == false) {
                        int rRectLeft = resultBuffer[rIPos++];
                        int rRectTop = resultBuffer[rIPos++];
                        int rRectRight = resultBuffer[rIPos++];
                        int rRectBottom = resultBuffer[rIPos++];
                        rFieldNew.mRect = new Rect(rRectLeft, rRectTop, rRectRight, rRectBottom);
                    }
                    // On partial and e-signature cards the new rear name is added to the list.
                    // Otherwise it is not kept in rRearNameFieldList.
                    if (isNewRearName == true && (isPartial == true || isESignature == true)) {
                        rRearNameFieldList.add(rFieldNew);
                    }
                    // Reset so that the next rear name part record opens a new field instead of
                    // joining this one.
                    isNewRearName = true;
                    break;
                }
                case '\u13d4':
                case '\u13d5': {
                    // Rear name parts, rectangle is skipped
                    if (isNewRearName == true) {
                        CardFieldModel rNameField = new CardFieldModel();
                        rNameField.mCardID = rCard.mID;
                        rNameField.mType = 1;
                        rNameField.mSubtype = 0;
                        rNameField.mSource = rPFieldSource;
                        if (rRearNameFieldList.size() == 0) {
                            rNameField.mIsMain = true;
                        }
                        rRearNameFieldList.add(rNameField);
                        isNewRearName = false;
                    }
                    rFieldNew = rRearNameFieldList.get(rRearNameFieldList.size() - 1);
                    if (isESignature == false) {
                        rIPos = rIPos + 4;
                    }
                    break;
                }
                case '\u13d9':
                case '\u13da': {
                    // Front name parts, rectangle is skipped
                    if (isNewFrontName == true) {
                        // Same scheme as the rear parts above. Because isNewFrontName never
                        // returns to true, this either creates the single front name field or the
                        // code reuses it.
                        CardFieldModel rNameField = new CardFieldModel();
                        rNameField.mCardID = rCard.mID;
                        rNameField.mType = 1;
                        rNameField.mSubtype = 0;
                        rNameField.mSource = rPFieldSource;
                        if (rFrontNameFieldList.size() == 0) {
                            rNameField.mIsMain = true;
                        }
                        rFrontNameFieldList.add(rNameField);
                        isNewFrontName = false;
                    }
                    rFieldNew = rFrontNameFieldList.get(rFrontNameFieldList.size() - 1);
                    if (isESignature == false) {
                        rIPos = rIPos + 4;
                    }
                    break;
                }
                default: {
                    // Every other type gets a new field carrying its rectangle. Its type, subtype
                    // and destination list are chosen in the second switch.
                    rFieldNew = new CardFieldModel();
                    rFieldNew.mCardID = rCard.mID;
                    if (isESignature == false) {
                        int rRectLeft = resultBuffer[rIPos++];
                        int rRectTop = resultBuffer[rIPos++];
                        int rRectRight = resultBuffer[rIPos++];
                        int rRectBottom = resultBuffer[rIPos++];
                        rFieldNew.mRect = new Rect(rRectLeft, rRectTop, rRectRight, rRectBottom);
                    }
                    rFieldNew.mSource = rPFieldSource;
                    break;
                }
            }

            //Read string information from kernel result
            char rDataType = resultBuffer[rIPos++];

            int rDataLength = resultBuffer[rIPos++];

            if ((isPartial == true || isESignature == true || isNewFrontName == false) && rDataType == '\u13bb') {
                if (isESignature == true) {
                    // On e-signature cards the name text is skipped by advancing the cursor by its
                    // length, keeping the next record aligned.
                    rIPos = rIPos + rDataLength;
                } else {
                    // First line is the last name, the following lines the first name
                    rFieldNew.mData[1] = "";
                    rFieldNew.mData[3] = "";

                    int rLineCount = 0;

                    // The first line builds the last name (mData[3]) and all later lines build the
                    // first name (mData[1]), joined with no separator. For example
                    // "Lee\nAnn\nMarie" gives "Lee" and "AnnMarie". capitalize runs once on each
                    // finished string.
                    for (int i1 = 0; i1 < rDataLength; i1++) {
                        if (resultBuffer[rIPos] == '\n') {
                            rIPos++;
                            rLineCount++;
                        } else {
                            if (rLineCount == 0) {
                                rFieldNew.mData[3] = rFieldNew.mData[3] + resultBuffer[rIPos];
                                rIPos++;
                            } else {
                                rFieldNew.mData[1] = rFieldNew.mData[1] + resultBuffer[rIPos];
                                rIPos++;
                            }
                        }
                    }
                    rFieldNew.mData[3] = capitalize(rFieldNew.mData[3], isFirstCharUpperCase);
                    rFieldNew.mData[1] = capitalize(rFieldNew.mData[1], isFirstCharUpperCase);
                }
            } else if ((isPartial == true || isESignature == true) && rDataType == '\u13c7') {
                // Name given as parts separated by ';'
                String rNameString = "";
                // Copies the whole name text before splitting it.
                for (int i1 = 0; i1 < rDataLength; i1++) {
                    rNameString += resultBuffer[rIPos];
                    rIPos++;
                }
                // For example "x;Ann;y;Lee" gives mData[1]="Ann" and mData[3]="Lee". With fewer
                // than four parts, e.g. "Ann Lee", the whole text goes to mData[1] and mData[3] is
                // left untouched. split drops trailing empty strings, so "x;Ann;y;" has only three
                // parts and uses that fallback.
                String[] rNameParts = rNameString.split(";");
                if (rNameParts.length >= 4) {
                    rFieldNew.mData[1] = capitalize(rNameParts[1], isFirstCharUpperCase);
                    rFieldNew.mData[3] = capitalize(rNameParts[3], isFirstCharUpperCase);
                } else {
                    rFieldNew.mData[1] = capitalize(rNameString, isFirstCharUpperCase);
                }
            } else if (rDataType == '\u13ca' || rDataType == '\u13be') {
                // Address given as lines: street, line 1, state, postal code, country code
                rFieldNew.mType = 3;

                // Counts the newlines seen so far; the line being built is stored under this index
                // when its newline arrives. For "A\nB\nC\nD\nE" the parts are mData[0]="A",
                // mData[1]="B", mData[2]="C", mData[3]="D". The unterminated "E" is handled after
                // the loop.
                int rLineCount = 0;
                String rLineString = "";

                for (int i1 = 0; i1 < rDataLength; i1++) {
                    if (resultBuffer[rIPos] == '\n') {
                        if (rLineCount == 4) {
                            if (rDataType == '\u13ca') {
                                rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rLineString, 3);
                            } else {
                                rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rLineString, params.mRecogLang);
                            }
                            rFieldNew.mData[5] = rLineString;
                        } else {
                            rFieldNew.mData[rLineCount] = rLineString;
                        }
                        rIPos++;
                        rLineCount++;
                        rLineString = "";
                    } else {
                        rLineString += resultBuffer[rIPos];
                        rIPos++;
                    }
                }

                // The last line has no trailing newline, so it is only picked up here, and only
                // when it is the fifth line.
                if (rLineCount == 4 && rLineString.length() > 0) {
                    if (rDataType == '\u13ca') {
                        rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rLineString, 3);
                    } else {
                        rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rLineString, params.mRecogLang);
                    }
                    rFieldNew.mData[5] = rLineString;
                }

                // When there is no fifth line or its lookup found nothing, the default country
                // code from AddressUtil fills mData[5]. Its looked-up name fills mData[4].
                if (rFieldNew.mData[4] == null || rFieldNew.mData[4].length() == 0) {
                    String rDefaultCountryCode = AddressUtil.getDefaultCountryCode(context);
                    if (rDataType == '\u13ca') {
                        rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rDefaultCountryCode, 3);
                    } else {
                        rFieldNew.mData[4] = AddressUtil.queryCountryNameByCode(context, rDefaultCountryCode, params.mRecogLang);
                    }
                    rFieldNew.mData[5] = rDefaultCountryCode;
                }

                // Text with no newline at all becomes the street as a whole, e.g. "A B" gives
                // mData[0]="A B".
                if (rLineCount == 0) {
                    rFieldNew.mData[0] = rLineString;
                }

                // The parts are handed to the kernel as trimmed char arrays. Null or empty parts
                // are passed as null.
                char[] rAddrStreet = null;
                char[] rAddrCity = null;
                char[] rAddrState = null;
                char[] rAddrZipcode = null;
                char[] rAddrCountry = null;
                char[] rAddrCountryCode = null;

                if (rFieldNew.mData[0] != null && rFieldNew.mData[0].length() > 0) {
                    rAddrStreet = rFieldNew.mData[0].trim().toCharArray();
                }

                if (rFieldNew.mData[1] != null && rFieldNew.mData[1].length() > 0) {
                    rAddrCity = rFieldNew.mData[1].trim().toCharArray();
                }

                if (rFieldNew.mData[2] != null && rFieldNew.mData[2].length() > 0) {
                    rAddrState = rFieldNew.mData[2].trim().toCharArray();
                }

                if (rFieldNew.mData[3] != null && rFieldNew.mData[3].length() > 0) {
                    rAddrZipcode = rFieldNew.mData[3].trim().toCharArray();
                }

                if (rFieldNew.mData[4] != null && rFieldNew.mData[4].length() > 0) {
                    rAddrCountry = rFieldNew.mData[4].trim().toCharArray();
                }

                if (rFieldNew.mData[5] != null && rFieldNew.mData[5].length() > 0) {
                    rAddrCountryCode = rFieldNew.mData[5].trim().toCharArray();
                }

                // The system language is passed along with the recognition language to both the
                // format-id and the full-address calls.
                short rLanguage = AddressUtil.getSystemLanguage();

                int rFormatID;

                // mData[4] is empty here only when the lookup on the default country code also
                // returned nothing. In that case a 128-char buffer is handed to the kernel for it
                // to fill.
                if (rFieldNew.mData[4] != null && rFieldNew.mData[4].length() != 0) {
                    rFormatID = JNISDK_ADDR.AddressFormatID(rAddrStreet, rAddrCity,
                            rAddrState, rAddrZipcode,
                            rAddrCountry, -1,
                            rAddrCountryCode, params.mRecogLang,
                            rLanguage);
                } else {
                    // Let the kernel fill in the country name
                    char[] rCountry = new char[128];
                    Arrays.fill(rCountry, '\0');

                    rFormatID = JNISDK_ADDR.AddressFormatID(rAddrStreet, rAddrCity,
                            rAddrState, rAddrZipcode,
                            rCountry, -1,
                            rAddrCountryCode, params.mRecogLang,
                            rLanguage);
                    // trim also removes the '\0' padding, since it drops every char at or below '
                    // '.
                    rFieldNew.mData[4] = String.valueOf(rCountry).trim();
                }

                rFieldNew.mData[7] = String.valueOf(rFormatID); // use for format address

                // mValue is built by AddressUtil from the parts and the format id. Address fields
                // get mValueType 4, while the plain-text fields below get 1.
                rFieldNew.mValue = AddressUtil.getFullAddress(rFieldNew.mData[0],
                        rFieldNew.mData[1],
                        rFieldNew.mData[2],
                        rFieldNew.mData[3],
                        rFieldNew.mData[4],
                        rFieldNew.mData[5],
                        rFormatID,
                        params.mRecogLang,
                        rLanguage,
                        true);
                rFieldNew.mValueType = 4;
            } else {
                for (int i1 = 0; i1 < rDataLength; i1++) {
                    if (rIPos < resultBuffer.length) {
                        rStringCopy += resultBuffer[rIPos];
                        rIPos++;
                    }
                }
            }

            // Chooses the destination by type. Company, department and job title records go to the
            // side lists. The others go to rCard.mNormalizedFields with a cap per list: index 4
            // and 2 hold 6, index 1 holds 16, index 5 holds 6, index 6 holds 10 and index 10 holds
            // one. A record that finds its list full is dropped and rRet becomes FIELD_LIMIT.
            switch (rDataType) {
                case '\u13bc': {
                    rFieldNew.mValue = rStringCopy;
                    rFrontJobTitleFieldList.add(rFieldNew);
                    break;
                }
                case '\u13bd': {
                    rFieldNew.mValue = rStringCopy;
                    rFrontCompanyFieldList.add(rFieldNew);
                    break;
                }
                case '\u13be':
                case '\u13ca': {
                    // The first address in the list is main. E.g. with six addresses already
                    // present, a seventh record is dropped.
                    if (rCard.mNormalizedFields.get(4).size() < 6) {
                        if (rCard.mNormalizedFields.get(4).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mType = 3;
                        rFieldNew.mSubtype = 301;
                        rCard.mNormalizedFields.get(4).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13bf': {
                    // Entries in list 1 get subtypes 601, 603, 604, 606 or 607 by record type.
                    // Only the first entry in the list is main.
                    if (rCard.mNormalizedFields.get(1).size() < 16) {
                        if (rCard.mNormalizedFields.get(1).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 6;
                        rFieldNew.mSubtype = 601;
                        // '#' becomes ',', e.g. "12#34" turns into "12,34". Only the 601, 603 and
                        // 604 entries get this replacement.
                        rFieldNew.mValue = rStringCopy.replace('#', ',');
                        rCard.mNormalizedFields.get(1).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c0': {
                    if (rCard.mNormalizedFields.get(1).size() < 16) {
                        if (rCard.mNormalizedFields.get(1).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 6;
                        rFieldNew.mSubtype = 607;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(1).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c1': {
                    if (rCard.mNormalizedFields.get(1).size() < 16) {
                        if (rCard.mNormalizedFields.get(1).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 6;
                        rFieldNew.mSubtype = 606;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(1).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c2': {
                    if (rCard.mNormalizedFields.get(1).size() < 16) {
                        if (rCard.mNormalizedFields.get(1).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 6;
                        rFieldNew.mSubtype = 603;
                        rFieldNew.mValue = rStringCopy.replace('#', ',');
                        rCard.mNormalizedFields.get(1).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c3': {
                    if (rCard.mNormalizedFields.get(2).size() < 6) {
                        if (rCard.mNormalizedFields.get(2).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 7;
                        rFieldNew.mSubtype = 701;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(2).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c4': {
                    // List 10 holds a single field. If one exists with an empty mValue, this
                    // record's text is written into it and the new field object is discarded. An
                    // existing non-empty value makes this record count as FIELD_LIMIT.
                    if (rCard.mNormalizedFields.get(10).size() < 1) {
                        rFieldNew.mIsMain = true;
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 14;
                        rFieldNew.mSubtype = 0;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(10).add(rFieldNew);
                    } else {
                        if (StringUtil.isNotEmpty(rCard.mNormalizedFields.get(10).get(0).mValue)) {
                            rRet = RESULT.FIELD_LIMIT;
                        } else {
                            rCard.mNormalizedFields.get(10).get(0).mValue = rStringCopy;
                        }
                    }
                    break;
                }
                case '\u13c5': {
                    // The first entry in list 5 is main, and all entries get subtype 802.
                    if (rCard.mNormalizedFields.get(5).size() < 6) {
                        if (rCard.mNormalizedFields.get(5).size() == 0) {
                            rFieldNew.mIsMain = true;
                        } else {
                            rFieldNew.mIsMain = false;
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 8;
                        rFieldNew.mSubtype = 802;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(5).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13c8': {
                    rFieldNew.mValue = rStringCopy;
                    rRearJobTitleFieldList.add(rFieldNew);
                    break;
                }
                case '\u13c9': {
                    rFieldNew.mValue = rStringCopy;
                    rRearCompanyFieldList.add(rFieldNew);
                    break;
                }
                case '\u13cb': {
                    // Instant messaging on partial cards, phone otherwise
                    if (isPartial == true) {
                        // Entries in list 6 are never marked main, whatever their order.
                        if (rCard.mNormalizedFields.get(6).size() < 10) {
                            rFieldNew.mIsMain = false;
                            rFieldNew.mValueType = 1;
                            rFieldNew.mType = 9;
                            rFieldNew.mSubtype = 908;
                            rFieldNew.mValue = rStringCopy;
                            rCard.mNormalizedFields.get(6).add(rFieldNew);
                        } else {
                            rRet = RESULT.FIELD_LIMIT;
                        }
                    } else {
                        if (rCard.mNormalizedFields.get(1).size() < 16) {
                            if (rCard.mNormalizedFields.get(1).size() == 0) {
                                rFieldNew.mIsMain = true;
                            } else {
                                rFieldNew.mIsMain = false;
                            }
                            rFieldNew.mValueType = 1;
                            rFieldNew.mType = 6;
                            rFieldNew.mSubtype = 604;
                            rFieldNew.mValue = rStringCopy.replace('#', ',');
                            rCard.mNormalizedFields.get(1).add(rFieldNew);
                        } else {
                            rRet = RESULT.FIELD_LIMIT;
                        }
                    }
                    break;
                }
                case '\u13cd': {
                    if (rCard.mNormalizedFields.get(6).size() < 10) {
                        rFieldNew.mIsMain = false;
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 9;
                        rFieldNew.mSubtype = 901;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(6).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13ce': {
                    if (rCard.mNormalizedFields.get(6).size() < 10) {
                        rFieldNew.mIsMain = false;
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 9;
                        rFieldNew.mSubtype = 902;
                        rFieldNew.mValue = rStringCopy;
                        rCard.mNormalizedFields.get(6).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                    break;
                }
                case '\u13cf': {
                    rFieldNew.mValue = rStringCopy;
                    rFrontDepartmentFieldList.add(rFieldNew);
                    break;
                }
                case '\u13d0': {
                    rFieldNew.mValue = rStringCopy;
                    rRearDepartmentFieldList.add(rFieldNew);
                    break;
                }
                // Rear name parts overwrite their slot, so the last part record of a run wins.
                case '\u13d4': {
                    rFieldNew.mData[3] = capitalize(rStringCopy, isFirstCharUpperCase);
                    break;
                }
                case '\u13d5': {
                    rFieldNew.mData[1] = capitalize(rStringCopy, isFirstCharUpperCase);
                    break;
                }
                case '\u13d9': {
                    if (rFieldNew.mData[3] == null || rFieldNew.mData[3].length() == 0) {
                        rFieldNew.mData[3] = capitalize(rStringCopy, isFirstCharUpperCase);
                    }
                    break;
                }
                case '\u13da': {
                    if (rFieldNew.mData[1] == null || rFieldNew.mData[1].length() == 0) {
                        rFieldNew.mData[1] = capitalize(rStringCopy, isFirstCharUpperCase);
                    }
                    break;
                }
                default:
                    break;
            }

            // Each flag pairs the front and the rear type of one kind. Only the partial-card block
            // below uses them.
            boolean rCheckCompany = rDataType == '\u13c9' || rDataType == '\u13bd';
            boolean rCheckDepartment = rDataType == '\u13d0' || rDataType == '\u13cf';
            boolean rCheckJobTitle = rDataType == '\u13c8' || rDataType == '\u13bc';

            // Partial cards fill the organization fields right away
            if (isPartial == true && (rCheckCompany == true || rCheckDepartment == true || rCheckJobTitle == true)) {

                // The cap is checked before the loop, so once six organizations exist even a fill
                // into an existing empty slot is refused. Each record fills the first organization
                // with an empty slot of its kind. E.g. company A, title T, then company B give {A,
                // T} and {B}.
                if (rCard.mNormalizedFields.get(3).size() < 6) {
                    boolean rOrgUpdate = false;

                    for (CardFieldModel rOrgField : rCard.mNormalizedFields.get(3)) {

                        if (rCheckCompany == true) {
                            if (rOrgField.mData[1] == null || rOrgField.mData[1].length() == 0) {
                                rOrgField.mData[1] = rStringCopy;
                                rOrgField.mRect = rFieldNew.mRect;
                                if (rDataType == '\u13bd') {
                                    rOrgField.mData[2] =
                                            doPhonetic(context,
                                                    CardModelManager.getTrimCompany(StringUtil.filterNull(rStringCopy)),
                                                    params.mUILanguage);
                                }
                                // The display company follows whichever company lands on the main
                                // organization.
                                if (rOrgField.mIsMain == true) {
                                    rCard.mDisplayCompany = rStringCopy;
                                }
                                rOrgUpdate = true;
                                break;
                            }
                        } else if (rCheckDepartment == true) {
                            if (rOrgField.mData[4] == null || rOrgField.mData[4].length() == 0) {
                                rOrgField.mData[4] = rStringCopy;
                                rOrgField.mDepartmentRect = rFieldNew.mRect;
                                rOrgUpdate = true;
                                break;
                            }
                        } else {
                            if (rOrgField.mData[6] == null || rOrgField.mData[6].length() == 0) {
                                rOrgField.mData[6] = rStringCopy;
                                rOrgField.mJobTitleRect = rFieldNew.mRect;
                                rOrgUpdate = true;
                                break;
                            }
                        }
                    }

                    if (rOrgUpdate == false) {
                        // The first organization created is main. The display company is set only
                        // when that record is a company.
                        if (rCard.mNormalizedFields.get(3).size() == 0) {
                            rFieldNew.mIsMain = true;
                            if (rCheckCompany == true) {
                                rCard.mDisplayCompany = rStringCopy;
                            }
                        }
                        rFieldNew.mValueType = 1;
                        rFieldNew.mType = 100;
                        rFieldNew.mSubtype = 0;
                        if (rCheckCompany == true) {
                            rFieldNew.mData[1] = rStringCopy;
                            if (rDataType == '\u13bd') {
                                rFieldNew.mData[2]
                                        = doPhonetic(context,
                                        CardModelManager.getTrimCompany(StringUtil.filterNull(rStringCopy)),
                                        params.mUILanguage);
                            }
                        } else if (rCheckDepartment == true) {
                            rFieldNew.mData[4] = rStringCopy;
                            // The reused field keeps its rectangle in mRect as well as in the
                            // department or job title rectangle.
                            rFieldNew.mDepartmentRect = rFieldNew.mRect;
                        } else {
                            rFieldNew.mData[6] = rStringCopy;
                            rFieldNew.mJobTitleRect = rFieldNew.mRect;
                        }
                        rCard.mNormalizedFields.get(3).add(rFieldNew);
                    }
                } else {
                    rRet = RESULT.FIELD_LIMIT;
                }
            }
        }

        // Optional pass that rewrites selected list-1 values through JNISDK_CPN, using the country
        // code of the main address.
        if (params.mIsPhoneFormat == true) {

            String rCountryCodeStr = "";

            // If several address fields are main, the last one's code wins. With no address, the
            // empty string is passed to getSystemCountryCode.
            if (rCard.mNormalizedFields.get(4).size() > 0) {

                for (CardFieldModel rAddressField : rCard.mNormalizedFields.get(4)) {
                    if (rAddressField.mIsMain == true) {
                        rCountryCodeStr = rAddressField.mData[5];
                    }
                }

            }

            if (rCard.mNormalizedFields.get(1).size() > 0) {

                for (CardFieldModel rPhoneField : rCard.mNormalizedFields.get(1)) {

                    // Only subtypes 601, 602, 603, 607 and 608 are rewritten; 604 and 606 keep
                    // their text. This method never assigns 602 or 608, so those cases only match
                    // fields that were already on rCard.
                    switch (rPhoneField.mSubtype) {
                        case 601:
                        case 602:
                        case 603:
                        case 607:
                        case 608: {
                            // The output buffer is 16 chars longer than the input. Unused '\0'
                            // positions are removed by the trim below.
                            char[] rPhoneBuffer = new char[rPhoneField.mValue.length() + 16];

                            byte rCountryCode = AddressUtil.getSystemCountryCode(rCountryCodeStr);
                            JNISDK_CPN.CutPhoneNumber(rPhoneField.mValue.toCharArray(), rPhoneBuffer, rCountryCode, params.mIsAddCountryCode);

                            rPhoneField.mValue = String.valueOf(rPhoneBuffer).trim();

                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Re-add the phone fields in display order
        if (rCard.mNormalizedFields.get(1).size() > 0) {
            // ArrayList.clone is shallow, so the same field objects are put back in the order
            // addPhoneFieldsInOrder produces. The clone must come before the clear. The cast
            // requires list 1 to be an ArrayList.
            ArrayList<CardFieldModel> rPhoneFieldTmp = (ArrayList<CardFieldModel>) rCard.mNormalizedFields.get(1).clone();
            rCard.mNormalizedFields.get(1).clear();
            CardModelManager.addPhoneFieldsInOrder(rPhoneFieldTmp, rCard.mNormalizedFields.get(1));
        }

        // Cards other than partial ones build their organizations here from the side lists;
        // partial cards already did this inside the loop.
        if (isPartial == false) {

            // Department texts are joined with "/", front first then rear, e.g. front "A" and rear
            // "B" give "A/B". Their rectangles are united: (10,20,100,40) with (5,50,90,70) gives
            // (5,20,100,70).
            Rect rDepartRect = new Rect();
            String rDepartStr = "";
            for (CardFieldModel rFields : rFrontDepartmentFieldList) {

                if (isESignature == false) {
                    if (rFields.mRect != null) {
                        // new Rect() is all zeros and counts as empty, so the first rectangle seen
                        // replaces it instead of being merged with the origin.
                        if (rDepartRect.isEmpty()) {
                            rDepartRect = rFields.mRect;
                        } else {
                            rDepartRect.left = Math.min(rFields.mRect.left, rDepartRect.left);
                            rDepartRect.top = Math.min(rFields.mRect.top, rDepartRect.top);
                            rDepartRect.right = Math.max(rFields.mRect.right, rDepartRect.right);
                            rDepartRect.bottom = Math.max(rFields.mRect.bottom, rDepartRect.bottom);
                        }
                    }
                }

                if (rDepartStr.length() > 0) {
                    rDepartStr += "/";
                }
                rDepartStr += rFields.mValue;
            }

            for (CardFieldModel rFields : rRearDepartmentFieldList) {

                if (isESignature == false) {
                    if (rFields.mRect != null) {
                        if (rDepartRect.isEmpty()) {
                            rDepartRect = rFields.mRect;
                        } else {
                            rDepartRect.left = Math.min(rFields.mRect.left, rDepartRect.left);
                            rDepartRect.top = Math.min(rFields.mRect.top, rDepartRect.top);
                            rDepartRect.right = Math.max(rFields.mRect.right, rDepartRect.right);
                            rDepartRect.bottom = Math.max(rFields.mRect.bottom, rDepartRect.bottom);
                        }
                    }
                }

                if (rDepartStr.length() > 0) {
                    rDepartStr += "/";
                }
                rDepartStr += rFields.mValue;
            }

            // Job titles are joined and their rectangles united in the same way as departments.
            Rect rJobTitleRect = new Rect();
            String rTitleStr = "";
            for (CardFieldModel rFields : rFrontJobTitleFieldList) {

                if (isESignature == false) {
                    if (rFields.mRect != null) {
                        if (rJobTitleRect.isEmpty()) {
                            rJobTitleRect = rFields.mRect;
                        } else {
                            rJobTitleRect.left = Math.min(rFields.mRect.left, rJobTitleRect.left);
                            rJobTitleRect.top = Math.min(rFields.mRect.top, rJobTitleRect.top);
                            rJobTitleRect.right = Math.max(rFields.mRect.right, rJobTitleRect.right);
                            rJobTitleRect.bottom = Math.max(rFields.mRect.bottom, rJobTitleRect.bottom);
                        }
                    }
                }

                if (rTitleStr.length() > 0) {
                    rTitleStr += "/";
                }
                rTitleStr += rFields.mValue;
            }

            for (CardFieldModel rFields : rRearJobTitleFieldList) {

                if (isESignature == false) {
                    if (rFields.mRect != null) {
                        if (rJobTitleRect.isEmpty()) {
                            rJobTitleRect = rFields.mRect;
                        } else {
                            rJobTitleRect.left = Math.min(rFields.mRect.left, rJobTitleRect.left);
                            rJobTitleRect.top = Math.min(rFields.mRect.top, rJobTitleRect.top);
                            rJobTitleRect.right = Math.max(rFields.mRect.right, rJobTitleRect.right);
                            rJobTitleRect.bottom = Math.max(rFields.mRect.bottom, rJobTitleRect.bottom);
                        }
                    }
                }

                if (rTitleStr.length() > 0) {
                    rTitleStr += "/";
                }
                rTitleStr += rFields.mValue;
            }

            // Without any company, one organization holding only department and job title is
            // built. It is added only when at least one of them exists.
            if (rFrontCompanyFieldList.size() + rRearCompanyFieldList.size() == 0) {
                boolean hasDepartment = false;
                boolean hasJobTitle = false;

                rFieldNew = new CardFieldModel();
                rFieldNew.mCardID = rCard.mID;
                rFieldNew.mValueType = 1;
                rFieldNew.mType = 100;
                rFieldNew.mSubtype = 0;
                rFieldNew.mData[4] = rDepartStr;
                rFieldNew.mData[6] = rTitleStr;

                // A single department keeps its own rectangle, while several use the united one.
                // The source comes from the first department.
                if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() == 1) {
                    if (rFrontDepartmentFieldList.size() == 1) {
                        rFieldNew.mDepartmentRect = rFrontDepartmentFieldList.get(0).mRect;
                        rFieldNew.mSource = rFrontDepartmentFieldList.get(0).mSource;
                    } else {
                        rFieldNew.mDepartmentRect = rRearDepartmentFieldList.get(0).mRect;
                        rFieldNew.mSource = rRearDepartmentFieldList.get(0).mSource;
                    }
                    hasDepartment = true;
                } else if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() > 1) {
                    rFieldNew.mDepartmentRect = rDepartRect;
                    if (rFrontDepartmentFieldList.size() > 0) {
                        rFieldNew.mSource = rFrontDepartmentFieldList.get(0).mSource;
                    } else {
                        rFieldNew.mSource = rRearDepartmentFieldList.get(0).mSource;
                    }
                    hasDepartment = true;
                }

                if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() == 1) {
                    if (rFrontJobTitleFieldList.size() == 1) {
                        rFieldNew.mJobTitleRect = rFrontJobTitleFieldList.get(0).mRect;
                    } else {
                        rFieldNew.mJobTitleRect = rRearJobTitleFieldList.get(0).mRect;
                    }

                    // A job title supplies the source only when no department did.
                    if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() == 0) {
                        if (rFrontJobTitleFieldList.size() == 1) {
                            rFieldNew.mSource = rFrontJobTitleFieldList.get(0).mSource;
                        } else {
                            rFieldNew.mSource = rRearJobTitleFieldList.get(0).mSource;
                        }
                    }
                    hasJobTitle = true;
                } else if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() > 1) {
                    rFieldNew.mJobTitleRect = rJobTitleRect;
                    if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() == 0) {
                        if (rFrontJobTitleFieldList.size() > 0) {
                            rFieldNew.mSource = rFrontJobTitleFieldList.get(0).mSource;
                        } else if (rRearJobTitleFieldList.size() > 0) {
                            rFieldNew.mSource = rRearJobTitleFieldList.get(0).mSource;
                        }
                    }
                    hasJobTitle = true;
                }

                if (hasDepartment == true || hasJobTitle == true) {
                    if (rCard.mNormalizedFields.get(3).size() == 0) {
                        rFieldNew.mIsMain = true;
                        // The display company is cleared because this main organization has no
                        // company name.
                        rCard.mDisplayCompany = "";
                    }

                    if (rCard.mNormalizedFields.get(3).size() < 6) {
                        rCard.mNormalizedFields.get(3).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                }
            } else {
                // Each front company becomes its own organization. All of them share the same
                // joined department and job title strings and rectangles.
                for (CardFieldModel rFrontCompanyField : rFrontCompanyFieldList) {
                    rFieldNew = new CardFieldModel();
                    rFieldNew.mCardID = rCard.mID;
                    rFieldNew.mValueType = 1;
                    rFieldNew.mType = 100;
                    rFieldNew.mSubtype = 0;
                    rFieldNew.mRect = rFrontCompanyField.mRect;
                    rFieldNew.mSource = rFrontCompanyField.mSource;

                    if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() == 1) {
                        if (rFrontDepartmentFieldList.size() == 1) {
                            rFieldNew.mDepartmentRect = rFrontDepartmentFieldList.get(0).mRect;
                        } else {
                            rFieldNew.mDepartmentRect = rRearDepartmentFieldList.get(0).mRect;
                        }
                    } else if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() > 1) {
                        rFieldNew.mDepartmentRect = rDepartRect;
                    }

                    if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() == 1) {
                        if (rFrontJobTitleFieldList.size() == 1) {
                            rFieldNew.mJobTitleRect = rFrontJobTitleFieldList.get(0).mRect;
                        } else {
                            rFieldNew.mJobTitleRect = rRearJobTitleFieldList.get(0).mRect;
                        }
                    } else if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() > 1) {
                        rFieldNew.mJobTitleRect = rJobTitleRect;
                    }

                    rFieldNew.mData[1] = rFrontCompanyField.mValue;
                    rFieldNew.mData[2]
                            = doPhonetic(context,
                            CardModelManager.getTrimCompany(StringUtil.filterNull(rFrontCompanyField.mValue)),
                            params.mUILanguage);
                    rFieldNew.mData[4] = rDepartStr;
                    rFieldNew.mData[6] = rTitleStr;

                    // A front company is made main only when no organization exists yet and
                    // mRecogLang is 0, 1, 2, 15 or 16. With other values it stays non-main, which
                    // leaves the rear loop free to pick a main.
                    if (rCard.mNormalizedFields.get(3).size() == 0) {
                        switch (params.mRecogLang) {
                            case 0:
                            case 1:
                            case 2:
                            case 15:
                            case 16:
                                rFieldNew.mIsMain = true;
                                rCard.mDisplayCompany = rFrontCompanyField.mValue;
                                break;
                            default:
                                break;
                        }
                    }

                    if (rCard.mNormalizedFields.get(3).size() < 6) {
                        rCard.mNormalizedFields.get(3).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                }

                // Rear companies get no phonetic reading. The first one is made main when no
                // organization is main yet.
                for (CardFieldModel rRearCompanyField : rRearCompanyFieldList) {

                    rFieldNew = new CardFieldModel();
                    rFieldNew.mCardID = rCard.mID;
                    rFieldNew.mValueType = 1;
                    rFieldNew.mType = 100;
                    rFieldNew.mSubtype = 0;
                    rFieldNew.mData[1] = rRearCompanyField.mValue;
                    rFieldNew.mData[4] = rDepartStr;
                    rFieldNew.mRect = rRearCompanyField.mRect;
                    rFieldNew.mSource = rRearCompanyField.mSource;

                    if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() == 1) {
                        if (rRearDepartmentFieldList.size() == 1) {
                            rFieldNew.mDepartmentRect = rRearDepartmentFieldList.get(0).mRect;
                        } else {
                            rFieldNew.mDepartmentRect = rFrontDepartmentFieldList.get(0).mRect;
                        }
                    } else if (rFrontDepartmentFieldList.size() + rRearDepartmentFieldList.size() > 1) {
                        rFieldNew.mDepartmentRect = rDepartRect;
                    }

                    if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() == 1) {
                        if (rRearJobTitleFieldList.size() == 1) {
                            rFieldNew.mJobTitleRect = rRearJobTitleFieldList.get(0).mRect;
                        } else {
                            rFieldNew.mJobTitleRect = rFrontJobTitleFieldList.get(0).mRect;
                        }
                    } else if (rFrontJobTitleFieldList.size() + rRearJobTitleFieldList.size() > 1) {
                        rFieldNew.mJobTitleRect = rJobTitleRect;
                    }

                    rFieldNew.mData[6] = rTitleStr;

                    // Checks every organization, including those just added by the front loop.
                    boolean rHasMainOrg = false;
                    for (CardFieldModel rOrgField : rCard.mNormalizedFields.get(3)) {
                        if (rOrgField.mIsMain == true) {
                            rHasMainOrg = true;
                        }
                    }
                    if (rHasMainOrg == false && rCard.mNormalizedFields.get(3).size() < 6) {
                        rFieldNew.mIsMain = true;
                        rCard.mDisplayCompany = rRearCompanyField.mValue;
                    }

                    if (rCard.mNormalizedFields.get(3).size() < 6) {
                        rCard.mNormalizedFields.get(3).add(rFieldNew);
                    } else {
                        rRet = RESULT.FIELD_LIMIT;
                    }
                }
            }
        }

        // Front names are added before rear names to list 0, which holds at most four. The first
        // name added to an empty list becomes main and sets mDisplayName from the first and last
        // names, with an empty middle name.
        for (CardFieldModel rFields : rFrontNameFieldList) {
            // Phonetic readings are made only for mUILanguage 2 or 3, the only languages
            // getPhonetic handles.
            if (params.mUILanguage == 3 || params.mUILanguage == 2) {

                // The first-name reading is stored only when getPhonetic returns a valid string
                // for it. The last-name reading is stored whenever the last name is valid, even if
                // doPhonetic returns null.
                if (StringUtil.isValid(rFields.mData[1]) &&
                        StringUtil.isValid(getPhonetic(context, rFields.mData[1], params.mUILanguage))) {
                    rFields.mData[5] =
                            doPhonetic(context,
                                    rFields.mData[1],
                                    params.mUILanguage);
                }

                if (StringUtil.isValid(rFields.mData[3])) {
                    rFields.mData[7] =
                            doPhonetic(context,
                                    rFields.mData[3],
                                    params.mUILanguage);
                }
            }

            // Only an empty list 0 makes this field main and sets the display name. Names already
            // on rCard keep that role.
            if (rCard.mNormalizedFields.get(0).size() == 0) {
                rFields.mIsMain = true;
                rCard.mDisplayName = CardModelManager.getCombinedFullName(context,
                        rFields.mData[1], "", rFields.mData[3]);
            }

            if (rCard.mNormalizedFields.get(0).size() < 4) {
                rCard.mNormalizedFields.get(0).add(rFields);
            } else {
                rRet = RESULT.FIELD_LIMIT;
            }
        }
        // Rear names get no phonetic reading; otherwise they follow the same main and cap rules as
        // front names.
        for (CardFieldModel rFields : rRearNameFieldList) {
            if (rCard.mNormalizedFields.get(0).size() == 0) {
                rFields.mIsMain = true;
                rCard.mDisplayName = CardModelManager.getCombinedFullName(context,
                        rFields.mData[1], "", rFields.mData[3]);
            }

            if (rCard.mNormalizedFields.get(0).size() < 4) {
                rCard.mNormalizedFields.get(0).add(rFields);
            } else {
                rRet = RESULT.FIELD_LIMIT;
            }
        }
        return rRet;
    }

    /**
     * Returns getPhonetic's result. For language 2 only the part before the first '|' is kept,
     * e.g. "abc|def" gives "abc". A string without '|' comes back whole, and null stays null.
     */
    public static String doPhonetic(Context context, String targetString, int _Language) {
        String rString = getPhonetic(context, targetString, _Language);

        // Keep only the first reading, up to '|'
        if (rString != null && _Language == 2) {
            String newString = "";
            for (int rPos = 0; rPos < rString.length(); rPos++) {
                char rLetter = rString.charAt(rPos);
                if (rLetter == '|') {
                    return newString;
                } else {
                    newString += rLetter;
                }
            }
        }

        return rString;
    }

    /**
     * Returns the reading of targetString, or null. Language 3 maps each char through KSFindVoice.
     * Language 2 converts the whole string with JPFindVoice, which receives the app data
     * directory. Every other language gets null. The fixed 1025-char buffer means language-3 input
     * must be at most 1025 chars long.
     */
    public static String getPhonetic(Context context, String targetString, int _Language) {

        // The app data directory with a trailing separator, passed to JPFindVoice as bytes in the
        // platform default charset.
        String packagePath = context.getApplicationInfo().dataDir + File.separator;

        char rBuffer[] = new char[1025];

        if (_Language == 3) {
            for (int rPByte = 0; rPByte < targetString.length(); rPByte++) {
                char rPhonetic = JNISDK_PHONETIC.KSFindVoice(targetString.charAt(rPByte), 1);
                // A single char without a reading makes the whole result null rather than a
                // partial reading.
                if (rPhonetic == '\uffff') {
                    return null;
                }
                rBuffer[rPByte] = rPhonetic;
            }

            // trim drops the unused '\0' tail of the buffer.
            return String.valueOf(rBuffer).trim();

        }

        // Counts as success only when JPFindVoice returns 1.
        if (_Language == 2 && JNISDK_PHONETIC.JPFindVoice(targetString.toCharArray(), rBuffer, packagePath.getBytes(),
                (byte) 0) == 1) {
            return String.valueOf(rBuffer).trim();
        }

        return null;

    }

    /**
     * When enabled, upper-cases the first letter of the first word and lower-cases the rest of
     * that word. Later words keep their case, e.g. "mcDONALD jr" gives "Mcdonald jr". Null or
     * empty input comes back as given.
     */
    private static String capitalize(String str, boolean isEnabled) {

        if (!isEnabled || str == null || str.length() <= 0) {
            return str;
        }

        try {
            String[] words = str.split(" ");

            String capitalizedWord = "";

            // Input made only of spaces, e.g. "   ", splits into zero words and gives "".
            if (words == null || words.length <= 0) {
                return capitalizedWord;
            }
            // With a leading space words[0] is empty, so no word is capitalized: " ann" comes back
            // as "ann".
            if (words[0] != null) {
                if (words[0].length() > 1) {
                    capitalizedWord = words[0].substring(0, 1).toUpperCase() +
                            words[0].substring(1).toLowerCase();
                } else if (words[0].length() > 0) {
                    capitalizedWord = words[0].toUpperCase();
                }
            }

            // Empty words are skipped, so runs of spaces collapse to one, e.g. "ann  lee" gives
            // "Ann lee".
            for (int i = 1; i < words.length; i++) {
                if (words[i] != null && words[i].length() > 0) {
                    capitalizedWord += " " + words[i];
                }
            }

            return capitalizedWord.trim();

        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Logs a card at info level: its display values, then list by list the fields at indexes 0, 4,
     * 1, 2, 10, 5, 6 and 3, with separator lines between them. The organization entries call
     * toString on mRect, mDepartmentRect and mJobTitleRect, so each of those must be non-null.
     */
    public static void printCardModel(CardModel testCard) {

        Log.i("Hank", "ID=" + testCard.mID);
        Log.i("Hank", "DisplayName=" + testCard.mDisplayName);
        Log.i("Hank", "FirstName=" + testCard.mFirstName);
        Log.i("Hank", "LastName=" + testCard.mLastName);
        Log.i("Hank", "DisplayCompany=" + testCard.mDisplayCompany);
        Log.i("Hank", "DisplayAddress=" + testCard.mDisplayAddress);

        for (CardFieldModel field : testCard.mNormalizedFields.get(0)) {
            Log.i("Hank", "Name IsMain=" + field.mIsMain);
            Log.i("Hank", "Name FIRST_NAME=" + field.mData[1]);
            Log.i("Hank", "Name FIRST_PHONETIC_NAME=" + field.mData[5]);
            Log.i("Hank", "Name LAST_NAME=" + field.mData[3]);
            Log.i("Hank", "Name LAST_PHONETIC_NAME=" + field.mData[7]);
            Log.i("Hank", "Name MIDDLE_NAME=" + field.mData[2]);
            Log.i("Hank", "Name PREFIX_NAME=" + field.mData[0]);
            Log.i("Hank", "Name SUFFIX_NAME=" + field.mData[4]);
            Log.i("Hank", "Name NICKNAME=" + field.mData[8]);
        }

        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(4)) {
            Log.i("Hank", "Address IsMain=" + field.mIsMain);
            Log.i("Hank", "Address STREET=" + field.mData[0]);
            Log.i("Hank", "Address STATE=" + field.mData[2]);
            Log.i("Hank", "Address COUNTRY=" + field.mData[4]);
            Log.i("Hank", "Address COUNTRY_CODE=" + field.mData[5]);
            Log.i("Hank", "Address POSTAL_CODE=" + field.mData[3]);
            Log.i("Hank", "Address FORMAT_ID=" + field.mData[7]);
            Log.i("Hank", "Address mValue=" + field.mValue);
            Log.i("Hank", "Address mSubtype=" + field.mSubtype);
            Log.i("Hank", "Address mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(1)) {
            Log.i("Hank", "Phone IsMain=" + field.mIsMain);
            Log.i("Hank", "Phone mValue=" + field.mValue);
            Log.i("Hank", "Phone mSubtype=" + field.mSubtype);
            Log.i("Hank", "Phone mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(2)) {
            Log.i("Hank", "Email IsMain=" + field.mIsMain);
            Log.i("Hank", "Email mValue=" + field.mValue);
            Log.i("Hank", "Email mType=" + field.mType);
            Log.i("Hank", "Email mSubtype=" + field.mSubtype);
            Log.i("Hank", "Email mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(10)) {
            Log.i("Hank", "CRN mValue=" + field.mValue);
            Log.i("Hank", "CRN mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(5)) {
            Log.i("Hank", "Web IsMain=" + field.mIsMain);
            Log.i("Hank", "Web mValue=" + field.mValue);
            Log.i("Hank", "Web mType=" + field.mType);
            Log.i("Hank", "Web mSubtype=" + field.mSubtype);
            Log.i("Hank", "Web mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(6)) {
            Log.i("Hank", "IM IsMain=" + field.mIsMain);
            Log.i("Hank", "IM mValue=" + field.mValue);
            Log.i("Hank", "IM mType=" + field.mType);
            Log.i("Hank", "IM mSubtype=" + field.mSubtype);
            Log.i("Hank", "IM mSource=" + field.mSource);
        }
        Log.i("Hank", "===================================================================");

        for (CardFieldModel field : testCard.mNormalizedFields.get(3)) {
            Log.i("Hank", "ORG IsMain=" + field.mIsMain);
            Log.i("Hank", "ORG mValue=" + field.mValue);
            Log.i("Hank", "ORG COMPANY_NAME=" + field.mData[1]);
            Log.i("Hank", "ORG COMPANY_PHONETIC_NAME=" + field.mData[2]);
            Log.i("Hank", "ORG DEPARTMENT=" + field.mData[4]);
            Log.i("Hank", "ORG JOB_TITLE=" + field.mData[6]);
            Log.i("Hank", "ORG mSubtype=" + field.mSubtype);
            Log.i("Hank", "ORG mSource=" + field.mSource);

            Log.i("Hank", "ORG mRect.toString()=" + field.mRect.toString());
            Log.i("Hank", "ORG mDepartmentRect.toString()=" + field.mDepartmentRect.toString());
            Log.i("Hank", "ORG mJobTitleRect.toString()=" + field.mJobTitleRect.toString());
        }
        Log.i("Hank", "===================================================================");
    }

    /**
     * Value: 0: FRONT, 1: REAR
     */
    public final static class CARD_SIDE {
        /**
         * parseKernelResult compares mCardSide only against REAR, which sets mSource to 2. Any
         * other value counts as front.
         */
        public final static int FRONT = 0;
        public final static int REAR = 1;
    }

    /**
     * Card type
     */
    public final static class CARD_TYPE {
        /**
         * ALL turns on neither the partial nor the e-signature handling in parseKernelResult.
         */
        public final static int ALL = 0;
        public final static int PARTIAL = 1;
        public final static int ESIGNATURE = 2;
    }

    /**
     * Result from parsing.
     * 0: Successfully
     * -1 : No result
     * -2 : Failed
     * -3 : FieldModel is limited.
     * -10 : Invalid parameters
     */
    public final static class RESULT {
        /**
         * parseKernelResult returns PARAM_FAILED, NO_RESULT, SUCCESS or FIELD_LIMIT.
         */
        public final static int SUCCESS = 0;
        public final static int FIELD_LIMIT = -3;
        public final static int NO_RESULT = -1;
        public final static int FAILED = -2;
        public final static int PARAM_FAILED = -10;
    }

    /**
     * Parameters for parsing.
     * mUILanguage: fill-in fields display language
     * mCardSide: FRONT or REAR
     * mCardType: ALL, PARTIAL, or ESIGNATURE
     * mRecogLang: Recognition language.
     * mIsAddCountryCode: CPN is applied, is the original phone number with or without country code formatted.
     * mResult: original kernel result
     */
    public final static class PARSER_PARAM implements Serializable {
        /**
         * The values 2 and 3 turn on name phonetics in parseKernelResult. The value is also the
         * language for company phonetics.
         */
        public int mUILanguage = 1;
        public int mCardSide = CARD_SIDE.FRONT;
        public int mCardType = CARD_TYPE.ALL;
        public byte mRecogLang = 0x03;
        /**
         * When true, parseKernelResult rewrites selected list-1 values through JNISDK_CPN.
         */
        public boolean mIsPhoneFormat = false;
        /**
         * Passed unchanged to JNISDK_CPN.CutPhoneNumber.
         */
        public boolean mIsAddCountryCode = false;
        public char[] mResult = null;
    }
}
