/*
 * Shows a list of string resource IDs as text rows, one row per entry, reusing recycled row views
 * through a tag holder.
 */
package com.zenvetia.imageprocess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

	/**
	 * Caches the row's TextView in the view tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewTag {
		TextView languageText;

		public ViewTag(TextView languageText) {
			this.languageText = languageText;
		}
	}
	/**
	 * Overwritten on every getView call, so it refers only to the holder of the most recent row.
	 */
	private ViewTag mViewTag;
	private ArrayList<Integer> mLanguage = null;
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	
	public LanguageAdapter(Context context, ArrayList<Integer> Language) {
		mContext = context;
		mLanguage = Language;
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return mLanguage.size();
	}

	@Override
	public Object getItem(int position) {
		return mLanguage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			// Inflating with a null parent means the root layout parameters from the XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.language_layout, null);

			convertView.setMinimumHeight((int) mContext.getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp));

			mViewTag = new ViewTag(
					(TextView) convertView.findViewById(R.id.textview_language));

			convertView.setTag(mViewTag);
		} else {

			convertView.setMinimumHeight((int) mContext.getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp));

			mViewTag = (ViewTag) convertView.getTag();
		}
		
		// Each entry must be a valid string resource ID, since it goes straight to getString.
		mViewTag.languageText.setText(mContext.getString(mLanguage
						.get(position)));

		return convertView;
	}

}
