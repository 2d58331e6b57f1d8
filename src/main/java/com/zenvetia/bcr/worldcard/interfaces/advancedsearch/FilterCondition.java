/*
 * Holds one advanced-search filter as public fields with no logic; the values list starts empty
 * rather than null.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import java.util.ArrayList;

public class FilterCondition {
    public long mID;
    public int mCondition;
    public String mLabel;
    public int mValueType;
    public int mFiledType;
    public String mValue1;
    public String mValue2;
    public ArrayList<String> mValues = new ArrayList<>();

    public FilterCondition() {
    }
}
