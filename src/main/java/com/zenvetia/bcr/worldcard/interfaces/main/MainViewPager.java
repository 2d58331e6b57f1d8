/*
 * A ViewPager subclass with no added behavior; the constructor taking an AttributeSet is the one
 * used when it is inflated from a layout.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MainViewPager extends ViewPager{

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
