package com.zenvetia.cloudstorage;

import java.util.Comparator;

/**
 * Sort orders for cloud listings. Modified times are compared as strings, which is chronological
 * because every backend writes them in the same fixed-width UTC format; a missing time counts as
 * the oldest. Names compare without regard to case, a missing name first.
 */
public class CloudComparators {

    public static final Comparator<CloudEntry> MODIFIED_TIME_ASC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return compareStrings(lhs.mModifiedTime, rhs.mModifiedTime, false);
        }
    };

    public static final Comparator<CloudEntry> MODIFIED_TIME_DESC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return compareStrings(rhs.mModifiedTime, lhs.mModifiedTime, false);
        }
    };

    public static final Comparator<CloudEntry> FILE_SIZE_ASC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return Long.compare(lhs.mFileSize, rhs.mFileSize);
        }
    };

    public static final Comparator<CloudEntry> FILE_SIZE_DESC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return Long.compare(rhs.mFileSize, lhs.mFileSize);
        }
    };

    public static final Comparator<CloudEntry> NAME_ALPHABET_ASC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return compareStrings(lhs.mName, rhs.mName, true);
        }
    };

    public static final Comparator<CloudEntry> NAME_ALPHABET_DESC = new Comparator<CloudEntry>() {
        @Override
        public int compare(CloudEntry lhs, CloudEntry rhs) {
            return compareStrings(rhs.mName, lhs.mName, true);
        }
    };

    private static int compareStrings(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }
}
