package com.zenvetia.camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;

/**
 * Capture screen with dock, camera and QR code modes, chosen from a ViewPager. Mode flags and the
 * handler are static and shared across instances.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener,
ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener{
	
	public static boolean mIsDock = false, mIsQRcode = false, mIsShowDialog = false;
	// 1 = front side, 2 = rear side
	private static int mCardSide = 1;

	private android.hardware.Camera mCameraDevice;

    private ViewPager mViewPager;
    private ArrayList<String> mTitleList;
    private PagerTabStrip mPagerTitleStrip;

    private TextView mHintTextView, mPicCountTextView;
    private LinearLayout mLinearLayoutLanguage, mHintLinearLayout, mPicCountLinearLayout;
    private ShutterButton mShutterButton;
    private RotateImageView mCancelButton, mCancelQRcodeButton;
    private ImageView mFlashBtn, mLightBtn, mCutBtn, mInfoBtn, mQRcodeLightBtn, mDuplexBtn;
    private SideRectangle mSideRectangle;
    
    private int mTakePictureCount = 0;
    
    // QRCodeMode
    private boolean mIsQRRecog, mIsRunning, mHasQRcodeFlash, mIsDuplex;
    private boolean mIsManually;
	
    private Parameters mParameters;
    
    private int mPictureMode;
    
    public static Handler mCameraHandler;
    
    private Handler mPeriodicEventHandler;
    
    private float mDownX, mMoveX, mTotalOffset;
    private boolean mIsMove;
    
    // periodic task
    private Runnable doPeriodicTask;
    
    /**
     * type 0 is dock, 1 camera, 2 QR code. Any other value skips the switch but still runs the
     * shared steps after it. mParameters must be set before this is called.
     */
    private void switchModeInterface(int type){
    	boolean hasAutoFocus = false;
    	boolean hasMacroFocus = false;
    	for (String mode : mParameters.getSupportedFocusModes()) {
            if (mode.equals(Parameters.FOCUS_MODE_AUTO))
            	hasAutoFocus = true;
            else if (mode.equals(Parameters.FOCUS_MODE_MACRO))
            	hasMacroFocus = true;
        }
        
        // dock mode without a purchased phone kit
        if (type == 0 && !AppPreferenceManager.getIsBuyPhoneKit(this) && mIsShowDialog == false){
			// The dialog is skipped while mIsShowDialog is true.
			showPhoneKitDLG();
        }
        switch (type) {
        	case 0: //Dock mode
        		mIsDock = true;
        		mIsQRcode = false;
        		// Dock uses picture mode 1, while camera and QR code modes both use 2.
        		mPictureMode = 1;
        		mShutterButton.setOnShutterButtonListener(this);
        		mCancelButton.setVisibility(View.VISIBLE);
        		mLinearLayoutLanguage.setVisibility(View.VISIBLE);
        		mCancelQRcodeButton.setVisibility(View.GONE);
        		mFlashBtn.setVisibility(View.VISIBLE);
        		mLightBtn.setVisibility(View.VISIBLE);
        		mCutBtn.setVisibility(View.VISIBLE);
        		// The info button is only ever hidden here, never shown. It stays visible only if
        		// both auto and macro focus are supported.
        		if (!hasAutoFocus || !hasMacroFocus)
        			mInfoBtn.setVisibility(View.GONE);
    			mDuplexBtn.setVisibility(View.VISIBLE);    	
        		mQRcodeLightBtn.setVisibility(View.GONE);
        		mHintTextView.setVisibility(View.VISIBLE);
        		mHintLinearLayout.setVisibility(View.VISIBLE);
        		mPicCountLinearLayout.setVisibility(View.VISIBLE);

    			// The picture count appears only after at least one shot, and the cancel button
    			// then turns into a done button.
    			if (mTakePictureCount == 0) {
    				mPicCountLinearLayout.setVisibility(View.GONE);
    				mPicCountTextView.setVisibility(View.GONE);
    				mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
    			}
    			else{
            		mPicCountLinearLayout.setVisibility(View.VISIBLE);
            		mPicCountTextView.setVisibility(View.VISIBLE);
            		mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
            	}
				
        		if (!JNISDK_ENHANCE.CreateCaptram()){
    				finishCamera(3, false, null);
    				// A failed CreateCaptram() returns here, so the side reset, focus clearing,
    				// camera settings and flash setup below are skipped for dock mode.
    				return;
    			}
            	
    			//manually and auto mode
    			if (!mIsManually){
					// In automatic detection mode, capture is triggered without the shutter
					// button, so the shutter is hidden.
					mShutterButton.setVisibility(View.INVISIBLE);
					mHintTextView.setText(R.string.Tip_dock_hint_detection);
				}
				else{
					mShutterButton.setVisibility(View.VISIBLE);
					
					if (!mIsDuplex)
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
					else if (mCardSide == 2)
						mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
					else if (mCardSide == 1)
						mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
				}   
  				
				updateSideIndicator();
        		break; 
        		
        	case 2: //QR code mode
        		mIsDock = false;
        		mIsQRcode = true;
        		mPictureMode = 2;
        		mShutterButton.setVisibility(View.GONE);
        		mCancelButton.setVisibility(View.GONE);
        		mLinearLayoutLanguage.setVisibility(View.GONE);
        		mCancelQRcodeButton.setVisibility(View.VISIBLE);
        		mFlashBtn.setVisibility(View.GONE);
        		mLightBtn.setVisibility(View.GONE);
        		mCutBtn.setVisibility(View.GONE);
        		if (!hasAutoFocus || !hasMacroFocus)
    				mInfoBtn.setVisibility(View.GONE);
        		mDuplexBtn.setVisibility(View.GONE);    
        		mQRcodeLightBtn.setVisibility(View.VISIBLE);
        		mHintTextView.setVisibility(View.GONE);
        		mHintLinearLayout.setVisibility(View.GONE);
        		mPicCountLinearLayout.setVisibility(View.GONE);
   				mSideRectangle.setVisibility(View.GONE);	
   				break; 
   				
        	case 1: //Camera mode
        		mIsDock = false;
        		mIsQRcode = false;
        		mPictureMode = 2;
    			mShutterButton.setOnShutterButtonListener(this);
        		mShutterButton.setVisibility(View.VISIBLE);
        		mCancelButton.setVisibility(View.VISIBLE);
        		mLinearLayoutLanguage.setVisibility(View.VISIBLE);
        		mCancelQRcodeButton.setVisibility(View.GONE);
        		mFlashBtn.setVisibility(View.VISIBLE);
    			mLightBtn.setVisibility(View.VISIBLE);
        		mCutBtn.setVisibility(View.VISIBLE);
        		if (!hasAutoFocus || !hasMacroFocus)
    				mInfoBtn.setVisibility(View.GONE);
        		mDuplexBtn.setVisibility(View.GONE);    
        		mQRcodeLightBtn.setVisibility(View.GONE);
        		mHintTextView.setVisibility(View.GONE);
        		mHintLinearLayout.setVisibility(View.GONE);
        		mPicCountLinearLayout.setVisibility(View.GONE);
        		if (mTakePictureCount == 0) {
    				mPicCountTextView.setVisibility(View.GONE);
    				mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
    			}
            	else{
            		mPicCountLinearLayout.setVisibility(View.VISIBLE);
            		mPicCountTextView.setVisibility(View.VISIBLE);
            		mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
            	}
        		// Only camera mode stops the periodic task. Dock and QR modes leave it scheduled.
        		mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
    			
           		updateSideIndicator();
           		break; 
        				
        }
        
    	// This reset runs after the per-mode hint text and updateSideIndicator(), so those used
    	// the card side from before the switch.
    	mCardSide = 1;
		
		clearFocusState();
		
		switchModeCameraSetting();
        

    	if (type == 2){

			mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
			if (mHasQRcodeFlash){
				setFlashMode(Parameters.FLASH_MODE_TORCH);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
			}
			else{
				setFlashMode(Parameters.FLASH_MODE_OFF);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
			}
		}
		
		// This runs last, so it hides the flash buttons even after QR mode has just made
		// mQRcodeLightBtn visible. The check uses the default flash mode from resources against
		// the device's supported list.
		if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())){
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}
	}
    
    private void initView(){
    	mPagerTitleStrip = (PagerTabStrip) findViewById(R.id.viewpager_title);
		mPagerTitleStrip.setGravity(Gravity.CENTER);
		mPagerTitleStrip.setVisibility(View.VISIBLE);
		mPagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mPagerTitleStrip.setDrawFullUnderline(false);
		mPagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.camera_background));
		ViewPager.LayoutParams params = (ViewPager.LayoutParams) mPagerTitleStrip.getLayoutParams();
		// As a decor view, the strip stays in place and is not counted as a ViewPager page.
		params.isDecor = true;

		mTitleList = new ArrayList<String>();
		// Without the dock page, page indexes shift: on KDDI or tablet builds 0 is camera and 1 is
		// QR code, otherwise 0 is dock, 1 camera and 2 QR code. The saved camera mode is a page
		// index, so its meaning depends on this.
		if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this))
			mTitleList.add(getResources().getString(R.string.Com_camera_mode_base));
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_capture));
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_qrcode));

		int cameraMode = AppPreferenceManager.getCameraMode(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new GuidePageAdapter(mTitleList));
		// The stored preference is used directly as a page index and must be below
		// mTitleList.size().
		mViewPager.setCurrentItem(cameraMode);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    
		    @Override  
		    public void onPageSelected(int position) {
		    	
		    	if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
		    	{
		    		// dock, camera and QR code pages
			    	Message message = new Message();
			        switch (position) {
		
			            case 0://Dock mode
			            	mViewPager.setCurrentItem(0, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 0);
			            	message.what = R.id.dock_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
		
			            case 1://Camera
			            	mViewPager.setCurrentItem(1, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 1);
			            	message.what = R.id.camera_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
		
			            case 2: //qrcode
			            	// The QR flags are cleared before the mode message so the new QR
			            	// session starts from a clean state.
			            	mIsQRRecog = false;
			    			mIsRunning = false;
		
			            	mViewPager.setCurrentItem(2, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 2);
			            	message.what = R.id.qrcode_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
			        }
				} else {
					// KDDI or tablet version: camera and QR code pages only
		    		Message message = new Message();
		    		switch (position) {
		    		
			        	case 0://Camera
			        		mViewPager.setCurrentItem(0, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 0);
			            	message.what = R.id.camera_mode;
			            	mCameraHandler.sendMessage(message);
			            	break;
			            case 1: //qrcode
		        			mIsQRRecog = false;
		        			mIsRunning = false;
			            	mViewPager.setCurrentItem(1, true);
			            	AppPreferenceManager.setCameraMode(Camera.this, 1);
			            	message.what = R.id.qrcode_mode;
			            	mCameraHandler.sendMessage(message);
			                break;
			        }
				}
		    }
		    
		    @Override  
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  

		    }
		    
		    @Override  
		    public void onPageScrollStateChanged(int state) {
		    }
		    
		});
		mViewPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {  
			    //get kind of action
			    switch(event.getAction() & MotionEvent.ACTION_MASK)  
				{
				
				case MotionEvent.ACTION_DOWN:
					
					mDownX = event.getX();
					mMoveX = 0;
					mIsMove = false;
					break;
					
				case MotionEvent.ACTION_MOVE:
					
					// This keeps parents from taking the gesture while dragging; it is released
					// again on ACTION_UP.
					mViewPager.requestDisallowInterceptTouchEvent(true);
					mMoveX = event.getX();
					
					mIsMove = true;
					
					break;
					
				case MotionEvent.ACTION_UP:

					mTotalOffset = mDownX - mMoveX;
					
					// A drag shorter than 10 px still counts as a tap. For example, down at x=200
					// and last move at x=205 gives an offset of -5, so the page switch below runs.
					// With no move at all, mMoveX stays 0 and mIsMove is already false.
					boolean isSlow = mMoveX>0 && Math.abs(mTotalOffset)<10;
					if (isSlow)
						mIsMove = false;
					
					// a tap: switch pages depending on which third of the pager was touched
					if (!mIsMove){
						// mTotalOffset is reused to hold the down x position, not a distance. With
						// a 900 px pager, glideLenght is 300: x in (0,300) goes back a page and x
						// in (600,900) goes forward. The middle third and the exact edges 300 and
						// 600 do nothing.
						mTotalOffset = mDownX;
						
						int Distance = 0;
						int width = mViewPager.getWidth();
						int glideLenght = mViewPager.getWidth()/3;
						
						//tap on the left third
						if(mTotalOffset>0 && mTotalOffset<glideLenght)  
							Distance = 1;  

						//tap on the right third
						else if(mTotalOffset>glideLenght*2 
								&& mTotalOffset<width)  
							Distance = -1;  
						
						// go to the previous page
						if (Distance == 1)
						{
							if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
							{
								Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						            case 1:  
						            	mViewPager.setCurrentItem(0, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 0);
						            	message.what = R.id.dock_mode;
						            	mCameraHandler.sendMessage(message);
						                break; 
						            case 2: //qrcode
						            	mIsQRRecog = false;
						    			mIsRunning = false;
						    			
						            	mViewPager.setCurrentItem(1, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 1);
						            	message.what = R.id.camera_mode;
						            	mCameraHandler.sendMessage(message);
						                break;
						        }
							} else {
								// KDDI or tablet version
				            	Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						            case 1:  
						            	mIsQRRecog = false;
						    			mIsRunning = false;
						    			
						            	mViewPager.setCurrentItem(0, true);
						            	AppPreferenceManager.setCameraMode(Camera.this, 0);
						            	message.what = R.id.camera_mode;
						            	mCameraHandler.sendMessage(message);
						            	break;
						        }
							}
						}
						// go to the next page
						else if (Distance == -1)
						{
							if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this))
							{
								Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						        case 0: 
						        	
				            		mViewPager.setCurrentItem(1, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 1);
					            	message.what = R.id.camera_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break;
						        case 1:  
						        	
						        	mViewPager.setCurrentItem(2, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 2);
						        	message.what = R.id.qrcode_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break;  
						        }  
							} else {
								// KDDI or tablet version
				            	Message message = new Message();
								switch (mViewPager.getCurrentItem())  
						        {  
						        case 0: 
						        	mViewPager.setCurrentItem(1, true);
						        	AppPreferenceManager.setCameraMode(Camera.this, 1);
					            	message.what = R.id.qrcode_mode;
					            	mCameraHandler.sendMessage(message);
					            	
						        	break; 
						        }
							}
						}
							
					}
					mViewPager.requestDisallowInterceptTouchEvent(false);
				}
			    // Returning false leaves the event unconsumed, so the ViewPager still handles the
			    // swipe itself.
			    return false;  
		    }
		});
    }
    
	/**
	 * An unsupported mode leaves the parameters unchanged. The flash button is hidden only when
	 * the camera reports no current flash mode. Parameters reach the device only while
	 * mCameraDevice is open.
	 */
	private void setFlashMode(String flashMode) {
		if (isSupported(flashMode, mParameters.getSupportedFlashModes())) {
			mParameters.setFlashMode(flashMode);
		} else {
			flashMode = mParameters.getFlashMode();
			if (flashMode == null) {
				mFlashBtn.setVisibility(View.GONE);
			}
		}
		if (mCameraDevice != null) {
			if (mParameters != null)
				mCameraDevice.setParameters(mParameters);
		}
	}
}
