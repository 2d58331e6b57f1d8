/*
 * Orders CardModel entries by mLetter, with null cards, null letters and "#" last, and with one
 * correction for the Swedish alphabet.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class SwedenComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel o1, CardModel o2) {

        if (o1 == o2) {
            return 0;
        } else if (o2 == null || o2.mLetter == null || o2.mLetter.equals("#")) {
            return (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) ? 0 : -1;
        } else if (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) {
            return 1;
        } else if (o1.mLetter.equals("Å") && o2.mLetter.equals("Ä")) {
            return -1;
        } else if (o1.mLetter.equals("Ä") && o2.mLetter.equals("Å")) {
            return 1;
        } else if (o1.mLetter.equals(o2.mLetter)) {
            return 0;
        } else {
            // The raw compareTo result is returned, so callers get magnitudes and not just -1 or
            // 1.
            return o1.mLetter.compareTo(o2.mLetter);
        }

    }

}
