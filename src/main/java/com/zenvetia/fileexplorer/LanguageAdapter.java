package com.zenvetia.fileexplorer;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The language list of the file explorer's language popup: rows as in the image process one,
 * with the explorer's row height, and a fixed text size unless dynamic text size is on.
 */
public class LanguageAdapter extends com.zenvetia.imageprocess.LanguageAdapter {

	private Context mContext;
	private boolean mDynamicTextSize;

	public LanguageAdapter(Context context, ArrayList<Integer> language, boolean dynamicTextSize) {
		super(context, language);
		mContext = context;
		mDynamicTextSize = dynamicTextSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Applied on every call, reused rows included, after the base adapter has filled the row.
		View view = super.getView(position, convertView, parent);
		// The popup height is worked out from this row height.
		view.setMinimumHeight((int) mContext.getResources().getDimension(R.dimen.filexeplorer_language_listview_size_5dp));
		if (!mDynamicTextSize) {
			TextView text = (TextView) view.findViewById(R.id.textview_language);
			// getDimension already returns pixels, so the size is passed as px to avoid scaling it
			// a second time.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.filexeplorer_action_bar_language_title_size));
		}
		return view;
	}
}
