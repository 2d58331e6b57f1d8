package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/*
 NameComparator.
 By the Name property of the CardModel to sort, A ~ Z.
 If the Name property to null or a string of 0 length, will treat it as an empty string.
 */
public class NameComparator implements Comparator<CardModel> {

  /**
   * Blank names sort after named cards, and a blank name is set to "" on the card as a side
   * effect.
   */
  @Override
  public int compare(CardModel c1, CardModel c2) {
	if (c1 == c2) {
	  // equal
	  return 0;
	} else if ((c1 == null) && (c2 != null)) {
	  if ((c2.mDisplayName == null) || (c2.mDisplayName.length() == 0)) {
		return 0; // equal
	  } else {
		return 1;
	  }
	} else if ((c2 == null) && (c1 != null)) {
	  if ((c1.mDisplayName == null) || (c1.mDisplayName.length() == 0)) {
		return 0; // equal
	  } else {
		return -1;
	  }
	} else if ((c1 != null) && ((c1.mDisplayName == null) || (c1.mDisplayName.length() == 0))) {
	  c1.mDisplayName = "";
	  if ((c2 != null) && ((c2.mDisplayName == null) || (c2.mDisplayName.length() == 0))) {
		c2.mDisplayName = "";
		return 0; // equal
	  } else {
		return 1;
	  }
	} else if ((c2 != null) && ((c2.mDisplayName == null) || (c2.mDisplayName.length() == 0))) {
	  c2.mDisplayName = "";
	  return -1;
	}
	
	// Compared ignoring case, so "ann" and "Ann" are equal.
	int i = c1.mDisplayName.compareToIgnoreCase(c2.mDisplayName);

	if (i > 0) {
	  return 1;
	} else if (i < 0) {
	  return -1;
	}
	
	// c1 == c2
	return 0;
  }

}
