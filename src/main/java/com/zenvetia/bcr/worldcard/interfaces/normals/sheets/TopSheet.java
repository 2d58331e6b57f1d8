/*
 * Builds a full-width popup sheet of icon-and-title grid items with a caller-chosen column count
 * and shows it at a vertical position taken from an anchor view. The constructor inflates the
 * layout, sets the columns, fills the grid through getAdapter from the stored resource arrays and
 * creates the popup. show, isShowing and dismiss act on that popup. If the arrays are null or
 * differ in length, or the inflater or layout is missing, the popup stays null and those methods
 * do nothing or report false.
 */
package com.zenvetia.bcr.worldcard.interfaces.normals.sheets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopSheet {

    /**
     * Modes for show. COVER_VIEW puts the sheet's top edge at the anchor's top edge, and
     * APPEND_VIEW puts it just below the anchor. Any other value puts it at the top of the screen.
     * BottomSheet uses the opposite placement for the same two names.
     */
    public static final int COVER_VIEW = 0;
    public static final int APPEND_VIEW = 1;

    private LayoutInflater mLayoutInflater = null;
    private OnItemClickListener mListener = null;
    private PopupWindow mPopupWindow = null;
    private PopupWindow mMask = null;

    private int[] mItemImages = null;
    private int[] mItemTitles = null;

    public TopSheet(Context context, LayoutInflater inflater, int[] itemImages, int[] itemTitles, int column, OnItemClickListener listener) {
        super();

        mLayoutInflater = inflater;
        mListener = listener;
        mItemImages = itemImages;
        mItemTitles = itemTitles;
        // Images and titles are paired by index, so both arrays must exist and have the same
        // length before anything is built.
        if ((itemImages == null) || (itemTitles == null) || (itemImages.length != itemTitles.length)) return;
        if (mLayoutInflater == null) return;

        View rootView = mLayoutInflater.inflate(R.layout.popupwindow_topsheet, null);
        if (rootView == null) return;

        GridView gridView = (GridView) rootView.findViewById(R.id.gridView_Items);
        // column sets how many items share a row. For example, six items in three columns fill two
        // rows.
        gridView.setNumColumns(column);
        if (gridView != null) {
            gridView.setAdapter(getAdapter(context));
            if (mListener != null) gridView.setOnItemClickListener(mListener);
        }

        mMask = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMask.setFocusable(false);
        mMask.setBackgroundDrawable(new ColorDrawable(0xaaaaaaaa));

        mPopupWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
        // The window is focusable and outside-touchable, so it takes input and reacts to touches
        // outside it. This animation style plays when it is shown and dismissed.
        mPopupWindow.setAnimationStyle(R.style.animation_TopSheet);
    }

    /**
     * Builds one map per item, with the image resource id under "image" and the resolved title
     * string under "name". SimpleAdapter binds those keys, in order, to imageView and textView in
     * each cell. Images {a, b} with titles {t1, t2} give two cells. Returns null when the arrays
     * are missing or differ in length.
     */
    private ListAdapter getAdapter(Context context) {
        if ((mItemImages == null) || (mItemTitles == null) || (mItemImages.length != mItemTitles.length)) return null;

        List<Map<String, Object>> list = new ArrayList<>();
        for (int i=0; i<mItemImages.length; i++) {
            Map<String, Object> item = new HashMap<>();

            item.put("image", mItemImages[i]);
            item.put("name", context.getResources().getString(mItemTitles[i]));

            list.add(item);
        }

        return new SimpleAdapter(context, list, R.layout.item_topsheet, new String[] {"image", "name"}, new int[] {R.id.imageView, R.id.textView});
    }

    public void show(View anchor, int mode) {
        if ((anchor == null) || (mPopupWindow == null)) return;

        int[] pos = new int[2];
        // Example: an anchor at screen y 300 with height 120 gives y 300 for COVER_VIEW, 420 for
        // APPEND_VIEW and 0 otherwise. x stays 0 because the window spans the full width.
        anchor.getLocationOnScreen(pos);

        if (mode == COVER_VIEW)
            mPopupWindow.showAtLocation(anchor, Gravity.TOP, 0, pos[1]);
        else if (mode == APPEND_VIEW)
            mPopupWindow.showAtLocation(anchor, Gravity.TOP, 0, pos[1] + anchor.getHeight());
        else
            mPopupWindow.showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    /**
     * Reports false when the popup was never built.
     */
    public boolean isShowing() {
        return (mPopupWindow != null) && mPopupWindow.isShowing();
    }

    /**
     * Does nothing when construction stopped before the popup was created.
     */
    public void dismiss() {
        if (mPopupWindow != null) mPopupWindow.dismiss();
    }
}
