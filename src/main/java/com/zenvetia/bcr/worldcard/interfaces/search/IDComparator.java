package com.zenvetia.bcr.worldcard.interfaces.search;

import java.util.Comparator;

/**
 * Orders card IDs ascending, ignoring case, the same order the search's merge and intersection
 * scans compare with; null or empty IDs go last.
 */
public class IDComparator implements Comparator<String> {
    // Constructor
    public IDComparator() {
        super();
    }

    /**
     * null and "" count as equal and sort after any other ID: compare("a", null) is -1,
     * compare("", null) is 0.
     */
    public int compare(String id1, String id2) {

        // Check if both are same object
        if (id1 == id2) {
            return 0;
        }

        // Null last
        if (id2 == null || id2.length() == 0)
            return (id1 == null || id1.length() == 0) ? 0 : -1;
        if (id1 == null || id1.length() == 0)
            return 1;

        // Compare case insensitive
        return id1.compareToIgnoreCase(id2);
    }
}
