/*
 * Orders CardModel entries by the first character of mLetter, with null cards, null letters and
 * "#" last. Characters in 12549–12585 come first, then A–Z, then unsupported characters, which are
 * compared among themselves by raw char value.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

// Chinese Zhuyin
public class ZhuyinComparator implements Comparator<CardModel> {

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

            // A–Z (65–90) is shifted by 12585 into 12650–12675, just past 12585. For example, 'B'
            // (66) becomes 12651, so every in-range character sorts ahead of any capital letter.
            if (letter1 >= 65 && letter1 <= 90) {
                letter1 += 12585;
            } else if (letter1 >= 12549 && letter1 <= 12585) {
            } else {
                // An unsupported first char puts o1 after any supported o2.
                if ((letter2 >= 65 && letter2 <= 90) || (letter2 >= 12549 && letter2 <= 12585)) {
                    return 1;
                }
                // Neither character is supported, so the original char values decide the order.
                return letter1 < letter2 ? -1 : (letter1 > letter2 ? 1 : 0);
            }

            if (letter2 >= 65 && letter2 <= 90) {
                letter2 += 12585;
            } else if (letter2 >= 12549 && letter2 <= 12585) {
            } else {
                // Only o1 is supported, so it sorts before o2.
                return -1;
            }

            // After both remaps the difference is reduced to -1, 0 or 1.
            int sort = letter1 - letter2;
            if (sort > 0) {
                return 1;
            } else if (sort < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
