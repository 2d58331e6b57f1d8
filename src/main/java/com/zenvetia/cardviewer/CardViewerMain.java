/*
 * Shows one business card's front and back images in a swipeable pager, and lets the user rotate,
 * replace, add, process or delete a side. A list of CardCount entries comes in through the
 * launching intent; it holds each side's file path and which side is shown. A set of four flags,
 * worked out from which side files exist, decides what the action bar and popups offer. Long work
 * runs in AsyncTasks, and each task ends by sending a message to mCardViewerHandler, which
 * rebuilds the pager. Results from the camera, file explorer and image-process screens come back
 * through onActivityResult. Every path checks that the card still exists in the database before it
 * changes anything.
 */
package com.zenvetia.cardviewer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CustomViewPager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camerav2api.CameraV2Activity;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that views and edits the images of one card. Its state is spread across fields that the
 * UI thread, the AsyncTasks and the handler all share.
 */
public class CardViewerMain extends FragmentActivity
{
	/**
	 * Intent extra key that carries the card ID into onCreate on first launch.
	 */
	public static final String INTENT_ID_CARD_ID = "card_id";
	
	/**
	 * Pager that shows the card's images; it gets a fresh adapter on every refresh.
	 */
	private CustomViewPager mPagesViewPager;
	private PagesViewItemAdapter mAdapter;
	/**
	 * Page index seen when the pager last went idle, -1 before the first idle event;
	 * GuidePageChangeListener compares it with the new position.
	 */
	private int mPrevIndex = -1;
	/**
	 * Time in milliseconds, updated when the pager settles again on the first or last page more
	 * than 1000 ms after the previous update.
	 */
	private long mPrevTime = 0;
	/**
	 * Index into mCardCount of the entry being viewed; every action reads and writes
	 * mCardCount.get(mUserSelectPosition).
	 */
	private int mUserSelectPosition = 0;
	
	private ActionBar mActionBar;
	private LinearLayout mActionBarMore;
	private ImageView mActionBarMoreSetting;
	/**
	 * True when the add popup was opened from the action bar to add a missing side, false when it
	 * was opened from the replace button to overwrite the shown side. The camera, copy and result
	 * code all branch on it.
	 */
	private boolean mIsActionBarMoreSetting = false;
	
	private LinearLayout mLinearLayoutTurnLeft;
	private LinearLayout mLinearLayoutTurnRight;
	private LinearLayout mLinearLayoutReplace;
	private LinearLayout mLinearLayoutMore;
	/**
	 * Add popup (load from file or camera) and more popup (image process or delete); each is a
	 * view inflated in init plus its PopupWindow.
	 */
	private PopupWindow mAddPopWindow;
	private View mAddPopWindowLayout;
	private PopupWindow mMorePopWindow;
	private View mMorePopWindowLayout;
	
	private LinearLayout mLoadBtn;
	private LinearLayout mCameraBtn;
	private LinearLayout mImageProcessBtn;
	private LinearLayout mDeleteBtn;
	
	/**
	 * Per-card entries taken from the launching CardViewerPref. Each entry has mPositiveCard and
	 * mNegativeCard paths (front and back, going by the camera file names), mWhichShow (0 none, 1
	 * front, 2 back) and mVirtualCard.
	 */
	private ArrayList<CardCount> mCardCount = null;
	/**
	 * Side-state flags set by checkCardStatus. The "01"/"11"/"00" notes elsewhere read
	 * back-then-front: "01" means only the front file exists. In "11" both switch flags are true
	 * and both add flags false. In "01" only AddNegative is true. In "00" both add flags are true.
	 */
	private boolean mIsCanAddCardNegative = false;
	private boolean mIsCanAddCardPositive = false;
	private boolean mIsCanSwitchPositive = false;
	private boolean mIsCanSwitchNegative = false;
	
	/**
	 * Non-cancelable progress dialog shown by CopyCardAsyncTask, RotateCardAsyncTask and
	 * DeleteCardAsyncTask while they work.
	 */
	private ProgressDialog mLoadingDialog = null;
	/**
	 * Destination path of the last copy. CopyCardAsyncTask sets it, the handler reads it on
	 * load_image and compares it on replace_fail.
	 */
	private String mTempPath;
	/**
	 * Request code for the file explorer. It is also passed into FEPref and used as a switch label
	 * in onActivityResult.
	 */
	private final int mYourResultCode = 2000;
	/**
	 * File explorer result. After onActivityResult processes it, mAllPath[0] holds the path to
	 * copy from; it is saved across recreation.
	 */
	private FEResult mFEResult;
	/**
	 * Streams opened by copyFile, kept as fields so its exception handler can close them.
	 */
	private FileInputStream mSourceFile;
	private FileOutputStream mDestinationFile;
	private ImageProcessPref mImageProcessPref;
	/**
	 * JPEG bytes read by RotateCardAsyncTask before the native rotation.
	 */
	private byte[] mRawImage;
	/**
	 * Direction for RotateCardAsyncTask: true rotates 90, false rotates 270.
	 */
	private boolean mIsTurnRight = false;
	
	/**
	 * Handler used to re-show popups 300 ms after a configuration change.
	 */
	private Handler mPopHandler = new Handler();
	/**
	 * Handler that receives the get_all_path, load_image, delete_card and replace_fail messages
	 * from the AsyncTasks and refreshes the UI on the main thread.
	 */
	private Handler mCardViewerHandler;
	
	/*** for save business card ID ***/
	private String mCardID = null;
	/*** for judge whether finish or not ***/
	private boolean mIsFinish = false;
	
