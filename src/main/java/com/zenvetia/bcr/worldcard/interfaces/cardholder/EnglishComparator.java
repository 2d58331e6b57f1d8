package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/*
 English Comparator.
 Cards with a null or "#" index are placed after the letters.
 */
public class EnglishComparator implements Comparator<CardModel> {

  /**
   * Null cards, null letters and "#" sort last.
   */
  @Override
  public int compare(CardModel c1, CardModel c2) {
	if (c1 == c2) {
	  // equal
	  return 0;
	}
	else if (((c1 == null) || (c1.mLetter == null) || (c1.mLetter.equals("#")))
		&& ((c2 == null) || (c2.mLetter == null) || (c2.mLetter.equals("#")))) {
	  // both sort last
	  return 0;
	}
	else if ((c2 == null) || (c2.mLetter == null) || (c2.mLetter.equals("#"))) {
	  return -1;
	}
	else if ((c1 == null) || (c1.mLetter == null) || (c1.mLetter.equals("#"))) {
	  return 1;
	}
	
	if (c1.mLetter.equals(c2.mLetter)) {
	  // equal
	  return 0;
	}
	
	// Ordered by UTF-16 code units, so case matters.
	int i = c1.mLetter.compareTo(c2.mLetter);
	
	if (i > 0) {
	  return 1;
	} else if (i < 0) {
	  return -1;
	}
	
	// c1 == c2
	return 0;
  }

}
