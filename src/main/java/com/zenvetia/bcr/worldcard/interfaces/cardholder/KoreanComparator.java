package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/*
 Korean Comparator.
 If the index of a CardModel is an English letter, it is sorted after the Hangul jamo.
 */
public class KoreanComparator implements Comparator<CardModel> {

  /**
   * Null or "#" sorts last. Jamo come first, then Latin capitals; other characters sort last.
   */
  @Override
  public int compare(CardModel c1, CardModel c2) {
	if (c1 == c2) {
	  // equal
	  return 0;
	}
	else if ((c2 == null) || (c2.mLetter == null) || (c2.mLetter.equals("#"))) {
	  return ((c1 == null) || (c1.mLetter == null) || (c1.mLetter.equals("#"))) ? 0 : -1;
	}
	else if ((c1 == null) || (c1.mLetter == null) || (c1.mLetter.equals("#"))) {
	  return 1;
	}
	
	if (c1.mLetter.equals(c2.mLetter)) {
	  // equal
	  return 0;
	}
	
	char l1 = '#';
	char l2 = '#';

	if ((c1.mLetter != null) && (c1.mLetter.length() > 0)) {
	  l1 = c1.mLetter.charAt(0);
	}
	
	if ((c2.mLetter != null) && (c2.mLetter.length() > 0)) {
	  l2 = c2.mLetter.charAt(0);
	}
	
	// Map A ~ Z above the jamo range (12593 ~ 12622)
	if ((l1 >= 65) && (l1 <= 90)) {
	  l1 = (char) (l1 + 12622);
	} else if ((l1 >= 12593) && (l1 <= 12622)) {
	  // Already a jamo
	} else {
	  if (((l2 >= 65) && (l2 <= 90)) || ((l2 >= 12593) && (l2 <= 12622))) {
	    return 1;
	  }
	  return Character.compare(l1, l2);
	}
	
	// Map A ~ Z above the jamo range (12593 ~ 12622)
	if ((l2 >= 65) && (l2 <= 90)) {
	  l2 = (char) (l2 + 12622);
	} else if ((l2 >= 12593) && (l2 <= 12622)) {
	  // Already a jamo
	} else {
	  return -1;
	}
	
	// Only the first character is compared, so different letters that share a first character tie.
	int i = l1 - l2;
	if (i > 0) {
	  return 1;
	} else if (i < 0) {
	  return -1;
	}
	
	// c1 == c2
	return 0;
  }

}