	/**
	 * Saves the card ID and the last file explorer result, so a recreated activity can still
	 * finish a pending load. mCardCount is not saved here; it is read from the intent again.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mCardID", mCardID);
        outState.putSerializable("mFEResult", mFEResult);
        
    }

	/**
	 * Restores the card ID and file explorer result, loads mCardCount from the intent's
	 * CardViewerPref, builds the progress dialog and handler, then calls init. The handler must
	 * exist before init, because the tasks started from init's listeners post to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_viewer_main);
		
		mCardID = null;
		mFEResult = null;
		// On a fresh launch the ID comes from the intent. After recreation it comes from the saved
		// bundle, and so does the pending FEResult.
		if (savedInstanceState == null)
		{
			if(getIntent() != null)
			{
				mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);
			}
		}
		else
		{
			mCardID = savedInstanceState.getString("mCardID", null);
			mFEResult = (FEResult) savedInstanceState.getSerializable("mFEResult");
		}
		
		// The CardViewerPref extra is read on every create, recreation included; if its mPath is
		// null, mCardCount stays null.
		CardViewerPref cardViewerPref = (CardViewerPref)getIntent().getSerializableExtra("CARDVIEWER");
		if(cardViewerPref.mPath != null)
		{
			mCardCount = cardViewerPref.mPath;
		}
		
		if (mLoadingDialog == null)
		{
			mLoadingDialog = new ProgressDialog(CardViewerMain.this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}
		
		// Each message first checks that the card still exists, then does the work for msg.what.
		// The messages arrive from AsyncTask onPostExecute calls, so they run on the main thread.
		mCardViewerHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// If another screen deleted the card, both side files are removed and the state is
				// forced to "00", so only adding a front stays possible. This runs before the
				// per-message branch for every message type.
				if(DBManager.mCard.queryCardExist(mCardID, 1) == false)
				{
					// the card is gone, so drop both sides
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
	    		
					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;
	    		
					resetViewPager();
					resetAllStatus();
				}	
				
				// Rotation finished: rebuild the pager so the rotated file is shown.
				if(msg.what == R.id.get_all_path)
				{
					resetViewPager();
				}
				else if(msg.what == R.id.load_image)
				{
					// A copy finished. In add mode the new file becomes the shown side: for "01"
					// the back is added and shown (2); for "00" the front is added and shown (1).
					// In replace mode mWhichShow is left as it was.
					if(mIsActionBarMoreSetting)
					{
						// 01 --> 11
						if(mIsCanAddCardNegative && mIsCanAddCardPositive == false)
						{
							mCardCount.get(mUserSelectPosition).mNegativeCard = mTempPath;
							mCardCount.get(mUserSelectPosition).mWhichShow = 2;
						}
						else if(mIsCanAddCardNegative && mIsCanAddCardPositive)
						{
							mCardCount.get(mUserSelectPosition).mPositiveCard = mTempPath;
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;
						}
					}
					resetViewPager();
					resetAllStatus();
				}
				else if(msg.what == R.id.delete_card)
				{
					// A delete finished: rebuild the pager and flags from the files now on disk,
					// then close the progress dialog. Any exception from dismiss is ignored.
					resetViewPager();
					resetAllStatus();
					
					try
					{
						if(mLoadingDialog != null && mLoadingDialog.isShowing())
						{
							mLoadingDialog.dismiss();
						}
					}
					catch (Exception e)
					{
						 
	                }
				}
				else if(msg.what == R.id.replace_fail)
				{
					// A replace copy failed. If the failed source is the same path as the
					// destination, the shown side steps back one: 1 becomes 0 and 2 becomes 1.
					if(mIsActionBarMoreSetting == false)
					{
						if(mFEResult.mAllPath[0].equals(mTempPath))
						{
							switch (mCardCount.get(mUserSelectPosition).mWhichShow)
							{
								case 1:
									mCardCount.get(mUserSelectPosition).mWhichShow = 0;
									break;
								case 2:
									mCardCount.get(mUserSelectPosition).mWhichShow = 1;
									break;
							}
						}
					}
				}
				
				// Passed on to Handler's default handling after the card-specific work.
				super.handleMessage(msg);
			}
		};
		
		init();
	}

	/**
	 * Builds a new adapter over mCardCount, so every page reads the current paths and mWhichShow,
	 * and reattaches the page listener. The saved position is kept only while it is within range:
	 * with 3 entries and position 3, the pager falls back to page 0.
	 */
	private void resetViewPager()
	{
		mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
		mPagesViewPager.setAdapter(mAdapter);
		mPagesViewPager.setOnPageChangeListener(new GuidePageChangeListener());
		if (mUserSelectPosition < mCardCount.size())
			mPagesViewPager.setCurrentItem(mUserSelectPosition);
		else
			mPagesViewPager.setCurrentItem(0);
		mPagesViewPager.invalidate();
	}
	
	/**
	 * True only for a path StringUtil accepts that also names an existing file; any other path
	 * counts as missing.
	 */
	private boolean checkFileExist(String pathName)
	{
		
		if (StringUtil.isValid(pathName))
		{
			File file = new File(pathName);
			return file.exists();
		}
		else
			return false;
	}
	
