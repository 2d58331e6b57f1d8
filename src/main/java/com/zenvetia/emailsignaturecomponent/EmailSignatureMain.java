/*
 * Lets the user edit signature text, runs native recognition on it and hands the outcome back to
 * the launching activity. On a fresh start the text comes from the clipboard, or from a guide
 * string when the clipboard is empty, and the database path comes from an Intent extra. If the
 * path is missing, the activity finishes at once with NO_DATABASE_PATH. The recognize button
 * starts RecognizingAsyncTask, which connects to the database, parses and disconnects on a worker
 * thread. It then posts IDENT_RESULT or IDENT_RESULT_FAIL to mEmailSignatureHandler, which calls
 * returnActivity. The screen orientation stays locked while the progress dialog or a tip is shown.
 */
package com.zenvetia.emailsignaturecomponent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

@SuppressWarnings("deprecation")
public class EmailSignatureMain extends Activity{
/**
 * Converted with getBytes() in the platform default charset before it is handed to JNISDK.Connect.
 */
private String mConnectDatabasePath;
	
	// 剪貼簿相關變數
	private ClipboardManager mClipBoard = null;
	// 剪貼相關的物件
	private ClipData mClipData;
	
	// e-Signature 編輯視窗與數值
	private EditText mESignatureEditText = null;
	/**
	 * Each path that leaves the screen (help, recognize, state save) first copies the edit box
	 * into this field. That matters because onResume writes this field back into the box.
	 */
	private String mESignatureString;
	
	// 辨識結果的陣列空間
	private char[] mRecognizedResults;
	
	// 首次顯示指標變數與首次顯示使用者指南變數
	private boolean mIsFirstOpen;
	/**
	 * Cleared when the guide page is opened. The next onResume that is not a first open sees it
	 * false, sets it back to true and shows the recognize tip once.
	 */
	private boolean mIsFirstEntry;
	
	// 進度對話框物件
	private ProgressDialog mImageProcessDialog;
	
	// 與主程式溝通的 Handler 物件
	private Handler mEmailSignatureHandler;
	
	// Handler 靜態變數宣告
	private static final int IDENT_RESULT = R.id.ident_result; 
	/**
	 * The message codes reuse resource ids, so they don't collide with R.id.click_tips, which the
	 * same handler also receives.
	 */
	private static final int IDENT_RESULT_FAIL = R.id.ident_result_fail;
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Copies the edit box first so text typed since the last copy survives recreation.
		mESignatureString = mESignatureEditText.getText().toString();
		
