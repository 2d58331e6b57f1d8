package com.zenvetia.fileexplorer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity {

	/** Action bar. */
	private ActionBar mActionBar;

	/** Mode . */
	private int mMode, mDefaultLanguage;

	/** Storage paths. */
	private String mInternalSDCardPath, mExternalSDCardPath;

	/** Language selection popup. */
	private PopupWindow mLanguagePopWindow;

	private View mLanguagePopWindow_layout;
	private ListView mLanguagePopWindowListView;

	/** Layout. */
	private LinearLayout mLinearInternalSDListView, mLinearLayoutLoad;
	private LinearLayout mEngBtn, mLoadBtn;
	private ImageView mPreviousBtn;

	private FrameLayout mLoadFrame;

	/** Textview. */
	private TextView mTitleTV, mEngTV, mFileCount;

	/** Adapter. */
	private FileAdapter mFileAdapter;
	private FEExternalFileAdapter mFEExternalFileAdapter;

	/** Arraylist. */
	private ArrayList<fileItem> mFileItemsArrayList;
	private ArrayList<fileItem> mExternalFileItemsArrayList;
	private ArrayList<String> mTraversedDirectories;
	private ArrayList<String> mExternalTraversedDirectories;

	/** For FE language Identify. */
	private LanguageAdapter mLanguageAdapter;
	private ArrayList<Integer> mDatabaseLanguage;
	private ArrayList<Byte> mDatabaseByteLanguage;

	public int mMaxCount;
	/** For constraint select file limit. */
	private boolean mHasSetMaxCount;
	/** Selection mode. */
	public static int mChooseMode;
	/** For UI change between some special phone. */
	private boolean mDynamicTextSize;

	private FEPref mFEPref;

	/** The user choose sort list the file path. */
	public ArrayList<chooseFilePath> mAllFilePath;

	public static boolean mHasCheckAllLimit = false;
	public static boolean mHasCheckExAllLimit = false;
	private byte mDefaultByteLanguage;

	public class chooseFilePath {
		public String usr_choosePath;
		public int mPosition;
		public String mForSortString;

		chooseFilePath(String Path, int position, String mForSortString) {
			// Initial constructor.
			this.usr_choosePath = Path;
			this.mPosition = position;
			this.mForSortString = mForSortString;
		}
	}

	/** Combine the result to string array 、FEResult.class 、Bundle.class. */
	private void successReturn(int listType, int position) {
		// String record - filePathName , positionNumber , String for sort.
		String mForSortString = "listview " + listType + " " + position;

		// Type 0 reads from the internal list and any other value reads from the external list.
		// The position must be valid in that list, or get throws.
		if (listType == 0) {
			mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path, position, mForSortString));
		} else {
			mAllFilePath.add(new chooseFilePath(
					mExternalFileItemsArrayList.get(position).path, position, mForSortString));
		}

		// The result keeps the selection order of mAllFilePath, including the path added just
		// above.
		String[] result = new String[mAllFilePath.size()];
		for (int i = 0; i < mAllFilePath.size(); i++) {
			result[i] = mAllFilePath.get(i).usr_choosePath;
		}

		// Build the result class.
		FEResult stringArray_result = new FEResult(result);
		// Set the data.
		Bundle bundle = new Bundle();
		bundle.putSerializable("FERESULT", stringArray_result);
		// Back result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		// finish runs after setResult so that the caller receives RESULT_OK along with the
		// "FERESULT" bundle.
		finish();

	}

	/** Notify item status is changed. */
	private void InternalNotifyDataSetChanged() {
		if (mFileAdapter != null)
			mFileAdapter.notifyDataSetChanged();
	}

	/** Notify item status is changed. */
	private void ExternalNotifyDataSetChanged() {
		if (mFEExternalFileAdapter != null)
			mFEExternalFileAdapter.notifyDataSetChanged();
	}

	/** Response the orientation changed event. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mFEPref.mIsIdentIdentification) {
			// The popup width is half the display width, with integer division before widening to
			// float. For example, a width of 1081 gives 540.
			float pixelDialogW = getWindowManager().getDefaultDisplay().getWidth() / 2;
			float pixelDialogH = getResources().getDimension(R.dimen.filexeplorer_language_listview_size_5dp) * mDatabaseLanguage.size();
			if (mFEPref.mChooseMode == 0 && mFEPref.mMode == 0) {
				// The height left for the popup is the display height minus the action bar, the
				// bottom bar and three process-view heights. A longer list is clamped to this
				// height, while a shorter one wraps its content.
				int H_size = getWindowManager().getDefaultDisplay().getHeight() - getActionBarHeight(this)
						- (int) getResources().getDimension(R.dimen.filexeplorer_bottom_height) - (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height) * 3.0F);
				boolean IsPopWindowShow = false;
				// A config change rebuilds the popup. It is shown again only if it was open
				// before, so a closed popup stays closed.
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
					mLanguagePopWindow.dismiss();
					IsPopWindowShow = true;
				}

				if (pixelDialogH > H_size) {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW, H_size);
				} else {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				int dropDownY = (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height));
				switch (getScrOrientation()) {
					case Configuration.ORIENTATION_PORTRAIT: {
						if (IsPopWindowShow) {
							mLanguagePopWindow.showAsDropDown(mEngTV, 0, dropDownY);
						}
						break;
					}

					case Configuration.ORIENTATION_LANDSCAPE: {
						if (IsPopWindowShow) {
							// In landscape the x offset is the full display width. This pushes the
							// dropdown as far right as the window allows.
							mLanguagePopWindow.showAsDropDown(mEngTV, getWindowManager().getDefaultDisplay().getWidth(),
									dropDownY);
						}
						break;
					}

					default:
						break;
				}
				// These settings are applied to the new PopupWindow whether or not it was reshown,
				// since it replaces the old instance.
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
			}
		}
	}

	/** Get screen orientation. */
	private int getScrOrientation() {
		int ori = getResources().getConfiguration().orientation;
		// If the orientation is undefined, it is derived from the display size, with equal sides
		// counted as square.
		if (ori == Configuration.ORIENTATION_UNDEFINED) {
			Display display = getWindowManager().getDefaultDisplay();
			if (display.getWidth() == display.getHeight()) {
				ori = Configuration.ORIENTATION_SQUARE;
			} else if (display.getWidth() < display.getHeight()) {
				ori = Configuration.ORIENTATION_PORTRAIT;
			} else {
				ori = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return ori;
	}

	/** Get height of actionbar. */
	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		// Returns 0 when the theme does not define actionBarSize.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		return 0;
	}

	/** Check Click. */
	private boolean checkClick(int listviewtype) {
		boolean endvalue = false;

		// Returns true if at least one chosen path came from the given list. An empty selection
		// always gives false.
		if (!mAllFilePath.isEmpty()) {
			switch (listviewtype) {
				// Internal.
				case 0: {
					for (int i = mAllFilePath.size() - 1; i >= 0; i--) {
						// mForSortString has the form "listview <type> <position>", so index 9 is
						// the character right after "listview ", which holds the list type digit:
						// 0 for internal, 1 for external.
						if (mAllFilePath.get(i).mForSortString.charAt(9) == '0')
							endvalue = true;
					}
				}
				break;
				// External.
				case 1: {
					for (int i = mAllFilePath.size() - 1; i >= 0; i--) {
						// Same check as the internal case, matching the external list type digit
						// at index 9.
						if (mAllFilePath.get(i).mForSortString.charAt(9) == '1')
							endvalue = true;
					}
				}
				break;
				default:
					break;
			}
		}

		return endvalue;
	}

	/** Remove sort list path. */
	private void removePath(int listviewtype, int removeposition) {
		// String record - filePathName , positionNumber , String for sort.
		String mForSortString = "listview " + listviewtype + " " + removeposition;
		// Removing at index i shifts the next entry down to i, and the loop then skips it. Only
		// one entry per key is expected, so one removal per call is enough.
		for (int i = 0; i < mAllFilePath.size(); i++) {
			if (mAllFilePath.get(i).mForSortString.equals(mForSortString)) {
				mAllFilePath.remove(i);
			}
		}
	}

	/** Show check item number. */
	private int showCheckItemNumber(int listviewtype) {
		int number = 0;
		for (int i = 0; i < mAllFilePath.size(); i++) {
			// String record - filePathName , positionNumber , String for sort.
			String mForSortString = "listview " + listviewtype;
			if (mAllFilePath.get(i).mForSortString.contains(mForSortString)) {
				number++;
			}
		}
		return number;
	}

	/** Return an empty result. */
	private void emptyReturn() {

		// Setting the result array.
		String[] result = { "" };
		// Build the result class.
		FEResult stringArray_result = new FEResult(result, mDefaultByteLanguage);
		// Set the data.
		Bundle bundle = new Bundle();
		bundle.putSerializable("FERESULT", stringArray_result);
		// Back result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** Set file count number. */
	private void setFileCount(int number) {

		if (mHasSetMaxCount) {
			// With a limit set, the shown count is capped at mMaxCount even when more items are
			// checked.
			if (number > mMaxCount)
				mFileCount.setText(String.valueOf(mMaxCount));
			else
				mFileCount.setText(String.valueOf(number));

		} else {
			mFileCount.setText(String.valueOf(number));

		}
	}

	/** Set Action bar. */
	private void setActionbar() {
		mActionBar = getActionBar();
		// Every view here comes from mLinearLayoutLoad, so that layout must be inflated before
		// this method is called.
		mTitleTV = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_image_process);
		mFileCount = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_all_file_count);

		if (mMode == 0) {
			if (mTraversedDirectories.isEmpty()) {
				mTitleTV.setText(getString(R.string.Menu_FEImport));
			} else {
				mTitleTV.setText(getString(R.string.Com_FEgoto_last));
			}
		}
		mPreviousBtn = (ImageView) mLinearLayoutLoad.findViewById(R.id.imageView_cut_previous);
		mEngBtn = (LinearLayout) mLinearLayoutLoad.findViewById(R.id.linearLayout_ENG);
		mEngBtn.setVisibility(View.GONE);
		mEngTV = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_eng);
		mLoadBtn = (LinearLayout) mLinearLayoutLoad.findViewById(R.id.linearLayout_load);
		mLoadFrame = (FrameLayout) mLinearLayoutLoad.findViewById(R.id.frameLayout_load);

		// Fixed pixel text sizes unless dynamic text size is enabled.
		if (!mDynamicTextSize) {
			mTitleTV.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_previous_title_size)
			);
			mFileCount.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_all_file_count_size)
			);
			mEngTV.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_language_title_size)
			);
		}

		// In choose mode 1 the load frame is hidden but still takes up its space.
		if (mChooseMode == 1) {
			mLoadFrame.setVisibility(View.INVISIBLE);
		}

		if (mFEPref.mIsIdentIdentification) {
			mEngTV.setText(getString(mDefaultLanguage));
			mEngBtn.setVisibility(View.VISIBLE);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLanguagePopWindow_layout = layoutInflater.inflate(R.layout.file_explorer_language_popwindow_layout, null);
			mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
			mLanguageAdapter = new LanguageAdapter(this, mDatabaseLanguage, mDynamicTextSize);
			mLanguagePopWindowListView.setAdapter(mLanguageAdapter);

			float pixelDialogW = getWindowManager().getDefaultDisplay().getWidth() / 2;
			float pixelDialogH = getResources().getDimension(R.dimen.filexeplorer_language_listview_size_5dp) * mDatabaseLanguage.size();
			int H_size = getWindowManager().getDefaultDisplay().getHeight() - getActionBarHeight(this)
					- (int) getResources().getDimension(R.dimen.filexeplorer_bottom_height) - (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height) * 3.0F);
			if (pixelDialogH > H_size) {
				mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW, H_size);
			} else {
				mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			mLanguagePopWindow.setFocusable(true);
			mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mLanguagePopWindow.setOutsideTouchable(true);
			// ListView item select
			mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					mEngTV.setText(getString(mDatabaseLanguage.get(position)));
					// mDatabaseByteLanguage must be index-aligned with mDatabaseLanguage, because
					// the same row position selects both the label and the byte.
					mDefaultByteLanguage = mDatabaseByteLanguage.get(position);

					mLanguagePopWindow.dismiss();
				}
			});

			mEngBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					int actionBarHeight = getActionBarHeight(FileExplorerMainActivity.this);
					Toast toast = Toast.makeText(FileExplorerMainActivity.this, "ENG", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.RIGHT,
							(int) getResources().getDimension(R.dimen.filexeplorer_action_bar_width_two),
							actionBarHeight);
					toast.show();
					return true;
				}
			});

			mEngBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// If mLanguagePopWindow is null, the else branch calls dismiss on null.
					if (mLanguagePopWindow != null && !mLanguagePopWindow.isShowing()) {
						int dropDownY = (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height));
						mLanguagePopWindow.showAsDropDown(mEngTV, 0, dropDownY);
					} else {
						mLanguagePopWindow.dismiss();
					}
				}
			});

		}

		mLoadBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				int actionBarHeight = getActionBarHeight(FileExplorerMainActivity.this);
				Toast toast = Toast.makeText(FileExplorerMainActivity.this,
						getString(R.string.Menu_FEload), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.RIGHT,
						(int) getResources().getDimension(R.dimen.filexeplorer_action_bar_width_one),
						actionBarHeight);
				toast.show();
				return true;
			}
		});

		mLoadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAllFilePath.isEmpty()) {
					// These flags are static, so their values outlive this activity instance and
					// are shared with every other instance.
					if (mHasCheckAllLimit || mHasCheckExAllLimit) {

						// Trims the selection from the tail down to mMaxCount entries, keeping the
						// first picks. If the list already holds mMaxCount or fewer, the loop does
						// not run.
						for (int i = mAllFilePath.size() - 1; i >= mMaxCount; i--) {
							mAllFilePath.remove(i);
						}

						Toast.makeText(FileExplorerMainActivity.this,
								String.format(getResources().getString(R.string.Com_FEupperlimit), mMaxCount),
								Toast.LENGTH_SHORT).show();
					}

					String[] result = new String[mAllFilePath.size()];
					for (int i = 0; i < mAllFilePath.size(); i++) {
						result[i] = mAllFilePath.get(i).usr_choosePath;
					}

					FEResult stringArray_result;
					// The language byte is sent only when language identification is on; otherwise
					// the result carries just the paths.
					if (mFEPref.mIsIdentIdentification) {
						// Build the result class.
						stringArray_result = new FEResult(result, mDefaultByteLanguage);
					} else {
						// Build the result class.
						stringArray_result = new FEResult(result);
					}
					// Set the data.
					Bundle bundle = new Bundle();
					bundle.putSerializable("FERESULT", stringArray_result);
					// Back result.
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Toast.makeText(FileExplorerMainActivity.this,
							getResources().getString(R.string.Com_FEfile_explorer_select_file),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Previous-listView
		mPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Back acts on whichever list is visible. At the top level, with no traversed
				// directories, it closes and returns an empty result; otherwise it moves up one
				// directory.
				if (mLinearInternalSDListView.getVisibility() == View.VISIBLE) {
					if (mChooseMode == 1) {
						if (mTraversedDirectories.isEmpty()) {
							emptyReturn();
						} else {
							internalLastDir();
						}

					} else if (mChooseMode == 0) {
						// If items from this list are checked, their check-all state is reversed
						// and the count refreshed before leaving or moving up.
						boolean checkClick = checkClick(0);
						if (checkClick) {
							if (mChooseMode == 0 && mMode == 0) {
								internalReverseCheckAllStatus(mInternalSDCardPath, 0);
								setFileCount(mAllFilePath.size());
								if (mTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									internalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								internalReverseCheckAllStatus("", 0);
								setFileCount(mAllFilePath.size());
								emptyReturn();
							}
						} else {
							if (mChooseMode == 0 && mMode == 0) {
								if (mTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									internalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								emptyReturn();
							}
						}
					}
				} else {
					if (mChooseMode == 1) {
						if (mExternalTraversedDirectories.isEmpty()) {
							emptyReturn();
						} else {
							externalLastDir();
						}

					} else if (mChooseMode == 0) {

						boolean checkClick = checkClick(1);
						if (checkClick) {
							if (mChooseMode == 0 && mMode == 0) {
								// The external check-all limit flag is cleared here before the
								// external check state is reversed.
								mHasCheckExAllLimit = false;
								externalReverseCheckAllStatus(mExternalSDCardPath);
								setFileCount(mAllFilePath.size());
								if (mExternalTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									externalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								externalReverseCheckAllStatus("");
								setFileCount(mAllFilePath.size());
								emptyReturn();
							}
						} else {
							if (mChooseMode == 0 && mMode == 0) {
								if (mExternalTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									externalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								emptyReturn();
							}
						}
					}
				}

			}
		});

		if (mActionBar != null) {
			// The custom view replaces the title area, and the icon and home are hidden below, so
			// only the custom layout shows.
			mActionBar.setDisplayShowCustomEnabled(true); // 不會顯示log也不會顯示icon
			mActionBar.setCustomView(mLinearLayoutLoad,
					new ActionBar.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
							)
			);
			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

}
