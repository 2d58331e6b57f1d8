/*
 * Orders groups by mNameExt, comparing characters case-insensitively and breaking ties by length
 * or case.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.Comparator;

public class CategoryNameComparatorNoCase implements Comparator<GroupModel> {
    public int compare(GroupModel arg1, GroupModel arg2) {

        // An invalid name always sorts first; two invalid names compare as equal.
        if (!StringUtil.isValid(arg1.mNameExt))
            return StringUtil.isValid(arg2.mNameExt) ? -1 : 0;
        if (!StringUtil.isValid(arg2.mNameExt))
            return 1;

        // Once a position matches ignoring case, differing lengths decide at once, so "ax"
        // precedes "Abc" despite its later letters. For equal lengths the case-sensitive
        // difference decides, so "ab" follows "Ab" because 'a' is 97 and 'A' is 65.
        for (int i = 0; i < arg1.mNameExt.length() && i < arg2.mNameExt.length(); i++) {
            int ret = String.valueOf(arg1.mNameExt.charAt(i)).compareToIgnoreCase(String.valueOf(arg2.mNameExt.charAt(i)));
            if (ret != 0)
                return ret;
            if (arg1.mNameExt.length() < arg2.mNameExt.length())
                return -1;
            if (arg2.mNameExt.length() < arg1.mNameExt.length())
                return 1;
            ret = String.valueOf(arg1.mNameExt.charAt(i)).compareTo(String.valueOf(arg2.mNameExt.charAt(i)));
            if (ret != 0)
                return ret;
        }
        return 0;
    }
}
