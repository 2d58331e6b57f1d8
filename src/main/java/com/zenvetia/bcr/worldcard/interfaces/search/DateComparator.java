/*
 * Orders cards by their modified-time string, newest text first, with cards that are null or have
 * no modified time placed after all the others.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class DateComparator implements Comparator<CardModel> {
    // Constructor
    public DateComparator() {
        super();
    }

    /**
     * Reverses a case-insensitive comparison of the two modified-time strings: if object1 has time
     * "a" and object2 has "b", then "b" compared with "a" is positive, so object1 sorts after
     * object2.
     */
    public int compare(CardModel object1, CardModel object2) {

        // Check if both are same object
        if (object1 == object2) {
            return 0;
        }

        // Null last
        if (object2 == null || object2.mModifiedTime == null
                || object2.mModifiedTime.length() == 0)
            return (object1 == null || object1.mModifiedTime == null
                    || object1.mModifiedTime.length() == 0) ? 0 : -1;
        if (object1 == null || object1.mModifiedTime == null
                || object1.mModifiedTime.length() == 0)
            return 1;

        String date1 = object1.mModifiedTime;
        String date2 = object2.mModifiedTime;

        // Check if both strings are the same object
        if (date1 == date2) {
            return 0;
        }

        // Compare case insensitive
        return date2.compareToIgnoreCase(date1);
    }

}