		savedInstanceState.putString("mConnectDatabasePath", mConnectDatabasePath);
		savedInstanceState.putBoolean("mIsFirstOpen", mIsFirstOpen);
		savedInstanceState.putBoolean("mIsFirstEntry", mIsFirstEntry);
		savedInstanceState.putString("mESignatureString", mESignatureString);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.email_signal_main);
        
        // 影藏鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // 初始化資料
        mConnectDatabasePath = "";
        mIsFirstOpen = false;
        mIsFirstEntry = true;
        mESignatureString = "";
        
        // Only a fresh start reads the Intent and the clipboard. A recreated activity restores all
        // four fields from the bundle, so rotating does not replace edited text with the clipboard
        // contents again.
        if(savedInstanceState == null)
        {
	        // 取得主程式傳過來資料
	        if(getIntent() != null)
	        {        	
	        	if(getIntent().hasExtra(ESDefine.Pref.DATABASEPATH)){
	        		mConnectDatabasePath = getIntent().getStringExtra(ESDefine.Pref.DATABASEPATH);				// 取得資料庫路徑
	        	}
		        
	        	if(getIntent().hasExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN)){
	        		mIsFirstOpen = getIntent().getBooleanExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, false);	// 取得是否為第一次開啟元件旗標
	   			}
	        }
	        
		    // 運用剪貼簿 剪貼簿抓資料『電子簽名文字內容』
		    mClipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		    mClipData = mClipBoard.getPrimaryClip();
		   
		    // An absent or empty clip gives an empty string, which the next step replaces with the
		    // guide text.
		    mESignatureString = checkClip();
		   
		    if(mESignatureString.length() <= 0)
		    {
		    	mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);
		    }
	    }else{
	    	mConnectDatabasePath = savedInstanceState.getString("mConnectDatabasePath");
	    	mIsFirstOpen = savedInstanceState.getBoolean("mIsFirstOpen");
	    	mIsFirstEntry = savedInstanceState.getBoolean("mIsFirstEntry");
	    	mESignatureString = savedInstanceState.getString("mESignatureString");
	    }
        
	    // 如果沒有收到資料庫的路徑，回傳沒有資料庫路徑的旗標回主程式
	    if(mConnectDatabasePath == null || mConnectDatabasePath.length() <= 0)
	    {
	    	returnActivity(ESDefine.ReturnCode.NO_DATABASE_PATH);
	    }
        
	    mESignatureEditText = (EditText) findViewById(R.id.esignature_context);	    
	    mESignatureEditText.setText(mESignatureString);
	    
	    // Created on the main thread, so its messages are handled there. The background task and
	    // the tips manager send messages to it rather than touching the UI themselves, and
	    // click_tips releases the orientation lock.
	    mEmailSignatureHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == IDENT_RESULT)	{
					returnActivity(ESDefine.ReturnCode.SUCCESS);
				}else if(msg.what == IDENT_RESULT_FAIL){
					returnActivity(ESDefine.ReturnCode.FAIL);
				}				
					
				if(msg.what == R.id.click_tips){
					unlockOrientation();
				}	
				super.handleMessage(msg);
			}
		}; 


		// 使用者指南功能按紐
		FrameLayout guide_btn = (FrameLayout) findViewById(R.id.button_help);
		
		// 使用者指南功能按紐 與 按下後的事件
		guide_btn.setOnClickListener(new OnClickListener() {   
	         public void onClick(View view) 
	         {   
	        	 // Makes the onResume that runs when the user comes back from the guide show the
	        	 // recognize tip.
	        	 mIsFirstEntry = false;
	        	 
	        	 mESignatureString = mESignatureEditText.getText().toString();
	      		
	        	 // 按下 Guide Button 之後，將頁面直接跳到 Guide Page
				   Intent intent = new Intent();
				   intent.setClass(EmailSignatureMain.this, GuidePage.class);    
				   startActivity(intent);
	         }   
	    });

		setActionBar();
		
		// 如果是第一次開啟旗標為，就顯示技巧視窗與秀使用者指南
		if(mIsFirstOpen){
			mIsFirstEntry = false;
			
			mESignatureString = mESignatureEditText.getText().toString();
			
  		    Intent intent = new Intent();
			intent.setClass(EmailSignatureMain.this, GuidePage.class);    
			startActivity(intent);		
		}
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if(mESignatureString.length() <= 0)
	    {
	    	mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);
	    }
    	
	   // Rewrites the edit box from the stored string on every resume. Any edit not copied into
	   // mESignatureString before the screen was left is lost here.
	   mESignatureEditText.setText(mESignatureString);
	   	   		 
	   // Example: a first open sets mIsFirstOpen true and mIsFirstEntry false. The first resume
	   // only clears mIsFirstOpen. The resume after the guide sees mIsFirstEntry false, sets it to
	   // true and posts the tip exactly once.
	   if(mIsFirstOpen)
	   {
		   mIsFirstOpen = false;
	   }else{
		  if(!mIsFirstEntry){
		 	 mIsFirstEntry = true;
		 	 // Posted to the recognize view's queue, so it runs later on the main thread, after
		 	 // this resume has finished.
		 	 findViewById(R.id.linearlayout_recognize).post(runnableTips);
		  }
	   }
	   
    }
    
    /** 
	 *  返回主程式的方法
	 */
    private void returnActivity(int judgeCode)
    {
    	Bundle bundle = new Bundle();
 		Intent intent = new Intent();
 		
 		// SUCCESS adds the text and the recognized char array. FAIL adds only the text. NONE and
 		// NO_DATABASE_PATH add only the code, and any other value leaves the bundle empty.
 		switch(judgeCode)
 		{
 			// 成功辨識 回傳辨別代碼，辨別結果的陣列以及電子簽名的字串
 			case ESDefine.ReturnCode.SUCCESS:
 				bundle.putInt(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.SUCCESS);
 				bundle.putString(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, mESignatureString);
 				bundle.putCharArray(ESDefine.Pref.IDENTRESULT, mRecognizedResults);
 				break;
 			// 辨識失敗 回傳辨別代碼，電子簽名的字串
 			case ESDefine.ReturnCode.FAIL:
 				bundle.putInt(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.FAIL);
 				bundle.putString(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, mESignatureString);
 				break;
 			// 沒有辨識 只回傳辨別代碼
 			case ESDefine.ReturnCode.NONE:
 				bundle.putInt(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.NONE);
 				break;
 			// 錯誤狀況 找不到資料路徑	
 			case ESDefine.ReturnCode.NO_DATABASE_PATH:
 				bundle.putInt(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.NO_DATABASE_PATH);
 				break;
 		}
 		
 		// Send true to origin page && finish this page
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /** 
	 *  抓取剪貼簿資料內的字串
	 *  
	 */
    private String checkClip() 
    {
    	// Items are joined with no separator, so two items "ab" and "cd" give "abcd". coerceToText
    	// also turns URI or Intent items into text.
    	String result = "";
    	// 檢查剪貼簿是否有資料
    	if (mClipBoard != null) 
        {
    		mClipData = mClipBoard.getPrimaryClip();
            if (mClipData != null) 
            {
                int n = mClipData.getItemCount();
                for (int i = 0; i < n; i++) 
                {
                	result += mClipData.getItemAt(i).coerceToText(this);
                }
            }
        }
    	return result;
    }
    

    /**
    * 建立ActionBar
    */
    private void setActionBar()
    {  	
    	// Without an action bar, neither the recognize button nor the back button is created.
    	ActionBar mActionBar = getActionBar();
        if(mActionBar != null)
        {
        	// 設定 action bar 內部的物件
        	LinearLayout actionBarLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.email_signature_action_bar, null);
        	    
        	// 宣告 action bar 裡面所放物件的 相關變數
        	FrameLayout preiousbtn =(FrameLayout) actionBarLayout.findViewById(R.id.imageView_ES_previous);
        	FrameLayout recognizelayout =(FrameLayout) actionBarLayout.findViewById(R.id.linearlayout_recognize);
    
        	// 按下辨識功能按鈕，進行辨識功能
        	recognizelayout.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			
        			// Copies the edit box before starting the task, because doInBackground reads
        			// mESignatureString off the main thread.
        			mESignatureString = mESignatureEditText.getText().toString();
        					
        			new RecognizingAsyncTask().execute();
        		}
        	});
        	
        	// 按下回到電子簽名編輯按錕，回傳使用者取消作業的判斷碼傳送至主程式
        	preiousbtn.setOnClickListener(new OnClickListener() {
        		
        		public void onClick(View view) 
        		{
        			// Builds the same result as returnActivity(NONE), written out inline.
        			Bundle bundle = new Bundle();
        	 		Intent intent = new Intent();
        	 		
        	 		bundle.putInt(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.NONE);

        	        intent.putExtras(bundle);
        	        setResult(RESULT_OK, intent);
        		
        			finish();
        		}
        	});
        	
        	// 將 actionbar 與 actionbar 裝起來的物件 連結起來
        	mActionBar.setDisplayShowCustomEnabled(true);
        	mActionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
        	LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        	mActionBar.setIcon(new ColorDrawable(0x00000000));
        	mActionBar.setDisplayShowTitleEnabled(false);
        	mActionBar.setDisplayShowHomeEnabled(false);
        }
    }   
    
    
    /**
    * 辨識用 背景執行續
    * 
    * 功能:  背景執行續，只負責呼叫後台的辨識方法 JNISDK.ParsingSignature，即可將辨識結果放到指定的變數
    *       
    */    
    class RecognizingAsyncTask extends AsyncTask<Void, Integer, String> 
    {
    	// 辨識執行續執行進度的通知訊息的旗標 
    	boolean mHasResult = false;
    	// 辨識廣義傳回值確認的旗標   大於等於0(成功)、小於0(錯誤)
    	private int mResultNumber;
    	
    	/**
    	 * Allocates a new 2048-char buffer for each run, so no earlier run's result can be
    	 * returned with this one.
    	 */
    	protected void onPreExecute()
    	{
			 // 初始化辨識結果的陣列空間
			 mRecognizedResults = new char[2048];
			 // 辨識期間鎖定螢幕方向，避免旋轉重建畫面
			 lockOrientation();
    		 // 顯示辨識圖像的進度對話框
    		 mImageProcessDialog = new ProgressDialog(EmailSignatureMain.this);
    		 mImageProcessDialog.setMessage(getString(R.string.Com_emailsignature_image_process_prograss_title));
    		 // Not cancelable, so the dialog cannot be dismissed by the user while the native call
    		 // runs.
    		 mImageProcessDialog.setCancelable(false);
    		 mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		 mImageProcessDialog.show();
     	}

        protected String doInBackground(Void... nothing) 
        {
        	// Connect, parse and disconnect must run in this order. If Connect or ParsingSignature
        	// throws, Disconnect is skipped and the result is forced to -1.
        	try 
            {
        		// 在背景執行續中寫入資料庫所在路徑的指標
				JNISDK.Connect(mConnectDatabasePath.getBytes());
				// 開始將資料進行辨識
				mResultNumber = JNISDK.ParsingSignature(mESignatureString.toCharArray(), mRecognizedResults);
				// 將辨識完的資料庫指標進行釋放
				JNISDK.Disconnect();
			} 
            catch (Exception e) 
			{
				e.printStackTrace();
				mResultNumber = -1;
			}
        	
			// Success needs both a non-negative return and a non-zero first char in the buffer.
			// For example, a return of 0 with an empty buffer counts as a failure.
			if (mResultNumber >= 0 && mRecognizedResults[0] > 0)
				mHasResult = true;
			
            // Always returns "ok"; the outcome travels in mHasResult instead.
            return "ok";
        }

        protected void onProgressUpdate(Integer... progress) 
        {
        }
        
        protected void onPostExecute(String hasResult) 
        {
        	// Result already ready
			if (hasResult.equals("ok"))	
			{		
				// Routed through the handler, which calls returnActivity and so finishes the
				// activity with the result.
				Message msg = new Message();
				// 如果有辨識出電子簽名內的資訊則呼叫電子簽名辨識成功的方法
				if(mHasResult)
                {
					msg.what = IDENT_RESULT;
					mEmailSignatureHandler.sendMessage(msg);
				}else{
				// 沒有辨識出電子簽名內的資訊則呼叫電子簽名辨識失敗的方法
                	msg.what = IDENT_RESULT_FAIL;
					mEmailSignatureHandler.sendMessage(msg);
				}				
			}
			
			if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !isFinishing()) 
				mImageProcessDialog.dismiss();
		}
    }
    
  //當實體鍵盤點下時
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) 
  	{
  		// Back sets a NONE result and finishes; the key is still passed on to the default handling
  		// afterwards.
  		if (keyCode == KeyEvent.KEYCODE_BACK)	
  		{
  			returnActivity(ESDefine.ReturnCode.NONE);
  		}
  		return super.onKeyDown(keyCode, event);
  	}
  	
	/**
	 * 技巧視窗(Tips)
	 * */
	private Handler mTipsHandler = new Handler();

	/**
	 * The three arrays are parallel and must stay the same length; here they hold one tip over the
	 * recognize button. The lock taken here is released when the tips manager sends click_tips to
	 * the handler.
	 */
	final Runnable runnableTips = new Runnable()
	{
		public void run()
		{
			lockOrientation();
			TipsManager tipsManager = new TipsManager(mEmailSignatureHandler);		
			
			String[] titles = {
				getString(R.string.Tip_common_recognize_label),
		        };

            String[] descriptions = {
            	    getString(R.string.Tip_email_signature_recognize_btn),
                };

            int[] ids = {
            	R.id.linearlayout_recognize,
                };
	        
            for (int i = 0; i < titles.length; i ++) 
            {
                    TipsWindow tipsWindow = new TipsWindow(EmailSignatureMain.this);
                    tipsWindow.setTitle(titles[i]);
                    tipsWindow.setDescription(descriptions[i]);
                    tipsWindow.setMainTarget(new ViewTarget(ids[i], EmailSignatureMain.this));
                    tipsWindow.setMainTargetVisible(true);
                    tipsWindow.setButtonDismiss(true);
                    tipsManager.add(tipsWindow);
            }
            tipsManager.play();
		}
	};
	
    /***************************************************/
	/*					切換方向相關					   */
	/***************************************************/
	/** 鎖定螢幕 */
	private void lockOrientation()
	{
		// Keeps the current orientation family but lets the sensor turn it 180 degrees, so a
		// landscape screen stays landscape either way up.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	/** 解除螢幕鎖定 */
	private void unlockOrientation()
	{
		// Returns rotation to the user's setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
}
