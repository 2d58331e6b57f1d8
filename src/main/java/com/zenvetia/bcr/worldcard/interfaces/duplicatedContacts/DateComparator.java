/*
 * Orders cards by their modification-time string in descending order, ignoring case. A null card,
 * or a card whose time is null or empty, sorts after every card that has a time.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class DateComparator implements Comparator<CardModel> {
    @Override
    public int compare(CardModel lhs, CardModel rhs) {
        if (lhs == rhs)
            return 0;

        // When rhs has no time, lhs goes first unless it also has none. For example, lhs "b"
        // against rhs "" gives -1.
        if (rhs == null || rhs.mModifiedTime == null || rhs.mModifiedTime.length() == 0)
            return (lhs == null || lhs.mModifiedTime == null || lhs.mModifiedTime.length() == 0) ? 0 : -1;

        if (lhs == null || lhs.mModifiedTime == null || lhs.mModifiedTime.length() == 0)
            return 1;

        if (lhs.mModifiedTime == rhs.mModifiedTime)
            return 0;

        // The operands are swapped to give descending order: lhs "b" against rhs "a" gives a
        // negative value, so -1 puts lhs first.
        int compare = rhs.mModifiedTime.compareToIgnoreCase(lhs.mModifiedTime);

        if (compare > 0) {
            return 1;
        } else if (compare < 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
