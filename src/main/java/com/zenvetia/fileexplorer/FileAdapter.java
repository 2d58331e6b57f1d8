package com.zenvetia.fileexplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.fileexplorer.FileExplorerMainActivity.chooseFilePath;
import com.zenvetia.fileexplorer.FileExplorerMainActivity.fileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Rows of the file explorer's internal storage list: an icon (folder, file, or a thumbnail for
 * pictures), the name, the date and size, and a check box for files when several may be chosen.
 * The check state of a row is its item's setCheck. Tapping a picture's thumbnail asks the
 * activity's handler to show the picture (show_internal_pic, or show_external_pic for list 1,
 * with the row position in arg1).
 */
public class FileAdapter extends BaseAdapter {

	private static final String DIR_TYPE = "dir";
	private static final String FILE_TYPE = "file";
	private static final String IMAGE_TYPE = "image";
	/** Thumbnails load one at a time here, apart from the executor the list loading tasks use. */
	private static final Executor THUMBNAIL_EXECUTOR = Executors.newSingleThreadExecutor();

	private FileExplorerMainActivity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<fileItem> mFileItems;
	private Handler mHandler;
	private ArrayList<chooseFilePath> mAllFilePath;
	/** 0 for the internal storage list, 1 for the external one. */
	private int mListType;
	private int mLayout;
	private boolean mDynamicTextSize;
	private int mThumbnailSize;
	/** Raised by resetBitmap, so thumbnails still loading for the former rows are dropped. */
	private int mBitmapGeneration = 0;

	class ViewTag {
		ImageView icon;
		TextView name;
		TextView info;
		CheckBox check;
	}

	/**
	 * @param layout the row layout, 0 for file_explorer_list_item; another layout must hold the
	 *            same view ids
	 * @param dynamicTextSize false keeps the texts at the explorer's fixed sizes
	 */
	public FileAdapter(FileExplorerMainActivity activity, ArrayList<fileItem> fileItems, Handler handler,
			ArrayList<chooseFilePath> allFilePath, int listType, int layout, boolean dynamicTextSize) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mFileItems = fileItems;
		mHandler = handler;
		mAllFilePath = allFilePath;
		mListType = listType;
		mLayout = layout != 0 ? layout : R.layout.file_explorer_list_item;
		mDynamicTextSize = dynamicTextSize;
		mThumbnailSize = (int) activity.getResources().getDimension(R.dimen.fileexplorer_item_icon_size);
	}

	@Override
	public int getCount() {
		return mFileItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The rows themselves; each one's setCheck tells whether it is checked. */
	public ArrayList<fileItem> getBooleanArray() {
		return mFileItems;
	}

	/** Checks or unchecks the row at position. */
	public void setClickCheckBox(int position) {
		if (position >= 0 && position < mFileItems.size()) {
			fileItem item = mFileItems.get(position);
			item.setCheck = !item.setCheck;
			notifyDataSetChanged();
		}
	}

	/** Checks every file row of a folder listing; folders stay unchecked. */
	public void setCheckAllCheckList() {
		for (fileItem item : mFileItems) {
			if (IMAGE_TYPE.equals(item.type) || FILE_TYPE.equals(item.type))
				item.setCheck = true;
		}
		notifyDataSetChanged();
	}

	/** Checks every row of a search result, which holds files only. */
	public void setSearchCheckAllCheckList() {
		for (fileItem item : mFileItems) {
			item.setCheck = true;
		}
		notifyDataSetChanged();
	}

	/** Unchecks every row. */
	public void setRverseAllCheckList() {
		for (fileItem item : mFileItems) {
			item.setCheck = false;
		}
		notifyDataSetChanged();
	}

	/**
	 * Drops the thumbnails, for rows that now hold other files, and takes each row's check from
	 * the chosen paths of this list.
	 */
	public void resetBitmap() {
		mBitmapGeneration++;
		for (fileItem item : mFileItems) {
			item.iv = null;
			item.setCheck = isChosen(item.path);
		}
	}

	private boolean isChosen(String path) {
		for (chooseFilePath chosen : mAllFilePath) {
			if (chosen.usr_choosePath.equals(path) && chosen.mForSortString.startsWith("listview " + mListType))
				return true;
		}
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewTag tag;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			tag = new ViewTag();
			tag.icon = (ImageView) convertView.findViewById(R.id.imageview_file_icon);
			tag.name = (TextView) convertView.findViewById(R.id.textview_file_name);
			tag.info = (TextView) convertView.findViewById(R.id.textview_file_info);
			tag.check = (CheckBox) convertView.findViewById(R.id.checkbox_file_check);
			if (!mDynamicTextSize) {
				tag.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mActivity.getResources().getDimension(R.dimen.fileexplorer_item_name_size));
				tag.info.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mActivity.getResources().getDimension(R.dimen.fileexplorer_item_info_size));
			}
			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();
		}

		fileItem item = mFileItems.get(position);
		boolean isDir = DIR_TYPE.equals(item.type);
		tag.name.setText(item.fileName);
		if (isDir) {
			tag.info.setText(item.date);
		} else {
			tag.info.setText(item.date + "  " + Formatter.formatFileSize(mActivity, new File(item.path).length()));
		}

		tag.icon.setTag(Integer.valueOf(position));
		if (isDir) {
			tag.icon.setImageResource(FileExplorerMainActivity.mGlobalDirIconDrawable);
		} else if (IMAGE_TYPE.equals(item.type)) {
			if (item.iv != null) {
				tag.icon.setImageBitmap(item.iv);
			} else {
				tag.icon.setImageResource(FileExplorerMainActivity.mGlobalJpgBackgroundDrawable);
				new ThumbnailTask(item, tag.icon, position).executeOnExecutor(THUMBNAIL_EXECUTOR);
			}
		} else {
			tag.icon.setImageResource(FileExplorerMainActivity.mGlobalFileIconDrawable);
		}

		if (IMAGE_TYPE.equals(item.type)) {
			tag.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = mHandler.obtainMessage(mListType == 0 ? R.id.show_internal_pic : R.id.show_external_pic);
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}
			});
		} else {
			tag.icon.setOnClickListener(null);
			tag.icon.setClickable(false);
		}

		// Only files can be checked, and only when several may be chosen.
		if (FileExplorerMainActivity.mChooseMode == 0 && !isDir) {
			tag.check.setVisibility(View.VISIBLE);
			tag.check.setChecked(item.setCheck);
		} else {
			tag.check.setVisibility(View.GONE);
		}
		return convertView;
	}

	/** Decodes a picture's thumbnail off the UI thread and keeps it in the item. */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		private fileItem mItem;
		private ImageView mIcon;
		private int mPosition;
		private int mGeneration;

		ThumbnailTask(fileItem item, ImageView icon, int position) {
			mItem = item;
			mIcon = icon;
			mPosition = position;
			mGeneration = mBitmapGeneration;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Rows scrolled away before their turn came are left for when they show again.
			if (mGeneration != mBitmapGeneration || mItem.iv != null
					|| !Integer.valueOf(mPosition).equals(mIcon.getTag()))
				return mItem.iv;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mItem.path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= mThumbnailSize
					&& options.outHeight / (sampleSize * 2) >= mThumbnailSize) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeFile(mItem.path, options);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null || mGeneration != mBitmapGeneration)
				return;
			mItem.iv = bitmap;
			// The view may have been reused for another row meanwhile.
			if (Integer.valueOf(mPosition).equals(mIcon.getTag()))
				mIcon.setImageBitmap(bitmap);
		}
	}
}
