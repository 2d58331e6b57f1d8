/*
 * Supplies a list widget with one row per entry of a list of string resource ids. Each row is
 * inflated once from a layout with a single text view, and a holder tagged on the row keeps that
 * text view so recycled rows skip the lookup. Every bind sets the row's minimum height from a
 * dimension resource and then its text from the id at that position.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

public class CameraLanguageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared across calls and reassigned on every getView, so it only ever holds the holder of the
	 * row bound last.
	 */
	private ViewTag mViewTag;
	/**
	 * Each element is passed to getString, so every element must be a string resource id or
	 * binding throws.
	 */
	private ArrayList<Integer> mLanguage;

	public CameraLanguageAdapter(Context context, ArrayList<Integer> language) {
		mContext = context;
		mLanguage = language;
		mInflater = LayoutInflater.from(mContext);

	}

	public int getCount() {
		return mLanguage.size();
	}

	public Object getItem(int position) {
		return mLanguage.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated with a null parent, so layout params on the layout's root are not applied.
			convertView = mInflater.inflate(
					R.layout.camera_language_pup_layout, null);
			mViewTag = new ViewTag((TextView) convertView
					.findViewById(R.id.textview_language));
			convertView.setTag(mViewTag);
		} else {
			mViewTag = (ViewTag) convertView.getTag();
		}
		
		Resources resources = mContext.getResources();		
		float minHeight = resources.getDimension(R.dimen.camera_lang_item_minHeight);		
		convertView.setMinimumHeight((int)minHeight);
		mViewTag.languageText.setText(mContext.getString(mLanguage
				.get(position)));

		return convertView;
	}

	class ViewTag {

		private TextView languageText;

		public ViewTag(TextView languageText) {
			this.languageText = languageText;
		}

	}

}
