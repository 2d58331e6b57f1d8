/*
 * Extends ViewPager to keep the scroll callback's page index fixed. It also catches the
 * IllegalArgumentException that ViewPager's touch interception can throw, returning false so the
 * touch is not intercepted.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    //是否禁止滑动

    private boolean mIsDisable = false;
    private int position = 0;

    //将position数设置为一个固定的值
    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        // Passes the field position, which stays 0, to the superclass for every scroll instead of
        // the page index it was given.
        super.onPageScrolled(this.position, offset, offsetPixels);
    }

    // 在onTouchEvent中 若是当前mIsDisable为true的话则不对滑动进行响应
    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        if (!mIsDisable) {
            return super.onTouchEvent(arg0);
        }
        return false;
    }

    //在拦截触摸事件中做处理
    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        try {
            return super.onInterceptTouchEvent(arg0);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
