/*
 * Builds an image-only grid popup 280 dp wide and shows it with its top-left corner on the anchor
 * view's top-left corner. The constructor inflates the layout, fills the grid through getAdapter
 * and creates the popup. show, isShowing and dismiss act on that popup, and do nothing or report
 * false when the inflater or the inflated layout was missing.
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
import com.zenvetia.bcr.worldcard.managers.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupSheet {

    /**
     * This field is public, so callers can reach the popup directly. It stays null if construction
     * stopped early.
     */
    public PopupWindow mPopupWindow = null;
    private PopupWindow mMask = null;

    public PopupSheet(Context context, LayoutInflater inflater, int[] itemImages, OnItemClickListener listener) {
        super();

        if (inflater == null) return;

        View rootView = inflater.inflate(R.layout.popupwindow_popupsheet, null);
        if (rootView == null) return;

        GridView gridView = (GridView) rootView.findViewById(R.id.gridView_Items);
        if (gridView != null) {
            gridView.setAdapter(getAdapter(context, itemImages));
            if (listener != null) gridView.setOnItemClickListener(listener);
        }

        mMask = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMask.setFocusable(false);
        mMask.setBackgroundDrawable(new ColorDrawable(0xaaaaaaaa));

        // The fixed width is given in dp and converted to pixels for the current screen density.
        // The height follows the content.
        mPopupWindow = new PopupWindow(rootView, (int)ImageManager.convertDpToPixel(280, context), LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Makes one map per image, holding its resource id under "image", which is bound to imageView
     * in each cell. A null array gives a null adapter, but the popup is still built; an empty
     * array gives an empty grid.
     */
    private ListAdapter getAdapter(Context context, int[] itemImages) {
        if (itemImages == null) return null;

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int itemImage : itemImages) {
            Map<String, Object> item = new HashMap<>();

            item.put("image", itemImage);

            list.add(item);
        }

        return new SimpleAdapter(context, list, R.layout.item_popupsheet, new String[] {"image"}, new int[] {R.id.imageView});
    }

    public void show(View anchor) {
        if ((anchor == null) || (mPopupWindow == null)) return;

        int[] pos = new int[2];
        anchor.getLocationOnScreen(pos);

        // START | TOP makes pos[0] and pos[1] offsets from the left and top. An anchor at screen
        // (40, 300) therefore puts the popup's corner at (40, 300), laid over the anchor rather
        // than beside it.
        mPopupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, pos[0], pos[1]);
    }

    public boolean isShowing() {
        return (mPopupWindow != null) && mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow != null) mPopupWindow.dismiss();
    }
}
