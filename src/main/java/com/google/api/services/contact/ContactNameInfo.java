/*
 * Holds a contact's name parts, all defaulting to empty strings, and joins them into a display
 * name or a phonetic name for a chosen order code. CHINESE_FORMAT and ENGLISH_FORMAT fix the
 * order, while AUTO_FORMAT, like any other code, lets isCJKString pick both the order and whether
 * a space is inserted. Each label pattern holds two %d slots, and the KW constants are the
 * bracketed tags for name sets numbered 2 to 4.
 */
package com.google.api.services.contact;

public class ContactNameInfo {
    public static final int AUTO_FORMAT = 0;
    public static final int CHINESE_FORMAT = 1;
    public static final int ENGLISH_FORMAT = 2;

    public static final String PREFIX_NAME_LABEL = "Prefix%d[pf%d]";
    public static final String FIRST_NAME_LABEL = "First Name%d[fn%d]";
    public static final String MIDDLE_NAME_LABEL = "Middle Name%d[mn%d]";
    public static final String LAST_NAME_LABEL = "Last Name%d[ln%d]";
    public static final String SUFFIX_NAME_LABEL = "Suffix%d[sf%d]";
    public static final String FIRST_NAME_YOMI_LABEL = "Phonetic First%d[pfn%d]";
    public static final String LAST_NAME_YOMI_LABEL = "Phonetic Last%d[pln%d]";

    public static final String PREFIX_NAME2_KW = "[pf2]";
    public static final String FIRST_NAME2_KW = "[fn2]";
    public static final String MIDDLE_NAME2_KW = "[mn2]";
    public static final String LAST_NAME2_KW = "[ln2]";
    public static final String SUFFIX_NAME2_KW = "[sf2]";

    public static final String PREFIX_NAME3_KW = "[pf3]";
    public static final String FIRST_NAME3_KW = "[fn3]";
    public static final String MIDDLE_NAME3_KW = "[mn3]";
    public static final String LAST_NAME3_KW = "[ln3]";
    public static final String SUFFIX_NAME3_KW = "[sf3]";

    public static final String PREFIX_NAME4_KW = "[pf4]";
    public static final String FIRST_NAME4_KW = "[fn4]";
    public static final String MIDDLE_NAME4_KW = "[mn4]";
    public static final String LAST_NAME4_KW = "[ln4]";
    public static final String SUFFIX_NAME4_KW = "[sf4]";

    public static final String FIRST_NAME2_YOMI_KW = "[pfn2]";
    public static final String LAST_NAME2_YOMI_KW = "[pln2]";
    public static final String FIRST_NAME3_YOMI_KW = "[pfn3]";
    public static final String LAST_NAME3_YOMI_KW = "[pln3]";
    public static final String FIRST_NAME4_YOMI_KW = "[pfn4]";
    public static final String LAST_NAME4_YOMI_KW = "[pln4]";

    public String mFirst = "";
    public String mFirstPhonetic = "";
    public String mMiddle = "";
    public String mLast = "";
    public String mLastPhonetic = "";
    public String mPrefix = "";
    public String mSuffix = "";

    public boolean mIsMain = false;

    /**
     * CHINESE_FORMAT joins last then first and ENGLISH_FORMAT first then last, adding a space only
     * when the joined text has no char in isCJKString's ranges. Any other code tests last+first:
     * with no such char it returns first, space, last, otherwise last+first with no space. Middle,
     * prefix and suffix are not used. Example: first "John", last "Smith" in AUTO_FORMAT gives
     * "John Smith"; with an empty last name the space is still added, giving "John " with a
     * trailing space.
     */
    public String getFullName(int nameOrder) {
        String fullName;
        if (nameOrder == CHINESE_FORMAT) {
            fullName = mLast + mFirst;
            if (!isCJKString(fullName)) {
                return mLast + " " + mFirst;
            } else {
                return fullName;
            }
        } else if (nameOrder == ENGLISH_FORMAT) {
            fullName = mFirst + mLast;
            if (!isCJKString(fullName)) {
                return mFirst + " " + mLast;
            } else {
                return fullName;
            }
        } else {
            String fullName1 = mLast + mFirst;
            if (!isCJKString(fullName1)) {
                return mFirst + " " + mLast;
            } else {
                return fullName1;
            }
        }
    }

    /**
     * Phonetic parts are always joined with no space. CHINESE_FORMAT gives last then first and
     * ENGLISH_FORMAT first then last; for any other code the order is chosen by testing the
     * non-phonetic mLast+mFirst with isCJKString, not the phonetic text, so the result depends on
     * mLast and mFirst as well.
     */
    public String getFullNamePhonetic(int nameOrder) {
        if (nameOrder == CHINESE_FORMAT) {
            return mLastPhonetic + mFirstPhonetic;
        } else if (nameOrder == ENGLISH_FORMAT) {
            return mFirstPhonetic + mLastPhonetic;
        } else {
            String tmpName = mLast + mFirst;
            String tmpPhone = mLastPhonetic + mFirstPhonetic;
            if (!isCJKString(tmpName)) {
                return mFirstPhonetic + mLastPhonetic;
            } else {
                return tmpPhone;
            }
        }
    }

    /**
     * Returns true as soon as any char falls in one of the listed inclusive ranges; null or empty
     * input returns false. Chars are UTF-16 units, so a code point above 0xFFFF is seen as two
     * surrogate halves, which lie outside every listed range.
     */
    private static boolean isCJKString(String str) {
        if ((str != null) && (str.length() != 0)) {

            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (((ch >= 0x3400) && (ch <= 0x4db5))
                        || ((ch >= 0x4e00) && (ch <= 0x9fbb))
                        || ((ch >= 0xf900) && (ch <= 0xfa2d))
                        || ((ch >= 0xfa30) && (ch <= 0xfa6a))
                        || ((ch >= 0xfa70) && (ch <= 0xfad9))
                        || ((ch >= 0xff66) && (ch <= 0xff9d))
                        || ((ch >= 0xffa1) && (ch <= 0xffdc))
                        || ((ch >= 0x3100) && (ch <= 0x312f))
                        || ((ch >= 0x3040) && (ch <= 0x30ff))
                        || ((ch >= 0x31f0) && (ch <= 0x31ff))
                        || ((ch >= 0xac00) && (ch <= 0xd7af))
                        || ((ch >= 0x1100) && (ch <= 0x11ff))
                        || ((ch >= 0x3130) && (ch <= 0x318f))
                ) {
                    return true;
                }
            }

        }
        return false;
    }
}
