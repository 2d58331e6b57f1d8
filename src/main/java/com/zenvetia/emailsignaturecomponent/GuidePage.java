/*
 * Shows sample signature text and walks through two tips in turn, then closes itself. onCreate
 * schedules the first tip 500 ms out and starts a loop that re-checks every 500 ms whether
 * mESignatureString is still non-empty. Clicking the first tip selects all the text and shows the
 * second tip. Clicking the second tip empties the string and unlocks orientation, and the loop's
 * next check then cancels any pending tip and finishes. Both handlers' callbacks are removed on
 * destroy and on any key press.
 */
package com.zenvetia.emailsignaturecomponent;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

public class GuidePage extends Activity {

	// 編輯區物件
	private EditText mEditText;
	
	// ActionBar 物件與相關的裝物件的 Layout
    private ActionBar mActionBar;
    private LinearLayout mLinearLayoutGuideActionBar;
    /**
     * Assigned at the end of onCreate. That is early enough, because tipsRunnable can only run
     * after onCreate has returned on the main thread.
     */
    public  Handler mGuideActivityHandler;
    
    // 使用者指南當做範例文章
    public String mESignatureString = "";
    
    // Intent 相關變數
    public static final String INTENT_ID_E_SIGNATURE_STRING = "e_signature_string";

    // 導入編輯區用
    private Handler mHandler;
    
    private Handler mTipsHandler = new Handler();
    
    // 控制第二次顯示技巧
    private boolean mIsFirst = false;
    
    public GuidePage() 
    {
    }
    
    /**
     * Parallel one-element arrays build a single tip over R.id.text. Its clicks are reported to
     * mGuideActivityHandler.
     */
    final Runnable tipsRunnable = new Runnable()
    {
        public void run()
    	{
    		lockOrientation();
    		TipsManager tipsManager = new TipsManager(mGuideActivityHandler);		
    		
	    	String[] titles = {
	    			getString(R.string.Data_guide_tips_title)
		        };

        	String[] descriptions = {
		        	getString(R.string.Tip_guide_tips_content),
	            };

	        int[] ids = {
	            	R.id.text,
	            };
	        
            for (int i = 0; i < titles.length; i++) 
            {
                    TipsWindow tipsWindow = new TipsWindow(GuidePage.this);
                    tipsWindow.setTitle(titles[i]);
                    tipsWindow.setDescription(descriptions[i]);
                    tipsWindow.setMainTarget(new ViewTarget(ids[i], GuidePage.this));
                    tipsWindow.setMainTargetVisible(true);
                    tipsWindow.setButtonDismiss(true);
                    tipsManager.add(tipsWindow);
            }
            tipsManager.play();
    	}
    };
    
    final Runnable runnable = new Runnable()
    {
    	public void run()
    	{
    		// Reschedules itself every 500 ms while the string is non-empty. Once it is empty,
    		// this cancels both runnables and finishes, so the page closes about 500 ms or less
    		// after the last tip click.
    		if(mESignatureString != null && mESignatureString.length() > 0)
    		{
    			mHandler.postDelayed(runnable, 500);
    		}else{
    			mTipsHandler.removeCallbacks(tipsRunnable);
    			mHandler.removeCallbacks(runnable);
        		finish();
    		}
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Bind xml with java
        setContentView(R.layout.guide_page_main);
        
        // 影藏鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   

        mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);
        
        mEditText = (EditText) findViewById(R.id.guide_esignature_context);
        mEditText.setText(mESignatureString);
        
        mHandler = new Handler();
        
        mTipsHandler.postDelayed(tipsRunnable, 500);

        mHandler.post(runnable);
        
        
        setActionBar();
        
        mGuideActivityHandler = new Handler()
        {
			@Override
			public void handleMessage(Message msg) {
				
				if(msg.what == R.id.click_tips)
				{
					// Cancels the first tip in case it is still waiting to run.
					mTipsHandler.removeCallbacks(tipsRunnable);
					if(!mIsFirst)
					{
						mIsFirst = true;
						// Selects the whole sample text before the second tip is shown.
						mEditText.setSelection(0, mEditText.getText().length());
						showTipsStep();
					}else{
						mESignatureString = "";
						unlockOrientation();
					}
					
				}
				
				super.handleMessage(msg);
			}
        };

    }
    
    private void showTipsStep()
    {
    	// Takes the orientation lock again; the second tip's click releases it.
    	lockOrientation();
		TipsManager tipsManager = new TipsManager(mGuideActivityHandler);		
		
    	String[] titles = {
    			getString(R.string.Tip_guide_tips_title2)
	        };

    	String[] descriptions = {
    			getString(R.string.Tip_guide_tips_content_two)	
	       };

        int[] ids = {
        	R.id.text,
	       };
        
        for (int i = 0; i < titles.length; i++) 
        {
                TipsWindow tipsWindow = new TipsWindow(GuidePage.this);
                tipsWindow.setTitle(titles[i]);
                tipsWindow.setDescription(descriptions[i]);
                tipsWindow.setMainTarget(new ViewTarget(ids[i], GuidePage.this));
                tipsWindow.setMainTargetVisible(true);
                tipsWindow.setButtonDismiss(true);
                tipsManager.add(tipsWindow);
        }
        tipsManager.play();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Stops the polling loop and any pending tip so neither runs against a destroyed activity.
    	if(runnable != null)
    	{
    		mHandler.removeCallbacks(runnable);
    	}
    	
    	if(tipsRunnable != null)
    	{
    		mTipsHandler.removeCallbacks(tipsRunnable);
    	}
    	
    	super.onDestroy();
    }
    
    /**
    * 建立ActionBar
    */
    private void setActionBar()
    {  	
    	mActionBar = getActionBar();
    	mLinearLayoutGuideActionBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.guide_action_bar, null);
        if(mActionBar != null)
        {
        	mActionBar.setDisplayShowCustomEnabled(true);
        	mActionBar.setCustomView(mLinearLayoutGuideActionBar, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        	mActionBar.setIcon(new ColorDrawable(0x00000000));
        	mActionBar.setDisplayShowTitleEnabled(false);
        	mActionBar.setDisplayShowHomeEnabled(false);
        }
    }   
	  
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Any key press cancels both runnables. This also stops the loop that would otherwise
    	// finish the page.
    	if(runnable != null)
    	{
    		mHandler.removeCallbacks(runnable);
    	}
    	
    	if(tipsRunnable != null)
    	{
    		mTipsHandler.removeCallbacks(tipsRunnable);
    	}
		
		return super.onKeyDown(keyCode, event);
	}
    
    
    /***************************************************/
	/*					切換方向相關					   */
	/***************************************************/
	/** 鎖定螢幕 */
	private void lockOrientation()
	{
		// Uses the same sensor-locked rules as the main screen: it keeps the current orientation
		// family and allows a 180-degree turn.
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
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

}
