/*
 * Orders groups of cards by the display name of each group's first card, case-insensitively in
 * ascending order, with null groups and groups whose first card has no name placed last.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.Comparator;

public class NameComparator implements Comparator<ArrayList<CardModel>> {

    // Constructor
    public NameComparator() {
        super();
    }

    /**
     * A non-null group must hold at least one card, since get(0) is read before any other check.
     * Two unnamed groups compare equal. For "bob" against "Alice" the result is positive, so
     * "Alice" comes first.
     */
    public int compare(ArrayList<CardModel> group1, ArrayList<CardModel> group2) {

        // Check if both are same object
        if (group1 == group2) {
            return 0;
        }

        // Null last
        if (group2 == null || group2.get(0).mDisplayName == null || group2.get(0).mDisplayName.length() == 0)
            return (group1 == null || group1.get(0).mDisplayName == null || group1.get(0).mDisplayName.length() == 0) ? 0 : -1;

        if (group1 == null || group1.get(0).mDisplayName == null || group1.get(0).mDisplayName.length() == 0)
            return 1;

        String name1 = group1.get(0).mDisplayName;
        String name2 = group2.get(0).mDisplayName;

        // Check if both strings are the same object
        if (name1 == name2) {
            return 0;
        }

        // Compare case non sensitive
        return name1.compareToIgnoreCase(name2);
    }
}
