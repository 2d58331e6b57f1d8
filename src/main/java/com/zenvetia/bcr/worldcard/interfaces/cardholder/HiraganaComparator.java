package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/*
 Hiragana Comparator.
 If the index of a CardModel is an English letter, it is sorted after the hiragana.
 */
public class HiraganaComparator implements Comparator<CardModel> {

  /**
   * Null or "#" sorts last. Letters are mapped to hiragana first; Latin A to Z then sorts after
   * the hiragana, and anything else sorts last.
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
	  l1 = CardModelManager.getHiragana(c1.mLetter.charAt(0));
	}
	
	if ((c2.mLetter != null) && (c2.mLetter.length() > 0)) {
	  l2 = CardModelManager.getHiragana(c2.mLetter.charAt(0));
	}
	
	// Map A ~ Z above the hiragana range
	if ((l1 >= 65) && (l1 <= 90)) {
	  l1 = (char) (l1 + 12435);
	} else if ((l1 >= 12354) && (l1 <= 12435)) {
	  // Already hiragana
	} else {
	  // A char outside both ranges sorts after c2, unless c2 is also outside them; such pairs
	  // are ordered by their chars.
	  if (!((l2 >= 65) && (l2 <= 90)) && !((l2 >= 12354) && (l2 <= 12435))) {
		return Character.compare(l1, l2);
	  }
	  return 1;
	}
	
	// Map A ~ Z above the hiragana range
	if ((l2 >= 65) && (l2 <= 90)) {
	  l2 = (char) (l2 + 12435);
	} else if ((l2 >= 12354) && (l2 <= 12435)) {
	  // Already hiragana
	} else {
	  return -1;
	}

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
