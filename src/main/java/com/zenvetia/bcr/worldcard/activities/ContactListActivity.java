/*
 * Shows a ContactListFragment for one contact account, named by two extras, under a title counting
 * the selected contacts. A back button cancels, and the select and import buttons send messages to
 * the fragment's handler. mHandler updates the title and the select icon when it receives
 * WHAT_SELECT_NUMBER, with arg1 as the count and arg2 compared against it. A RESULT_OK from any
 * started child closes this activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.exchange.ContactListFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class ContactListActivity extends FragmentActivity {
	private TextView mTitle;
	
	/**
	 * Message code handled by mHandler below to refresh the selection count.
	 */
	public static final int WHAT_SELECT_NUMBER = 3001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.import_phone_contact_list);
		
		FrameLayout back_btn = (FrameLayout)findViewById(R.id.frameLayout_BackButton);
		back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mTitle = (TextView) findViewById(R.id.textView_Title);
		// The title starts at zero selected.
		mTitle.setText(String.format(getResources().getString(R.string.Tip_NumberOfSelection),0));
		
		FrameLayout mSelectButton = (FrameLayout)findViewById(R.id.frameLayout_SelectButton);
		mSelectButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The fragment is looked up by its container id on each click, so the button does
				// nothing before the fragment is attached.
				ContactListFragment contactListFragment = (ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.linearLayout_container);
				if (contactListFragment != null) {
					Message msg = new Message();
					msg.what = 1001;
					msg.arg1 = 2000;
					contactListFragment.mHandler.sendMessage(msg);
				}
			}
			
		});
		
		FrameLayout mImportButton = (FrameLayout)findViewById(R.id.frameLayout_ImportButton);
		mImportButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				ContactListFragment contactListFragment = (ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.linearLayout_container);
				if (contactListFragment != null) {
					Message msg = new Message();
					msg.what = 1002;
					contactListFragment.mHandler.sendMessage(msg);
					// RESULT_OK is set only when the fragment was found and the import message
					// sent; the activity is not finished here.
					setResult(RESULT_OK);
				}
			}
			
		});
		
		// getExtras() is read without a null check, so the launch intent must carry the account
		// name and category extras.
		String name = getIntent().getExtras().getString(ImportContactMain.ACCOUNT_NAME);
		String account = getIntent().getExtras().getString(ImportContactMain.ACCOUNT_CATEGORY);
		
		ContactListFragment fragment = new ContactListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ImportContactMain.ACCOUNT_NAME, name);
		bundle.putString(ImportContactMain.ACCOUNT_CATEGORY, account);
		fragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.linearLayout_container, fragment);
		ft.commit();
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK from a started child closes this list; other results keep it open.
		switch (resultCode) {
			case Activity.RESULT_OK:
				finish();
			break;
		}
	}
	
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
    		case WHAT_SELECT_NUMBER:
    			mTitle.setText(String.format(getResources().getString(R.string.Tip_NumberOfSelection), msg.arg1));
    			
    			ImageView selectImage = (ImageView) findViewById(R.id.frameLayout_SelectImage);
    			// Equal values switch the icon to the uncheck-all image: arg1 5 with arg2 5 shows
    			// uncheck-all, while arg1 4 with arg2 5 shows check-all.
    			if (msg.arg1 == msg.arg2) {
    				selectImage.setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
    			} else {
    				selectImage.setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
    			}
    			break;
			}
			super.handleMessage(msg);
		}
	};
}
