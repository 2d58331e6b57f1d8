/*
 * Backs an expandable list in which each group row shows an account's name and type, and each
 * child row shows one of that account's categories. The three lists are indexed in parallel: group
 * i takes mAccount_name[i], mAccount_type[i] and the category list mAccount_category[i], and the
 * name list alone sets the group count. Every row is inflated fresh from account_expand_item,
 * ignoring convertView, with height and text styling set in code. Child rows hide the type view.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

public class InfoDetailsAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> mAccount_name;
    private ArrayList<String> mAccount_type;
    private ArrayList<ArrayList<String>> mAccount_category;
    private Activity mActivity;
    /**
     * Row heights in density-independent units, turned into pixels by multiplying with mDPI.
     */
    private static int LIST_ITEM_HEIGHT = 70;
    private static int LIST_CHILD_ITEM_HEIGHT = 45;
    /**
     * Text sizes passed to setTextSize, which reads them as sp.
     */
    private static int NAME_TEXT_SIZE = 20;
    private static int TYPE_TEXT_SIZE = 14;
    private static int CATEGORY_TEXT_SIZE = 16;
    /**
     * Pixels per density-independent unit, supplied by the caller; defaults to 1.
     */
    private float mDPI = 1f;
    
    public InfoDetailsAdapter(Activity pAc, ArrayList<String> aName, ArrayList<String> aType, ArrayList<ArrayList<String>> aCategory, float pDPI) {
        mActivity = pAc;
        mAccount_name = aName;
        mAccount_type = aType;
        mAccount_category = aCategory;
        mDPI = pDPI;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return mAccount_category.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return mAccount_category.get(groupPosition).size();
    }

    /**
     * convertView is not reused; each call builds a new row.
     */
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String tTextName = mAccount_category.get(groupPosition).get(childPosition);
        return getGenericView(tTextName);
    }

    public Object getGroup(int groupPosition) {
        return mAccount_name.get(groupPosition);
    }

    public int getGroupCount() {
        return mAccount_name.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	String name = mAccount_name.get(groupPosition);
    	String type = mAccount_type.get(groupPosition);
    	return getParentView(name, type);
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public LinearLayout getParentView(String name,String type) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated with no parent, so the root's own layout parameters are dropped;
        // AbsListView.LayoutParams are set here because the list is an AbsListView. Height
        // example: 70 times an mDPI of 2.0 gives 140 pixels.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.account_expand_item, null);
        if (null != layout) {
        	AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(LIST_ITEM_HEIGHT*mDPI));
            layout.setLayoutParams(layoutParams);
            
            TextView tTextName = (TextView) layout.findViewById(R.id.account_name);
            if(null != tTextName) {
            	tTextName.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            	tTextName.setTextSize(NAME_TEXT_SIZE);
                tTextName.setText(name);
                tTextName.setTypeface(null,Typeface.BOLD);
                tTextName.setTextColor(Color.BLACK);
            }
            
            TextView tTextType = (TextView) layout.findViewById(R.id.account_type);
            if(null != tTextType) {
            	tTextType.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
               tTextType.setTextSize(TYPE_TEXT_SIZE);
                tTextType.setText(type);
                tTextType.setTextColor(Color.BLACK);
            }
        }            
        return layout;
    }
    
    
    public LinearLayout getGenericView(String textName) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.account_expand_item, null);
        if (null != layout) {
        	// Child rows are shorter, and the cast truncates, so 45 times an mDPI of 1.5 gives 67
        	// pixels rather than 67.5.
        	AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(LIST_CHILD_ITEM_HEIGHT*mDPI));
            layout.setLayoutParams(layoutParams);
            
            TextView tTextName = (TextView) layout.findViewById(R.id.account_name);
            if(null != tTextName) {
            	tTextName.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
               tTextName.setTextSize(CATEGORY_TEXT_SIZE);
                tTextName.setText(textName);
                tTextName.setTextColor(Color.BLACK);
            }
            
            TextView tTextType = (TextView) layout.findViewById(R.id.account_type);
            if(null != tTextType) {
            	// The child row reuses the group layout, so the type line is hidden to leave only
            	// the category name.
            	tTextType.setVisibility(View.GONE);
            }
        }            
        return layout;
    }
}
