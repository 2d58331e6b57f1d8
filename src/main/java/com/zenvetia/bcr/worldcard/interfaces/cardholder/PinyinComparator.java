/*
 * Orders CardModel entries by their mLetter string, so that null cards, null letters and "#" sort
 * after every real letter and tie with each other.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator<CardModel> {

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
            // String.compareTo can return any magnitude, so it is reduced here to -1, 0 or 1.
            int sort = o1.mLetter.compareTo(o2.mLetter);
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
