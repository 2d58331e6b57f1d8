/*
 * Adapts the fragment's parallel lists to an ExpandableListView: group rows show an account name
 * and type, and child rows show one group title. It reads the list objects it is given as they
 * are, so its positions match the caller's group ID list. It builds a new row from
 * phone_account_expand_item on each request, sizing rows by the density passed in.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

public class InfoDetailsAdapter extends BaseExpandableListAdapter {

	private Activity mActivity;
	private ArrayList<String> mAccount_name;
	private ArrayList<String> mAccount_type;
	private ArrayList<ArrayList<String>> mAccount_category;

	/**
	 * These sizes go to TextView.setTextSize, which reads them as scaled pixels.
	 */
	private static int CATEGORY_TEXT_SIZE = 16;
	private static int NAME_TEXT_SIZE = 20;
	private static int TYPE_TEXT_SIZE = 14;
	/**
	 * Row heights in dp, multiplied by mDPI into pixels: at density 2.0 a group row is 140 px and
	 * a child row 90 px.
	 */
	private static int LIST_ITEM_HEIGHT = 70;
	private static int LIST_CHILD_ITEM_HEIGHT = 45;
	private float mDPI = 1.0f;

	public InfoDetailsAdapter(Activity act, ArrayList<String> accountName,
			ArrayList<String> accountType,
			ArrayList<ArrayList<String>> category, float dp) {
		mActivity = act;
		mAccount_name = accountName;
		mAccount_type = accountType;
		mAccount_category = category;
		mDPI = dp;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mAccount_category.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// IDs are just positions, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 when there are no groups at all, instead of indexing an empty list.
		if (mAccount_category.size() == 0)
			return mAccount_category.size();
		else
			return mAccount_category.get(groupPosition).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a new row.
		return getGenericView(mAccount_category.get(groupPosition).get(
				childPosition));
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mAccount_name.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mAccount_name.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout layout = getParentView(
				mAccount_name.get(groupPosition), mAccount_type.get(groupPosition));
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a group row: bold name text with the account type shown beneath it.
	 */
	public LinearLayout getParentView(String name, String type) {

		LayoutInflater infalInflater = mActivity.getLayoutInflater();

		LinearLayout v = (LinearLayout) infalInflater.inflate(R.layout.phone_account_expand_item,
				null);

		if (v != null) {
			// The (int) cast truncates: at density 1.5 the group row is 105 px.
			v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (LIST_ITEM_HEIGHT * mDPI)));

			TextView view = (TextView) v.findViewById(R.id.account_name);

			if (view != null) {
				view.setGravity(android.view.Gravity.CENTER_VERTICAL
						| android.view.Gravity.LEFT);
				view.setTextSize(NAME_TEXT_SIZE);
				view.setText(name);
				view.setTypeface(null, android.graphics.Typeface.BOLD);
				view.setTextColor(Color.BLACK);
			}

			view = (TextView) v.findViewById(R.id.account_type);

			if (view != null) {
				view.setGravity(android.view.Gravity.CENTER_VERTICAL
						| android.view.Gravity.LEFT);
				view.setTextSize(TYPE_TEXT_SIZE);
				view.setText(type);
				view.setTextColor(Color.BLACK);
			}
		}

		return v;
	}

	/**
	 * Builds a child row from the same layout as a group row, with smaller text and a shorter
	 * height.
	 */
	public LinearLayout getGenericView(String name) {
		LayoutInflater infalInflater = mActivity.getLayoutInflater();

		LinearLayout v = (LinearLayout) infalInflater.inflate(R.layout.phone_account_expand_item,
				null);

		if (v != null) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (LIST_CHILD_ITEM_HEIGHT * mDPI));

			v.setLayoutParams(lp);

			TextView view = (TextView) v.findViewById(R.id.account_name);

			if (view != null) {
				view.setGravity(android.view.Gravity.CENTER_VERTICAL
						| android.view.Gravity.LEFT);
				view.setTextSize(CATEGORY_TEXT_SIZE);
				view.setText(name);
				view.setTextColor(Color.BLACK);
			}

			view = (TextView) v.findViewById(R.id.account_type);

			// Child rows hide the type view so only the title shows and no gap is left.
			if (view != null)
				view.setVisibility(View.GONE);
		}

		return v;
	}
}
