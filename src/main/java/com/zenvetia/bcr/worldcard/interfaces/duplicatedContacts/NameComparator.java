/*
 * Orders groups of cards by the display name of each group's first card, ignoring case. Groups
 * that are null, or whose first card has a null or empty name, sort after named groups. A non-null
 * group must be non-empty, because its first card is read without a check.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.Comparator;

// 以DisplayName進行名片群組排序
public class NameComparator implements Comparator<ArrayList<CardModel>> {

	@Override
	public int compare(ArrayList<CardModel> card1, ArrayList<CardModel> card2) {
		int ret = 0;

		if (card1 == card2)
			return 0;

		// card2 is checked first; when both groups lack a name they compare as equal.
		if ((card2 == null) || (card2.get(0).mDisplayName == null) || (card2.get(0).mDisplayName.length()==0))
			return ((card1 == null) || (card1.get(0).mDisplayName == null) || (card1.get(0).mDisplayName.length()==0)) ? 0 : -1;

		if ((card1 == null) || (card1.get(0).mDisplayName == null) || (card1.get(0).mDisplayName.length()==0))
			return 1;

		// A shortcut for identical string references; equal names held in different strings still
		// reach compareToIgnoreCase, which returns 0.
		if (card1.get(0).mDisplayName == card2.get(0).mDisplayName)
			return 0;

		ret = card1.get(0).mDisplayName.compareToIgnoreCase(card2.get(0).mDisplayName);

		// Reduces the comparison to -1, 0 or 1; for example, "adam" against "Bob" gives a negative
		// value and returns -1.
		if (ret > 0) {
			return 1;
		} else if (ret < 0) {
			return -1;
		} else {
			return 0;
		}
	}
}
