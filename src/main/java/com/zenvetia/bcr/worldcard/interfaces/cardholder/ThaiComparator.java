/*
 * Orders CardModel entries by the first character of mLetter, with null cards, null letters and
 * "#" last. Characters in 3585–3630 come first, then A–Z, then anything else.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class ThaiComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel o1, CardModel o2) {

        if (o1 == o2) {
            return 0;
        } else if (o2 == null || o2.mLetter == null || o2.mLetter.equals("#")) {
            return (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) ? 0 : -1;
        } else if (o1 == null || o1.mLetter == null || o1.mLetter.equals("#")) {
            return 1;
        } else if (o1.mLetter.equals(o2.mLetter)) {
            return 0;
        } else {

            char letter1 = (o1.mLetter != null && o1.mLetter.length() > 0 ? o1.mLetter
                    .charAt(0) : '#');
            char letter2 = (o2.mLetter != null && o2.mLetter.length() > 0 ? o2.mLetter
                    .charAt(0) : '#');

            // A–Z (65–90) is shifted by 3630 into 3695–3720, past the top of the 3585–3630 range.
            // For example, 'A' becomes 3695, so every in-range character sorts before any capital
            // letter.
            if (letter1 >= 65 && letter1 <= 90) {
                letter1 += 3630;
            } else if (letter1 >= 3585 && letter1 <= 3630) {
            } else {
                // A first char outside both ranges sorts after o2 unless o2 is also outside, in
                // which case the two chars are compared directly.
                if (!(letter2 >= 65 && letter2 <= 90) && !(letter2 >= 3585 && letter2 <= 3630)) {
                    return letter1 - letter2;
                }
                return 1;
            }

            // o2 is remapped the same way, so both values are on one scale before they are
            // subtracted.
            if (letter2 >= 65 && letter2 <= 90) {
                letter2 += 3630;
            } else if (letter2 >= 3585 && letter2 <= 3630) {
            } else {
                // o1 is supported but o2 is not, so o1 sorts first.
                return -1;
            }

            // The raw difference is returned, and only its sign matters to the sort.
            return letter1 - letter2;
        }
    }

}