	/**
	 * Sets the four flags from the files of the current entry. Both files present gives "11", only
	 * the front gives "01", neither gives "00". When only the back file exists, no branch matches
	 * and the flags keep their previous values.
	 */
	private void checkCardStatus()
	{
		// 11
		if(checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard) && checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard))
		{
			mIsCanSwitchPositive = true;
			mIsCanSwitchNegative = true;
			
			mIsCanAddCardNegative = false;
			mIsCanAddCardPositive = false;
		}
		// 01
		else if(checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) == false && checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard))
		{
			mIsCanSwitchPositive = false;
			mIsCanSwitchNegative = false;
			
			mIsCanAddCardNegative = true;
			mIsCanAddCardPositive = false;
		}
		// 00
		else if(checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) == false && checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard) == false)
		{
			mIsCanSwitchPositive = false;
			mIsCanSwitchNegative = false;
			
			mIsCanAddCardNegative = true;
			mIsCanAddCardPositive = true;
		}
	}

	/**
	 * Asks for confirmation before removing the shown side; only OK starts DeleteCardAsyncTask,
	 * and Cancel does nothing.
	 */
	protected void dialogForDeletePages()
    {

        new AlertDialog.Builder(CardViewerMain.this)
                .setMessage(R.string.Tip_DeleteImage)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	// Runs the delete off the main thread; its result reaches the handler as
                    	// delete_card.
                    	new DeleteCardAsyncTask().execute();
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).show();
    }
	
	/**
	 * Binds the bottom buttons and both popups, wires all click listeners, sets up the custom
	 * action bar and the first flag state, then fills the pager. The order matters: setActionbar
	 * must run before resetAllStatus, because resetAllStatus sets the image on
	 * mActionBarMoreSetting.
	 */
	private void init()
	{
		mPagesViewPager = (CustomViewPager) findViewById(R.id.viewpager_pages_view);
		
		mLinearLayoutTurnLeft = (LinearLayout)findViewById(R.id.linearLayout_turn_left);
		mLinearLayoutTurnRight = (LinearLayout)findViewById(R.id.linearLayout_turn_right);
		mLinearLayoutReplace = (LinearLayout)findViewById(R.id.linearLayout_replease);
		mLinearLayoutMore = (LinearLayout)findViewById(R.id.linearLayout_more);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		mAddPopWindowLayout = inflater.inflate(R.layout.cardviewer_add_pop_layout, null);
		mMorePopWindowLayout = inflater.inflate(R.layout.cardviewer_more_pop_layout, null);
		// Both popups start at the same dimension resources for width and height.
		mAddPopWindow = new PopupWindow(mAddPopWindowLayout, (int)getResources().getDimension(R.dimen.pop_add_width), (int)getResources().getDimension(R.dimen.pop_add_height));
		mMorePopWindow = new PopupWindow(mMorePopWindowLayout, (int)getResources().getDimension(R.dimen.pop_add_width), (int)getResources().getDimension(R.dimen.pop_add_height));
		// Only makes the popups focusable, transparent and dismissable by an outside touch; the
		// orientation and count arguments are not read.
		setPopWindowsWidthAndHeight(getScrOrientation(), 0);
		
		mLoadBtn = (LinearLayout)mAddPopWindowLayout.findViewById(R.id.btn_load);
		mCameraBtn = (LinearLayout)mAddPopWindowLayout.findViewById(R.id.btn_camera);
		mLoadBtn.measure(0, 0);
		mCameraBtn.measure(0, 0);
		
		mImageProcessBtn = (LinearLayout)mMorePopWindowLayout.findViewById(R.id.btn_image_process);
		mDeleteBtn = (LinearLayout)mMorePopWindowLayout.findViewById(R.id.btn_delete);
		mImageProcessBtn.measure(0, 0);
		mDeleteBtn.measure(0, 0);
		
		// Rotation is refused with a tip while no side is shown (mWhichShow 0); otherwise the
		// direction flag is set before the task starts, because the task reads it in the
		// background.
		mLinearLayoutTurnLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mWhichShow 0 means no image is on screen, so there is nothing to rotate.
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0)
				{
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				}
				else
				{
					mIsTurnRight = false;
					new RotateCardAsyncTask().execute();
				}
			}
		});
		
		mLinearLayoutTurnRight.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0)
				{
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				}
				else
				{
					mIsTurnRight = true;
					new RotateCardAsyncTask().execute();
				}
			}
		});
		
		// Load closes the popups and opens the file explorer only if the card still exists; the
		// result arrives with request code mYourResultCode.
		mLoadBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dismissProDialog();
				// This second argument to queryCardExist is used the same way for every existence
				// check in this class.
				if (DBManager.mCard.queryCardExist(mCardID, 1))
				{
					callFileExplorer();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Opens the camera to capture one side, named from the card ID: "<id>Front.jpg" or
		// "<id>Back.jpg". In replace mode the name follows the shown side; in add mode it follows
		// the missing side ("01" captures the back, "00" the front).
		mCameraBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Tells CameraPref whether the capture is the back side.
				boolean isBackSide=false;
				String fileName = "";
				// replace the side currently shown
				if (!mIsActionBarMoreSetting)
				{
					// 根據目前名片的狀態來判斷張數
					switch (mCardCount.get(mUserSelectPosition).mWhichShow)
					{
						case 1:
						{
							fileName = mCardID + "Front.jpg";
							break;
						}
						case 2:
						{
							fileName = mCardID + "Back.jpg";
							isBackSide = true;
							break;
						}
					}
				}
				// add a missing side from the action bar
				else
				{
					// 01 --> 11
					if(mIsCanAddCardNegative && mIsCanAddCardPositive == false)
					{
						fileName = mCardID + "Back.jpg";
						isBackSide=true;
					}
					// 00 --> 01
					else if(mIsCanAddCardNegative && mIsCanAddCardPositive)
					{
						fileName = mCardID + "Front.jpg";
					}
				}

				// The recognition languages come from the app version, and their resource IDs are
				// looked up from those kernel IDs.
				ArrayList<Byte> recogLangList = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardViewerMain.this);
				CameraPref cameraPref = new CameraPref(
						FileManager.IMAGES_PATH,
						new String[] { fileName },
						CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(recogLangList),
						recogLangList,
						(byte) 0,
						CardModelManager
								.getResIDFromKernelID((byte) 0),
						3,isBackSide);

				Bundle extraBundle = new Bundle();
				extraBundle.putSerializable("CAMERA_PREF", cameraPref);
				Intent intent = new Intent();
				intent.putExtras(extraBundle);
				// Uses CameraV2Activity where Camera2 is supported, otherwise the older Camera
				// activity; both return under request code 2003.
				if (CameraUtil.checkCamera2Support(CardViewerMain.this))
					intent.setClass(CardViewerMain.this, CameraV2Activity.class);
				else
					intent.setClass(CardViewerMain.this, Camera.class);

				dismissProDialog();
				// The card may have been deleted while the popup was open, so existence is checked
				// again right before launching.
				if (DBManager.mCard.queryCardExist(mCardID, 1))
				{
					startActivityForResult(intent, 2003);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Sends the shown side to ImageProcessMain with request code 1000. The list holds the same
		// path twice. The pref is stored in a field, so if mWhichShow is neither 1 nor 2 the
		// previous pref is reused.
		mImageProcessBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ArrayList<String> pathList=new ArrayList<String>();
				Bundle extraBundle;
				Intent intent=null;
				
				// Case 1 uses the front file and case 2 uses the back file.
				switch (mCardCount.get(mUserSelectPosition).mWhichShow)
				{
					case 1:
						pathList.add(mCardCount.get(mUserSelectPosition).mPositiveCard);
						pathList.add(mCardCount.get(mUserSelectPosition).mPositiveCard);
						mImageProcessPref = new ImageProcessPref(pathList,0,null);
						break;
					case 2:
						pathList.add(mCardCount.get(mUserSelectPosition).mNegativeCard);
						pathList.add(mCardCount.get(mUserSelectPosition).mNegativeCard);
						mImageProcessPref = new ImageProcessPref(pathList,0,null);
						break;
				}
				
				// Popups are closed before any decision, so they are gone whether or not the
				// activity starts.
				dismissProDialog();
				intent = new Intent();
				extraBundle = new Bundle();
				extraBundle.putSerializable("ImageProcessPref", mImageProcessPref);
	        	intent.putExtras(extraBundle);
	        	intent.setClass(CardViewerMain.this, ImageProcessMain.class);
	        	if (DBManager.mCard.queryCardExist(mCardID, 1))
				{
		        	startActivityForResult(intent, 1000);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mDeleteBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dismissProDialog();
				dialogForDeletePages();
			}
		});
		
		// More opens the process/delete popup only when a side is shown.
		mLinearLayoutMore.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0)
				{
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				}
				else
				{
					showPopWindow(1);
				}
			}
		});
		
		// Replace clears add mode before opening the add popup, so the later camera or copy
		// overwrites the shown side instead of filling a missing one.
		mLinearLayoutReplace.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0)
				{
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Set before showPopWindow, because showPopWindow picks the anchor from this
					// flag.
					mIsActionBarMoreSetting = false;
					showPopWindow(0);
				}
			}
		});
		
		setActionbar();
		resetAllStatus();
		
		// Deferred with post so the adapter is set after the pager is attached and the current
		// message has finished.
		mPagesViewPager.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				CardViewerMain.this.resetViewPager();
			}
		});
	}
	
	/**
	 * Launches the file explorer rooted at the public DCIM folder with ".jpg" and ".png" filters;
	 * both filter lists are passed in empty.
	 */
	private void callFileExplorer()
	{
		FEPref fePref;
		Intent intent;
		Bundle extraBundle;
		ArrayList<Integer> showTabFilterList=new ArrayList<Integer>();
		ArrayList<Byte> showListFilterList=new ArrayList<Byte>();
		
		// Positional FEPref settings; mYourResultCode is passed here as well as used for
		// startActivityForResult.
		fePref=new FEPref(1, 0, 999
				, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), ".jpg", ".png" 
				, com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout
				, 0
				, 0
				, R.drawable.cardviewer_sort_selector
				, 0
				, 0
				, 0
				, R.drawable.file_explorer_select_all
				, R.drawable.file_explorer_un_select_all
				, R.drawable.zoom_view_selector
				, R.drawable.zoom_view_open_selector
				, showTabFilterList
				, showListFilterList
				, R.string.Lang_B5
				, (byte) 0
				, false
				, mYourResultCode
				, false
				, true);
		
		intent = new Intent();
		extraBundle = new Bundle();
		extraBundle.putSerializable("FILE_EXPLORER_PREF", fePref);
		intent.putExtras(extraBundle);
		intent.setClass(this, FileExplorerMainActivity.class);
		// The result is handled in onActivityResult under mYourResultCode.
		startActivityForResult(intent, mYourResultCode);
	}

	/**
	 * When mIsFinish is true, any mVirtualCard file named by an entry is removed. Empty or null
	 * paths and files that no longer exist are skipped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mIsFinish is set only on the non-empty return path of returnFunction, so other exits
		// leave these files in place.
		if (mIsFinish == true)
		{
			for (CardCount cardcount : mCardCount)
			{
				if (cardcount.mVirtualCard != null && cardcount.mVirtualCard.length() > 0)
				{
					File file = new File(cardcount.mVirtualCard);
					if(file.exists())
						file.delete();
				}
			}
		}
	}

	/**
	 * Recomputes the flags, then sets the action bar icon and the bottom buttons to match.
	 */
	private void resetAllStatus()
	{
		checkCardStatus();
		// "11": the icon offers the side that is not shown, negative while the front (1) is shown
		// and positive otherwise.
		if (mIsCanSwitchPositive && mIsCanSwitchNegative)
		{
			setUI();
			if (mCardCount.get(mUserSelectPosition).mWhichShow == 1)
				mActionBarMoreSetting.setImageResource(R.drawable.negative);
			else
				mActionBarMoreSetting.setImageResource(R.drawable.positive);
		}
		else if (mIsCanAddCardNegative && mIsCanAddCardPositive)
		{
			// "00": nothing can be shown, so mWhichShow is forced to 0 and the icon offers adding
			// a front.
			mCardCount.get(mUserSelectPosition).mWhichShow = 0;
			mActionBarMoreSetting.setImageResource(R.drawable.cardviewer_add_font_card_selector);
		}
		else if (mIsCanAddCardNegative && !mIsCanAddCardPositive)
		{
			setUI();
			mActionBarMoreSetting.setImageResource(R.drawable.add);
		}
	}
	
	/**
	 * Gives the four bottom buttons the same background color and enables them. No branch in this
	 * class disables them again.
	 */
	private void setUI()
	{
		mLinearLayoutTurnLeft.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutTurnRight.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutReplace.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutMore.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutMore.setEnabled(true);
		mLinearLayoutReplace.setEnabled(true);
		mLinearLayoutTurnLeft.setEnabled(true);
		mLinearLayoutTurnRight.setEnabled(true);
	}
	
	/**
	 * 
	 * @param value
	 *            : 0 is Add 1 is More
	 */
	private void showPopWindow(int value)
	{
		// Toggles a popup: it is shown if hidden and dismissed if already showing. Any exception
		// from dismiss is swallowed.
		switch (value)
		{
			case 0:

				if (mAddPopWindow != null && !mAddPopWindow.isShowing())
				{
					if(mIsActionBarMoreSetting)
					{
						// In add mode the add popup hangs from the action bar icon, shifted
						// sideways by the action bar height; in replace mode it hangs from the
						// More button.
						mAddPopWindow.showAsDropDown(mActionBarMoreSetting, CommonUtility.getActionBarHeight(this), (int) getResources().getDimension(R.dimen.pop_process_view_height));
					}
					else
					{
						mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
					}
				}
				// the case is dismiss
				else
				{
					try
					{
						if(mAddPopWindow != null && mAddPopWindow.isShowing())
							mAddPopWindow.dismiss();
					}
					catch (Exception e)
					{

					}
				}
				break;
			case 1:

				if (mMorePopWindow != null && !mMorePopWindow.isShowing())
					mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
				else
				{
					try
					{
						if(mMorePopWindow != null && mMorePopWindow.isShowing())
							mMorePopWindow.dismiss();
					}
					catch (Exception e)
					{

					}
				}
				break;
		}
	}

	/**
	 * Runs on back, from the action bar or the key. The thumbnail is deleted first, then the card
	 * is checked for emptiness. A card with no completed record counts as empty, and for an empty
	 * card the user is offered deletion instead of a plain return.
	 */
	private void returnFunction()
	{
		CardModel card;
		boolean isEmpty = true;

		// isEmpty starts true, so it stays true when this query returns null.
		card = DBManager.mCard.queryCompletedCard(CardViewerMain.this, mCardID);
		if(card != null)
		{
			isEmpty = CardModelManager.isEmptyCard(mCardID, card.mNormalizedFields);
		}
		// Happens on every return path, before any choice is made.
		ImageManager.deleteThumbnail(mCardID);
		
		// The dialog can't be cancelled; only Delete or Cancel closes it.
		if (isEmpty)
		{
			new AlertDialog.Builder(CardViewerMain.this)
					.setCancelable(false)
					.setMessage(R.string.Tip_AskDeleteCardOrNot)
					.setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Deleting removes the completed card, its sync record and all its
							// images, then broadcasts the ID as "card_deleted". It finishes with
							// JUDGE_CODE_ID 3 and the current entries; mIsFinish stays false on
							// this path.
							DBManager.mCard.deleteCompletedCard(mCardID);
							DBManager.mSync.deleteSyncContact(mCardID);
							ImageManager.deleteCardAllImage(mCardID);
							//send broadcast
							String deletesID[] = new String[1];
							deletesID[0] = mCardID;
							Intent intent = new Intent();
							intent.setAction("com.zenvetia.update");
							intent.putExtra("card_deleted", deletesID);
							sendBroadcast(intent);
							
							// Same result as the non-empty path, so the caller gets the updated
							// entries either way.
							Intent i2 = new Intent();
							Bundle extraBundle = new Bundle();
							extraBundle
									.putInt("JUDGE_CODE_ID", 3);
							extraBundle.putSerializable("CARDVIEWER",
									new CardViewerPref(mCardCount));
							i2.putExtras(extraBundle);
							setResult(RESULT_OK, i2);
							finish();

						}
					})
					.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// On cancel the activity stays open. If the card was removed
							// elsewhere, its leftover images are deleted and the user is told.
							if (DBManager.mCard.queryCardExist(mCardID, 1) == false)
							{
								ImageManager.deleteCardAllImage(mCardID);
								Toast.makeText(CardViewerMain.this, R.string.Tip_NoCard_Deleted,
										Toast.LENGTH_LONG).show();
							}
						}
					}).show();
		}
		else
		{
			// Non-empty card: return the entries with JUDGE_CODE_ID 3 and finish; mIsFinish lets
			// onDestroy delete the virtual card files.
			Intent i2 = new Intent();
			Bundle extraBundle = new Bundle();
			extraBundle.putInt("JUDGE_CODE_ID", 3);
			extraBundle.putSerializable("CARDVIEWER", new CardViewerPref(mCardCount));
			i2.putExtras(extraBundle);
			setResult(RESULT_OK, i2);
			finish();
			mIsFinish = true;
		}
	}

	/**
	 * Replaces the title bar with a custom layout that has a back button and one side button. Its
	 * icon also acts as the anchor for the add popup in add mode.
	 */
	private void setActionbar()
	{
		mActionBar = getActionBar();
		LayoutInflater inflater = LayoutInflater.from(CardViewerMain.this);
		LinearLayout actionbarLayout = (LinearLayout) inflater.inflate(
				R.layout.pages_action_bar, null);
		FrameLayout back = (FrameLayout) actionbarLayout
				.findViewById(R.id.frameLayout_BackButton);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnFunction();
			}
		});

		mActionBarMore = (LinearLayout) actionbarLayout
				.findViewById(R.id.LinearLayout_more);
		mActionBarMoreSetting = (ImageView) actionbarLayout
				.findViewById(R.id.imageView_more);
		// When a side is missing ("01" or "00"), the side button opens the add popup in add mode.
		// When both exist, it flips mWhichShow between 1 and 2, swaps the icon and rebuilds the
		// pager.
		mActionBarMore.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// mIsCanAddCardNegative is true in both the "01" and "00" states.
				if(mIsCanAddCardNegative)
				{
					mIsActionBarMoreSetting = true;
					showPopWindow(0);
				}
				else
				{
					
					// A flip needs the card to exist; otherwise only a tip is shown.
					if (DBManager.mCard.queryCardExist(mCardID, 1))
					{
						if (mCardCount.get(mUserSelectPosition).mWhichShow == 1)
						{
							mCardCount.get(mUserSelectPosition).mWhichShow = 2;
							mActionBarMoreSetting.setImageResource(R.drawable.positive);
						}
						else
						{
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;
							
							mActionBarMoreSetting.setImageResource(R.drawable.negative);
						}
						resetViewPager();
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		if (mActionBar != null)
		{
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * Sets shared popup behaviour. A non-null background together with outside-touchable lets a
	 * touch outside a popup dismiss it.
	 */
	private void setPopWindowsWidthAndHeight(int orientation, int filterButtonNum)
	{
		mAddPopWindow.setFocusable(true);
		mAddPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mAddPopWindow.setOutsideTouchable(true);
		
		mMorePopWindow.setFocusable(true);
		mMorePopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mMorePopWindow.setOutsideTouchable(true);
	}
	
	/**
	 * Handles rotation without recreating the activity. It rebuilds the pager at the current
	 * position and notes which popups were open, closes them, and re-opens the same ones 300 ms
	 * later on mPopHandler. Square or undefined orientations match no case, so their popups are
	 * left as they were.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A new adapter is needed so the pages are measured again for the new orientation.
		mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
		mPagesViewPager.setAdapter(mAdapter);
		mPagesViewPager.setCurrentItem(mUserSelectPosition);
		
		// Set to 1 when the matching popup was showing before the change.
		int needRestartAddPopWindow=0;
		int needRestartMorePopWindow=0;
		
		// Landscape and portrait do the same steps; each re-shows the add popup on the anchor for
		// the current mode.
		switch (getScrOrientation())
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				
				if (mAddPopWindow != null && mAddPopWindow.isShowing())
					needRestartAddPopWindow = 1;
				if (mMorePopWindow != null && mMorePopWindow.isShowing())
					needRestartMorePopWindow = 1;
				
				//if PopUp Dialog Show
				dismissProDialog();
				// The orientation argument is not read; this only reapplies the popup settings.
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 0);			
				if (needRestartAddPopWindow == 1)
				{
					if(mIsActionBarMoreSetting)
					{
						// The delay lets the new layout finish before the popup is anchored again.
						// In add mode the x offset here is 0, not the action bar height used by
						// showPopWindow.
						mPopHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
							}
						}, 300);	
					}
					else
					{
						mPopHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
							}
						}, 300);	
					}
				}
				if (needRestartMorePopWindow == 1)
				{
					mPopHandler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, (int)getResources().getDimension(R.dimen.pop_process_view_height));
						}
					}, 300);	
				}			
				break;
				
			// Same steps as the landscape case.
			case Configuration.ORIENTATION_PORTRAIT:
				
				if (mAddPopWindow != null && mAddPopWindow.isShowing())
					needRestartAddPopWindow = 1;
				if (mMorePopWindow != null && mMorePopWindow.isShowing())
					needRestartMorePopWindow = 1;
				
				//if PopUp Dialog Show
				dismissProDialog();
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 0);				
				if (needRestartAddPopWindow == 1)
				{
					if(mIsActionBarMoreSetting)
					{
						mPopHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
							}
						}, 300);	
					}
					else
					{
						mPopHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, (int) getResources().getDimension(R.dimen.pop_process_view_height));
							}
						}, 300);	
					}
				}
				if (needRestartMorePopWindow == 1)
				{
					mPopHandler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, (int)getResources().getDimension(R.dimen.pop_process_view_height));
						}
					}, 300);	
				}			
				break;
		}

		// Called last, after the pager and popups have been reset.
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Closes whichever popups are showing and ignores any exception. The progress dialog is not
	 * touched.
	 */
	private void dismissProDialog()
	{
		try
		{
			if (mAddPopWindow != null && mAddPopWindow.isShowing())
				mAddPopWindow.dismiss();
			
			if (mMorePopWindow != null && mMorePopWindow.isShowing())
				mMorePopWindow.dismiss();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Acts only when scrolling settles: it stores the settled page as the current selection and
	 * recomputes the flags for that entry.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Intermediate scroll states are ignored, so flags change only once per swipe.
			if (state == ViewPager.SCROLL_STATE_IDLE)
			{
				long now = System.currentTimeMillis();
				int position = mPagesViewPager.getCurrentItem();
				// Staying on the first page, or on the last page, updates mPrevTime only if more
				// than 1000 ms have passed since the last update.
				if (position == 0 && mPrevIndex == 0)
				{
					if ((now - mPrevTime) > 1000
							&& mPagesViewPager.getCurrentItem() == 0)
					{
						mPrevTime = now;
					}
				}
				else if (position == mPrevIndex)
				{
					if (position == (mCardCount.size() - 1)
							&& (now - mPrevTime) > 1000)
					{
						mPrevTime = now;
					}
				}
				// Every action after this reads the new entry.
				mUserSelectPosition = position;
				mPrevIndex = position;
				resetAllStatus();
			}   
        }

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
		}
	}

	/**
	 * Returns the configured orientation. If it is undefined, it compares display width and height
	 * instead: 1080×1920 gives portrait, equal sides give square, and wider gives landscape.
	 */
	private int getScrOrientation()
	{
		int nTmp = this.getResources().getConfiguration().orientation;
		// Starts from landscape before the comparison, so that value holds if no branch below
		// matches.
		if (nTmp == Configuration.ORIENTATION_UNDEFINED)
		{
			nTmp = Configuration.ORIENTATION_LANDSCAPE;
			Display disp = this.getWindowManager().getDefaultDisplay();
			if (disp.getWidth() == disp.getHeight())
				nTmp = Configuration.ORIENTATION_SQUARE;
			else if (disp.getWidth() < disp.getHeight())
				nTmp = Configuration.ORIENTATION_PORTRAIT;
			else if (disp.getWidth() > disp.getHeight())
				nTmp = Configuration.ORIENTATION_LANDSCAPE;
		}

		return nTmp;
	}
	
	/**
	 * Deletes a file if the path is non-empty and the file exists; a null or empty path does
	 * nothing.
	 */
	private void deleteTheFile(String path)
	{
		File file;
		if(path != null && path.length() > 0)
		{
			file = new File(path);
			if(file.exists())
				file.delete();
		}
	}
	
	/**
	 * Copies a chosen image to a card side path and returns true when done. Large images are
	 * shrunk by the native resizer instead of being copied.
	 */
	private boolean copyFile(String sourcePath, String destinationPath)
	{
		BitmapFactory.Options options = BitmapUtil.getSizeOptions(sourcePath);
		// The sample size is computed from the source's reported width and height against 1600 by
		// 1200.
		int sampleSize = BitmapUtil.computeSampleSize(options.outWidth, options.outHeight, 1600, 1200);
		
		// large images are resized natively instead of copied
		if (sampleSize > 1 || options.outWidth * options.outHeight > 2000000)
		{
			// Used when the sample size is above 1 or the image has more than 2,000,000 pixels.
			// For example, 2000×1500 is 3,000,000 pixels and takes this path even if the sample
			// size is 1. This branch returns true without checking the native call.
			JNISDK.JpegFileResize(sourcePath.getBytes(), sampleSize, 1600, destinationPath.getBytes());
			return true;
		}
		
		try
		{
			mSourceFile = new FileInputStream(sourcePath);
			// Opened in append mode; CopyCardAsyncTask deletes the destination first, so the copy
			// starts from an empty file.
			mDestinationFile = new FileOutputStream(destinationPath, true);
			// Both streams are closed whether the helper copy succeeds or fails.
			if(CommonUtility.copyFile(mSourceFile, mDestinationFile) == false)
			{
				mDestinationFile.close();
				mSourceFile.close();
				return false;
			}
			else
			{
				mDestinationFile.close();
				mSourceFile.close();
			}
		}
		catch (FileNotFoundException e)
		{
			try
			{
				if(mSourceFile != null)
				{
					mSourceFile.close();
				}
				if(mDestinationFile != null)
				{
					mDestinationFile.close();
				}
				return false;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Copies the file explorer's chosen image onto the side being replaced or added, then
	 * refreshes through the handler and broadcasts the change. Run it only after onActivityResult
	 * has put the source path into mFEResult.mAllPath[0].
	 */
	class CopyCardAsyncTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Blocks input with the non-cancelable dialog until onPostExecute.
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// replace the side currently shown
			if(!mIsActionBarMoreSetting)
			{
				// Replace mode overwrites the shown side: 1 targets the front path and 2 the back
				// path.
				switch (mCardCount.get(mUserSelectPosition).mWhichShow)
				{
					case 1:
					{
						mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
						break;
					}
					case 2:
					{
						mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
						break;
					}
				}
			}
			// 01 --> 11
			else if(mIsCanAddCardNegative && mIsCanAddCardPositive == false)
			{
				mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
			}
			// 00 --> 01
			else if(mIsCanAddCardNegative && mIsCanAddCardPositive)
			{
				mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
			}
			// The old target file is removed before copying, because copyFile appends.
			deleteTheFile(mTempPath);
			
			// A missing result path would fail here, so the explorer result must be set first.
			if(copyFile(mFEResult.mAllPath[0], mTempPath) == false)
			{
				return "fail";
			}
			else
			{
				return "ok";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		/**
		 * On success it updates the card's sync image for the changed side. In replace mode it
		 * also drops the rect fields for that side, since they came from the old image.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if(result.equals("ok"))
			{
				// The card can be deleted while the copy runs, so existence is checked again on
				// the main thread.
				if(DBManager.mCard.queryCardExist(mCardID, 1))
				{
					if(!mIsActionBarMoreSetting)
					{
						switch (mCardCount.get(mUserSelectPosition).mWhichShow)
						{
							case 1:
								
								DBManager.mSync.updateSyncContactImage(mCardID, true);
								CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
								break;
							case 2:

								DBManager.mSync.updateSyncContactImage(mCardID, false);
								CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
								break;
						}
					}
					// 01 --> 11
					else if(mIsCanAddCardNegative && mIsCanAddCardPositive == false)
					{
						DBManager.mSync.updateSyncContactImage(mCardID, false);
					}
					// 00 --> 01
					else if(mIsCanAddCardNegative && mIsCanAddCardPositive)
					{
						DBManager.mSync.updateSyncContactImage(mCardID, true);
					}
					
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
					
					// The card is gone, so nothing is shown; the handler's own existence check
					// then clears the files.
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
				}
				
				// Refresh on the spot
				Message msg = new Message();
				// load_image makes the handler show the new side in add mode and rebuild the
				// pager.
				msg.what = R.id.load_image;
				mCardViewerHandler.sendMessage(msg);
				// notify cardlist refresh
				String[] updatedID = new String[1];
				updatedID[0] = mCardID;
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("card_modified", updatedID);
				sendBroadcast(intent);
			}
			else if(result.equals("fail"))
			{
				// replace_fail lets the handler step back the shown side if the source path equals
				// the destination.
				Message msg = new Message();
				msg.what = R.id.replace_fail;
				mCardViewerHandler.sendMessage(msg);
			}
			
			// The dialog is dismissed only while the activity is not finishing.
			try
			{
				if(mLoadingDialog.isShowing() && !isFinishing())
				{
					mLoadingDialog.dismiss();
				}
			}
			catch (Exception e)
			{

			}
		}
	}
	
	/**
	 * Rotates the shown side's JPEG natively and writes it back to the same path. The database is
	 * updated in the background, and the handler refreshes the pager.
	 */
	class RotateCardAsyncTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			if(mLoadingDialog != null)
			{
				mLoadingDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// The loop looks for the entry equal to mUserSelectPosition; if none matches, index
			// stays 0.
			int index = 0;
			String imagePath;
			for(int i = 0 ; i < mCardCount.size() ; i ++)
			{
				if (mUserSelectPosition == i)
				{
					index = i;
				}
			}
			
			// Only sides 1 and 2 are read; any other value leaves an empty image path.
			switch (mCardCount.get(index).mWhichShow)
			{
				// positive card
				case 1:
				{
					mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(index).mPositiveCard);
					imagePath = mCardCount.get(index).mPositiveCard;
					break;
				}
				//negative card
				case 2:
				{
					mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(index).mNegativeCard);
					imagePath = mCardCount.get(index).mNegativeCard;
					break;
				}
				default:
				{
					imagePath = "";
					break;
				}
			}
			// turn right
			if(mIsTurnRight)
			{
				// Quarter turn right; the left branch uses 270, which is a quarter turn the other
				// way.
				JNISDK.JpegBufferRotation(mRawImage, 90, imagePath.getBytes());
			}
			else
			{
				// turn left
				JNISDK.JpegBufferRotation(mRawImage, 270, imagePath.getBytes());
			}

		
			// A rotated side needs the sync image refreshed and its rect fields removed, because
			// the old positions no longer match the image.
			if (DBManager.mCard.queryCardExist(mCardID, 1))
			{
				switch (mCardCount.get(index).mWhichShow)
				{
					case 1:
						
						DBManager.mSync.updateSyncContactImage(mCardID, true);
						CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
						break;
					case 2:

						DBManager.mSync.updateSyncContactImage(mCardID, false);
						CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
						break;
				}
			}
			else
			{
				// The card vanished during the rotation, so the view goes back to no side shown.
				mCardCount.get(mUserSelectPosition).mWhichShow = 0;
			}

			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		/**
		 * Tells the user if the card is gone, asks the handler to rebuild the pager and closes the
		 * dialog. The update broadcast is sent for any result.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if(result.equals("ok"))
			{
				if(DBManager.mCard.queryCardExist(mCardID, 1) == false)
				{
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
				}
				// get_all_path only rebuilds the pager; the handler's existence check still runs
				// first.
				Message msg = new Message();
				msg.what = R.id.get_all_path;
				mCardViewerHandler.sendMessage(msg);
				
				try
				{
					if(mLoadingDialog.isShowing() && !isFinishing())
					{
						mLoadingDialog.dismiss();
					}
				}
				catch (Exception e)
				{

				}
			}
			
			// notify cardlist refresh
			String[] updatedID = new String[1];
			// Other screens listening for "com.zenvetia.update" reload this card.
			updatedID[0] = mCardID;
			Intent intent = new Intent();
			intent.setAction("com.zenvetia.update");
			intent.putExtra("card_modified", updatedID);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Removes only the shown side of the card and never the card record itself. If the front is
	 * deleted while a back exists, the back is promoted to the front.
	 */
	class DeleteCardAsyncTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Only the entry at mUserSelectPosition is changed. The broadcast is inside the loop,
			// so it is sent once for each entry in mCardCount.
			for(int i = 0 ; i < mCardCount.size() ; i ++)
			{
				if (mUserSelectPosition == i)
				{
					switch (mCardCount.get(mUserSelectPosition).mWhichShow)
					{
						// delete the front side
						case 1:
							// Front delete: the front file and the card's batch fields are removed
							// first.
							deleteTheFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
							DBManager.mBatch.deleteBatchCardField(mCardID);
							// if the back side still exists, it becomes the front side
							if(checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard))
							{
								// The back file is renamed onto the front path, so the card keeps
								// a single front image.
								File theFile = new File(mCardCount.get(mUserSelectPosition).mNegativeCard);
								File newFile = new File(mCardCount.get(mUserSelectPosition).mPositiveCard);
								theFile.renameTo(newFile);
								
								mCardCount.get(mUserSelectPosition).mWhichShow = 1;

								DBManager.mSync.updateSyncContactImage(mCardID, true);
								DBManager.mSync.updateSyncContactImage(mCardID, false);
								// Both sync images are marked changed. The card's rear recognized
								// language is passed as the first language argument, next to the
								// current recognize-language setting.
								CardModel card = DBManager.mCard.querySimpleCard(CardViewerMain.this, mCardID);
								DBManager.mCard.updateCardRecognizedLang(mCardID, card.mRearRecognizedLang, String.valueOf(AppPreferenceManager
										.getRecognizeLanguage(CardViewerMain.this, true)));
							}
							else
							{
								DBManager.mSync.updateSyncContactImage(mCardID, true);
								
								// No back existed, so the card now has no image shown. Both
								// language arguments are reset from the current app settings.
								mCardCount.get(mUserSelectPosition).mWhichShow = 0;
								DBManager.mCard.updateCardRecognizedLang(mCardID, String.valueOf(AppPreferenceManager
										.getRecognizeLanguage(CardViewerMain.this, false)), String.valueOf(AppPreferenceManager
										.getRecognizeLanguage(CardViewerMain.this, true)));
							}
							break;

						case 2:

							// Back delete: rect fields for the back go first, then the file, and
							// the view falls back to the front (1).
							CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
							
							// CardViewerMain 不能有刪除名片的動作，所以只能刪除單面的path
							deleteTheFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;

							DBManager.mSync.updateSyncContactImage(mCardID, false);
							
							DBManager.mCard.updateCardRecognizedLang(mCardID, null, String.valueOf(AppPreferenceManager
									.getRecognizeLanguage(CardViewerMain.this, true)));
							
							break;
					}
				}
				
				// notify cardlist refresh
				String[] updatedID = new String[1];
				updatedID[0] = mCardID;
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("card_modified", updatedID);
				sendBroadcast(intent);
			}

			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		@Override
		protected void onPostExecute(String result)
		{
			if(result.equals("ok"))
			{
				// If the card was removed meanwhile, nothing is shown; the handler then clears the
				// files and resets the flags.
				if(DBManager.mCard.queryCardExist(mCardID, 1) == false)
				{
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
				}
				
				Message msg = new Message();
				msg.what = R.id.delete_card;
				mCardViewerHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Handles three request codes: 2003 for the camera, mYourResultCode for the file explorer and
	 * 1000 for image processing. Each one first checks that the card still exists; when it does
	 * not, the side files are cleared and the state is reset to "00".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 2003:
				
				// 按Camera (拍完照回來)
				if (data != null && data.hasExtra("JUDGE_CODE_ID") && data.getExtras().getInt("JUDGE_CODE_ID") == 0)
				{
					// A camera result counts only when JUDGE_CODE_ID is 0; the photo has already
					// been written under the name chosen by the camera button.
					if (DBManager.mCard.queryCardExist(mCardID, 1))
					{
						// 按 + 號鈕
						if (mIsActionBarMoreSetting)
						{
							// Add mode shows the side just captured: "01" shows the back and "00"
							// shows the front; the sync image for that side is marked changed.
							if (mIsCanAddCardNegative && !mIsCanAddCardPositive)
							{
								// 01 --> 11
								mCardCount.get(mUserSelectPosition).mWhichShow = 2;

								DBManager.mSync.updateSyncContactImage(mCardID, false);

							}
							else if (mIsCanAddCardNegative && mIsCanAddCardPositive)
							{
								// 00 --> 01
								mCardCount.get(mUserSelectPosition).mWhichShow = 1;

								DBManager.mSync.updateSyncContactImage(mCardID, true);
							}
						}
						else
						{
							// 根據目前名片的狀態來判斷張數
							switch (mCardCount.get(mUserSelectPosition).mWhichShow)
							{
								case 1:
								{
									DBManager.mSync.updateSyncContactImage(mCardID, true);
									CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
								}
									break;
								case 2:
								{
									DBManager.mSync.updateSyncContactImage(mCardID, false);
									CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
								}
									break;
							}
						}
						// The pager and flags are rebuilt from the files now on disk, so the new
						// image and icon appear.
						resetViewPager();
						resetAllStatus();
						
						// notify cardlist refresh
						String[] updatedID = new String[1];
						updatedID[0] = mCardID;
						Intent intent = new Intent();
						intent.setAction("com.zenvetia.update");
						intent.putExtra("card_modified", updatedID);
						sendBroadcast(intent);
					}
					// the card no longer exists
					else
					{
						// The card was deleted elsewhere, so both side files are removed and only
						// adding a front stays possible.
						FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
						FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
						mCardCount.get(mUserSelectPosition).mWhichShow = 0;

						mIsCanAddCardNegative = false;
						mIsCanAddCardPositive = true;
						mIsCanSwitchPositive = false;
						mIsCanSwitchNegative = false;

						resetViewPager();
						resetAllStatus();

						Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
								Toast.LENGTH_LONG).show();
					}
				}

				break;
				
			// mYourResultCode is a compile-time constant field, so it can be a case label.
			case mYourResultCode:
				
				// 按LOAD
				if (DBManager.mCard.queryCardExist(mCardID, 1))
				{
					// A cancelled explorer returns no data, so nothing is loaded.
					if (data == null)
						break;
					// Replaces any earlier explorer result, including one restored from saved
					// state.
					mFEResult = (FEResult)data.getSerializableExtra("FERESULT");
					// A null path array does nothing. Otherwise the first entry must be non-empty
					// before anything is copied.
					if(mFEResult.mAllPath != null && mFEResult.mAllPath[0].equals("") == false)
					{	
						// Each entry writes mAllPath[0]. With several entries only the last one
						// counts: ["a.jpg","b.png"] leaves mAllPath[0] set to b's converted JPEG.
						for(String path : mFEResult.mAllPath)
						{
							// A PNG is loaded with its size limited by 1200 and 1600, then saved
							// as a JPEG at a temporary path under a new 10-character ID.
							if(path.endsWith("png"))
							{
								// convert png to a size-limited jpg
								String tempPath = ImageManager.getTempCardImagePath(CardModelManager.createUniqueID(10), true);
								Bitmap bm=BitmapUtil.loadBitmapAndSizeLimitByResizing(path, 1200, 1600);
								BitmapUtil.saveBitmapToJPG(bm,tempPath);
								// The copy task reads only mAllPath[0], so the converted path goes
								// there.
								mFEResult.mAllPath[0] = tempPath;
								bm.recycle();
							}
							else
							{
								mFEResult.mAllPath[0] = path;
							}
						}
						// The copy starts only after mAllPath[0] has been set.
						new CopyCardAsyncTask().execute();
					}
				}
				else
				{
					// The card is gone: tell the user, remove both side files and reset to "00".
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;

					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;

					resetViewPager();
					resetAllStatus();
				}
				
				break;
				
			// Image processing result; the image was edited in place at the path sent in
			// ImageProcessPref.
			case 1000:
				
				// Processing results need the card to exist and the extras to be present; a
				// missing card goes to the cleanup branch below.
				if (DBManager.mCard.queryCardExist(mCardID, 1) && data != null && data.getExtras() != null)
				{
					switch (data.getExtras().getInt("JUDGE_CODE_ID"))
					{
						case 0:
						{
							resetViewPager();
							resetAllStatus();
							// Rect types 2 and 3 change the image's geometry, so the stored rect
							// fields of the edited side are removed. Other types keep them.
							int rectType = data.getExtras().getInt("IMAGE_PROCESS_TYPE",0);
							// With both sides present the edited side is the shown one; otherwise
							// the front is assumed.
							if (mIsCanSwitchPositive && mIsCanSwitchNegative)
							{
								if (mCardCount.get(mUserSelectPosition).mWhichShow == 1)
								{		
									if(rectType ==2 || rectType ==3)
									{
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
									}
									
									DBManager.mSync.updateSyncContactImage(mCardID, true);
								}
								else
								{										
									if(rectType ==2 || rectType ==3)
									{
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
									}
									
									DBManager.mSync.updateSyncContactImage(mCardID, false);
								}
							}
							else
							{									
								if(rectType ==2 || rectType ==3)
								{
									CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
								}
								
								DBManager.mSync.updateSyncContactImage(mCardID, true);
							}
							
							// notify cardlist refresh
							String[] updatedID = new String[1];
							updatedID[0] = mCardID;
							Intent intent = new Intent();
							intent.setAction("com.zenvetia.update");
							intent.putExtra("card_modified", updatedID);
							sendBroadcast(intent);
							break;
						}
						// Codes 1, 2 and 5 report a missing file and 4 reports a processing
						// failure. Any other code does nothing.
						case 1:
						{
							Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
							break;
						}
						case 2:
						{
							Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
							break;
						}
						case 4:
						{
							Toast.makeText(this, getResources().getString(R.string.Tip_image_process_fail), Toast.LENGTH_SHORT).show();
							break;
						}
						case 5:
						{
							Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}
				else if (DBManager.mCard.queryCardExist(mCardID, 1) == false)
				{
					// Same cleanup as the other results when the card has been deleted elsewhere.
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;

					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;

					resetViewPager();
					resetAllStatus();

					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted,
							Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Back key runs returnFunction and is consumed, so the system does not also finish the
	 * activity; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through the same empty-card check as the action bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			returnFunction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
