/*
 * Orders CardModel entries by the first character of mLetter alone, with null cards, null letters
 * and "#" placed last.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

// Chinese Stroke
public class StrokeComparator implements Comparator<CardModel> {

	@Override
	public int compare(CardModel o1, CardModel o2) {
		if(o1 == o2){
			return 0;
		}else if (o2 == null || o2.mLetter == null || o2.mLetter.equals("#")) {
			return (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) ? 0 : -1;
		} else if (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) {
			return 1;
		}else if(o1.mLetter.equals(o2.mLetter)){
			return 0;
		} else {

            // mLetter is non-null here, so only an empty letter falls back to '#'. Letters that
            // differ but share a first character, such as "AB" and "AC", compare as 0, so the sort
            // treats them as equal.
            final char letter1 = (o1.mLetter != null && o1.mLetter.length() > 0 ? o1.mLetter
                    .charAt(0) : '#');
            final char letter2 = (o2.mLetter != null && o2.mLetter.length() > 0 ? o2.mLetter
                    .charAt(0) : '#');
			// The char difference is reduced to its sign.
			int sort = letter1 - letter2;
			if(sort > 0){
				return 1;
			}else if(sort < 0){
				return -1;
			}else{
				return 0;
			}
		}
	}

}
