/*
 * setViewPager clears the strip, registers a PageListener on the pager and builds one tab per
 * adapter page. From then on, the pager's scroll position flows through PageListener into
 * TabStrip, which redraws the underline, and into scrollToTab, which keeps the current tab in
 * view; page selection sets each tab's selected state. Indicator and divider colours live in
 * TabStrip and are chosen per tab by index modulo the array length. setCustomTabView only affects
 * tabs built afterwards, so it has to be called before setViewPager.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.slidingtab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page, sharing the width when they fit. A tap on a tab
 * selects its page; the current page's tab is marked selected and underlined with the indicator
 * colour, and the underline follows the pager while it scrolls. Optional dividers separate tabs.
 * Tab titles and the tab text colours come from the adapter's getTabTitleID(int) (a string
 * resource) and getTabSelectorID() (a colour resource, -1 for none) when it has them, as
 * DuplicatedFragmentPagerAdapter does; otherwise from getPageTitle(int).
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Converted to pixels with the screen density when drawing, so 3 dp at density 2 gives a
     * 6-pixel underline.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int DIVIDER_WIDTH_DP = 1;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * A value of 0 means no custom layout, and tabs are plain TextViews.
     */
    private int mTabViewLayoutId = 0;
    private int mTabViewTextViewId = 0;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the scroll view's width, so the weighted tabs share
        // it when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from layoutResId, its title going into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Each tab takes colour index position modulo the array length, so a single colour applies to
     * every tab. The change shows on the next draw.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed even when viewPager is null, which leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        ColorStateList textColors = null;
        Integer selectorId = callAdapter(adapter, "getTabSelectorID");
        // The value -1 means the adapter offers no colour selector, and the tab text keeps its
        // default colours.
        if (selectorId != null && selectorId != -1) {
            textColors = ContextCompat.getColorStateList(getContext(), selectorId);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;
            // If the custom layout lacks a TextView with mTabViewTextViewId, titleView stays null
            // and a plain centred TextView replaces the inflated view.
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                titleView = tabView.findViewById(mTabViewTextViewId);
            }
            if (titleView == null) {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                // 12 dp of padding on every side, converted to pixels for this screen.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }
            Integer titleId = callAdapter(adapter, "getTabTitleID", i);
            // A title resource from getTabTitleID takes precedence over getPageTitle(i).
            titleView.setText(titleId != null ? getResources().getString(titleId) : adapter.getPageTitle(i));
            if (textColors != null) {
                titleView.setTextColor(textColors);
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Sets the underline and selected state for the pager's current page at once, without
        // waiting for the first scroll or selection event.
        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
        selectTab(mViewPager.getCurrentItem());
    }

    /**
     * Result of the adapter's public int method of that name (with an int argument when one is
     * given), or null when the adapter has no such method.
     */
    private static Integer callAdapter(PagerAdapter adapter, String name, int... args) {
        // getMethod finds only public methods, inherited ones included, and invoke boxes an int
        // result into an Integer. A missing method, an exception thrown inside the method, or a
        // non-Integer result all end in null.
        try {
            if (args.length == 0) {
                return (Integer) adapter.getClass().getMethod(name).invoke(adapter);
            }
            return (Integer) adapter.getClass().getMethod(name, int.class).invoke(adapter, args[0]);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // The strip scrolls so the tab's left edge, plus the scrolled part of its width, is at
            // the start. For example, left 200, width 100 and offset 0.5 give scrollTo(250, 0).
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions with no tab are ignored, so a tab count that does not match the page count
            // cannot index past the strip.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the indicator under the current tab and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Defaults to a white underline and invisible dividers until the setters are called.
         */
        int[] mIndicatorColors = {Color.WHITE};
        int[] mDividerColors = {Color.TRANSPARENT};
        private int mPosition = 0;
        private float mOffset = 0f;
        private final Paint mPaint = new Paint();
        private final float mDensity;

        TabStrip(Context context) {
            super(context);
            // Without this call a LinearLayout skips onDraw, and neither the underline nor the
            // dividers would appear.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mDensity = getResources().getDisplayMetrics().density;
        }

        void onPageScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        private static int colorAt(int[] colors, int position) {
            // An empty array yields transparent instead of a division by zero.
            return colors.length > 0 ? colors[position % colors.length] : Color.TRANSPARENT;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            // The underline is drawn only when mPosition names an existing tab.
            if (count > 0 && mPosition < count) {
                View tab = getChildAt(mPosition);
                float left = tab.getLeft();
                float right = tab.getRight();
                int color = colorAt(mIndicatorColors, mPosition);
                // While the pager moves towards the next page the underline slides (and blends its
                // colour) towards the next tab.
                if (mOffset > 0f && mPosition < count - 1) {
                    View next = getChildAt(mPosition + 1);
                    // Linear interpolation by offset. With the current tab at 0 to 100, the next
                    // at 100 to 200 and offset 0.25, the underline spans 25 to 125.
                    left = mOffset * next.getLeft() + (1f - mOffset) * left;
                    right = mOffset * next.getRight() + (1f - mOffset) * right;
                    // The offset weights the next tab's colour, so it takes over fully as the
                    // offset nears 1.
                    color = blend(colorAt(mIndicatorColors, mPosition + 1), color, mOffset);
                }
                mPaint.setColor(color);
                canvas.drawRect(left, height - INDICATOR_HEIGHT_DP * mDensity, right, height, mPaint);
            }
            // Dividers cover the middle half of the height, from 25% to 75%.
            float dividerTop = height * 0.25f;
            // There are count minus 1 dividers, each at the right edge of a tab except the last,
            // and each coloured by that tab's index.
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(colorAt(mDividerColors, i));
                canvas.drawRect(tab.getRight(), dividerTop, tab.getRight() + DIVIDER_WIDTH_DP * mDensity, height - dividerTop, mPaint);
            }
        }

        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // Each channel is mixed separately and truncated. White as color1, black as color2 and
            // ratio 0.25 give 63 per colour channel.
            return Color.argb((int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
