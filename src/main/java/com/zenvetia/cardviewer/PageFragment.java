/*
 * Shows one card image inside a pager page, taken either from a file path stored in the fragment
 * arguments or from a bitmap handed in directly. onCreateView reads the path and finds the
 * CardImage, and it must run before onActivityCreated because that method uses the container and
 * image view it stores. onActivityCreated waits until the container has a real height, then starts
 * ReadImageTask with the container's size. The task returns the preset bitmap or loads one from
 * the path, and hands the result to the CardImage on the main thread.
 */
package com.zenvetia.cardviewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.lite.R;

public class PageFragment extends Fragment {

	private Bitmap mBitmap;
	private String mPath;

	/**
	 * Becomes true only through setImageBitmap, and from then on the load task ignores mPath.
	 */
	private boolean mIsBitmap = false;
	private CardImage mCardImage = null;

	private ViewGroup mContainer;

	/**
	 * The path goes into this instance's arguments, so a page the pager restores after the
	 * activity is recreated still has its own path; the task reads it when it runs.
	 */
	public static PageFragment newInstance(String path) {

		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The bitmap is kept in a field through setImageBitmap rather than in the arguments, so mPath
	 * stays null for this kind of page.
	 */
	public static PageFragment newInstance(Bitmap aBitmap) {
		if (aBitmap != null)
			Log.d("20160215viewerLog", "aBitmap = null");
		else
			Log.d("20160215viewerLog", "aBitmap = null");

		PageFragment fragment = new PageFragment();
		fragment.setImageBitmap(aBitmap);

		return fragment;
	}

	/**
	 * Stores the bitmap and sets mIsBitmap; the load task in this class then returns this bitmap
	 * instead of reading mPath.
	 */
	public void setImageBitmap(Bitmap aBitmap) {
		mBitmap = aBitmap;
		mIsBitmap = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept so onActivityCreated can watch this container's layout and measure it.
		mContainer = container;
		if (getArguments() != null)
			mPath = getArguments().getString("path");
		View v = inflater.inflate(R.layout.pages_view_adapter_items_layout, null);
		mCardImage = (CardImage) v.findViewById(R.id.ImageView_pages_view);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//當取得CardImage可繪圖的長寬後而去呼叫讀圖 ，用意合理的Bitmap 再載入
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout can fire before the container is measured, with a height of 0, so
				// loading waits for a positive height. The listener is removed before the task
				// starts, so each view gets only one load.
				if (mContainer.getHeight() > 0) {
					// API 16 renamed the remove method; the older name is used below that level.
					if (Build.VERSION.SDK_INT >= 16) {
						mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else {
						mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// The thread-pool executor lets several pages load at once instead of queuing
					// on AsyncTask's serial default.
					new ReadImageTask(mCardImage, mContainer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {

		private CardImage mCardImage;
		private ViewGroup mContainer;
		private int mWidth = 0;
		private int mHeight = 0;

		public ReadImageTask(CardImage CardImage, ViewGroup Container) {
			mCardImage = CardImage;
			mContainer = Container;
			// The size is read here on the main thread, so the background step never touches the
			// view.
			mWidth = mContainer.getWidth();
			mHeight = mContainer.getHeight();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {

			Bitmap bitmap = null;

			// A preset bitmap is returned as is, with no file read or resizing.
			if (mIsBitmap)
				return mBitmap;

			if (mPath != null)
				Log.d("20160215viewerLog", "mPath: " + mPath);
			else
				Log.d("20160215viewerLog", "mPath = null");

			// BitmapUtils gets the width and height captured in the constructor so it can produce
			// a bitmap fitted to the page.
			bitmap = BitmapUtils.loadBitmapForLayout(mPath, mWidth, mHeight);

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// onPostExecute runs on the main thread, so the image view can be updated here
			// directly.
			mCardImage.setCardImage(result);
			mCardImage.setComponentControl(mCardImage);

		}
	}
}
